/*
 * Drives the profile buttons and dialogs of the main screen and checks the result both in
 * ProfileStore and on screen. Helpers build the starting state, either two .wvprofile profiles or
 * one invite, and operate the dialogs through Robolectric shadows. After dialog clicks,
 * Screen.idle() is called before asserting, so the list, the details and the log are up to date.
 * Tests cover selecting, renaming, deleting, mode, node and transport choice, refresh from an
 * update file, connection settings and the log.
 */
package ru.telretia.webveil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    private static final String WG2 = "wg2.example.net:51820";

    /**
     * The newest entry is the last in the list; an empty log would throw here.
     */
    private static String lastLog() {
        List<AppLog.Entry> entries = AppLog.getEntries();
        return entries.get(entries.size() - 1).russianText;
    }

    /** Офис, then Дача, which the import selects. */
    private static MainActivity twoProfiles() throws Exception {
        MainActivity activity = Screen.start();
        Screen.importFile(activity, "Офис.wvprofile", Screen.wvprofile("https://vpn.example.net/", "secret"));
        // The second import is selected, so each test starts with Дача selected and Офис first in
        // the list.
        Screen.importFile(activity, "Дача.wvprofile", Screen.wvprofile("https://dacha.example.net/", "secret"));
        return activity;
    }

    private static MainActivity withInvite(String invite) throws Exception {
        MainActivity activity = Screen.start();
        Screen.importFile(activity, "home.json", invite);
        return activity;
    }

    /** Clicks the button and the item of the list dialog it opens. */
    private static void choose(android.view.View button, int item) {
        button.performClick();
        // Screen.dialog() must return the list dialog that this click just opened.
        shadowOf(Screen.dialog()).clickOnItem(item);
        Screen.idle();
    }

    private static void rename(MainActivity activity, String name) {
        activity.renameButton.performClick();
        AlertDialog dialog = Screen.dialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        // The positive button submits the text set in the dialog's own view.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    @Test
    public void tapOnTheOtherRowSelectsIt() throws Exception {
        MainActivity activity = twoProfiles();
        ProfileStore store = new ProfileStore(activity);
        String before = store.selectedId();
        // Row 0 is Офис, the first profile imported.
        activity.profileList.getChildAt(0).performClick();
        ProfileStore.Profile office = store.list().get(0);
        assertEquals("Офис", office.name);
        // Дача was selected before the tap, so the id must change.
        assertTrue(!office.id.equals(before));
        assertEquals(office.id, store.selectedId());
        assertEquals("Выбран профиль: Офис", lastLog());
        // Rows keep import order; only the marker moves.
        assertEquals("● Офис\n○ Дача\n", Screen.profiles(activity));
    }

    @Test
    public void renameSavesTheName() throws Exception {
        MainActivity activity = twoProfiles();
        rename(activity, "Загород");
        assertEquals("Загород", new ProfileStore(activity).selected().name);
        // Renaming keeps the row in its place.
        assertEquals("○ Офис\n● Загород\n", Screen.profiles(activity));
    }

    @Test
    public void emptyNameShowsTheStoreMessage() throws Exception {
        MainActivity activity = twoProfiles();
        // The store refuses an empty name: the dialog shows its rule and the old name stays.
        rename(activity, "");
        assertEquals("Название должно содержать от 1 до 120 символов без переводов строк.", Screen.dialogMessage());
        assertEquals("Дача", new ProfileStore(activity).selected().name);
    }

    @Test
    public void deleteMovesTheSelection() throws Exception {
        MainActivity activity = twoProfiles();
        ProfileStore store = new ProfileStore(activity);
        // Removing the selected Дача moves the selection to the one remaining profile.
        activity.removeButton.performClick();
        assertEquals("● Офис\n", Screen.profiles(activity));
        assertEquals(store.list().get(0).id, store.selectedId());
        activity.removeButton.performClick();
        assertTrue(store.list().isEmpty());
        // With no profiles left, the selected id is the empty string and the list shows a single
        // hint line.
        assertEquals("", store.selectedId());
        assertEquals("Профилей нет: импортируйте файл профиля или приглашение.\n", Screen.profiles(activity));
    }

    @Test
    public void modeSwitchesToProxy() throws Exception {
        MainActivity activity = twoProfiles();
        assertEquals("tunnel", new ProfileStore(activity).selected().mode);
        // One tap switches from tunnel to proxy, and the details text then starts with the new
        // mode.
        activity.modeButton.performClick();
        assertEquals("proxy", new ProfileStore(activity).selected().mode);
        assertEquals("Режим изменён: proxy", lastLog());
        assertTrue(activity.detailsView.getText().toString().startsWith("Режим: proxy"));

        Screen.importFile(activity, "gtd.json", Screen.GTD_INVITE);
        // The imported GTD profile is now selected, and after one tap it is also in proxy mode.
        activity.modeButton.performClick();
        assertEquals("proxy", new ProfileStore(activity).selected().mode);
    }

    @Test
    public void serverDialogPicksTheSecondNode() throws Exception {
        MainActivity activity = withInvite(Screen.wireGuardInvite(null));
        activity.serverButton.performClick();
        // Items read "server — place", in the order of the invite's nodes.
        CharSequence[] items = shadowOf(Screen.dialog()).getItems();
        assertEquals(2, items.length);
        assertEquals("wg1.example.net:51820 — Амстердам", items[0].toString());
        assertEquals(WG2 + " — Франкфурт", items[1].toString());
        // clickOnItem(1) picks the second node, which becomes the active node shown in the
        // details.
        shadowOf(Screen.dialog()).clickOnItem(1);
        Screen.idle();
        assertEquals(WG2, new ProfileStore(activity).selected().activeNode);
        assertTrue(activity.detailsView.getText().toString().contains("Сервер: " + WG2));
    }

    @Test
    public void transportGtd() throws Exception {
        MainActivity activity = withInvite(Screen.wireGuardInvite(Screen.GTD_HALF));
        // With a GTD part in the invite, item 1 of the transport dialog is gtd.
        choose(activity.transportButton, 1);
        assertEquals("gtd", new ProfileStore(activity).selected().transport);
        assertTrue(activity.detailsView.getText().toString().endsWith("Транспорт: gtd"));
    }

    /** An update document for wg1 with the given nodes, the first being wg1. */
    private static String update(String nodes) {
        // The top-level fields describe wg1 with KEY_B. The nodes text is inserted as the array
        // body, so callers pass node objects joined by commas.
        return "{\"format\":\"telretia-wg-invite\",\"version\":2,\"server\":\"wg1.example.net:51820\","
                + "\"obf_key\":\"b2Jm\",\"wg\":{\"server_key\":\"" + Screen.KEY_B
                + "\",\"client_ip\":\"10.66.0.2\",\"gateway\":\"10.66.0.1\",\"prefix_len\":24,\"mtu\":1380},\"nodes\":["
                + nodes + "]}";
    }

    @Test
    public void refreshBringsAThirdServer() throws Exception {
        MainActivity activity = withInvite(Screen.wireGuardInvite(null));
        String update = update(Screen.node("wg1.example.net:51820", "Амстердам", null, Screen.KEY_B, "10.66.0.2") + ","
                + Screen.node(WG2, "Франкфурт", null, Screen.KEY_C, "10.67.0.2") + ","
                + Screen.node("wg3.example.net:51820", "Хельсинки", null, Screen.KEY_C, "10.68.0.2"));
        // The update file is picked through the refresh button; the server list must then hold
        // three entries, with the new one last.
        Screen.pick(activity, activity.refreshButton, "update.json", update);
        activity.serverButton.performClick();
        CharSequence[] items = shadowOf(Screen.dialog()).getItems();
        assertEquals(3, items.length);
        assertEquals("wg3.example.net:51820 — Хельсинки", items[2].toString());
    }

    /** The update has no top-level GTD, but its home server carries a new one: that one is taken. */
    @Test
    public void refreshTakesTheHomeServersOwnGtd() throws Exception {
        MainActivity activity = withInvite(Screen.wireGuardInvite(Screen.GTD_HALF));
        String home = Screen.node("wg1.example.net:51820", "Амстердам", null, Screen.KEY_B, "10.66.0.2");
        // The same GTD part with a changed address, so the assertion can tell the new one from the
        // old.
        String gtd = Screen.GTD_HALF.replace("10.70.0.5", "10.70.0.9");
        // Drops the node's closing brace, adds the gtd field and closes it again; for example
        // {"a":1} becomes {"a":1,"gtd":{...}}.
        Screen.pick(activity, activity.refreshButton, "update.json", update(home.substring(0, home.length() - 1) + ",\"gtd\":" + gtd + "}"));
        // The home node's own GTD replaces the stored one, even though the update has none at top
        // level.
        assertEquals("10.70.0.9", new ProfileStore(activity).selected().gtdAddress);
    }

    @Test
    public void settingsSurviveRecreation() throws Exception {
        MainActivity activity = Screen.start();
        activity.settingsButton.performClick();
        AlertDialog dialog = Screen.dialog();
        // Item 3 is the sse-stream transport, and the dialog's text field holds the host.
        shadowOf(dialog).clickOnItem(3);
        ((EditText) shadowOf(dialog).getView()).setText("edge.example.net:8443");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();

        // A new activity reads the settings back, so its dialog must show the same choice and
        // host.
        activity = Screen.start();
        activity.settingsButton.performClick();
        dialog = Screen.dialog();
        assertEquals(3, dialog.getListView().getCheckedItemPosition());
        assertEquals("edge.example.net:8443", ((EditText) shadowOf(dialog).getView()).getText().toString());
        ConnectionPrefs prefs = new ConnectionPrefs(activity);
        assertEquals("sse-stream", prefs.transport());
        assertEquals("edge.example.net:8443", prefs.serverHost());
    }

    @Test
    public void logIsTranslatedAndCopied() throws Exception {
        MainActivity activity = twoProfiles();
        activity.profileList.getChildAt(0).performClick();
        // Refreshing fills the log view from AppLog, with each Russian line indented by two
        // spaces.
        activity.logRefreshButton.performClick();
        String log = activity.logView.getText().toString();
        assertTrue(log.contains("  Профиль успешно добавлен\n"));
        assertTrue(log.contains("  Выбран профиль: Офис\n"));
        // No English message text may reach the view.
        assertTrue(!log.contains("Profile "));
        activity.copyLogButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the whole log, exactly as AppLog gives it, on the clipboard.
        assertEquals(AppLog.getAllAsText(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
