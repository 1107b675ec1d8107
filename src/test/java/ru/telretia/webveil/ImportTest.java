/*
 * Imports one file into a freshly started screen and checks what the profile store keeps for each
 * format. Cases are a .wvprofile file, a WireGuard invite with its node list, GTD and GVC invites,
 * and a refused file that leaves the store empty. importOne() does the shared part: the list must
 * show exactly that profile marked as selected, and the last log entry must report success.
 */
package ru.telretia.webveil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private ProfileStore.Profile importOne(String fileName, String text) throws Exception {
        MainActivity activity = Screen.start();
        Screen.importFile(activity, fileName, text);
        ProfileStore.Profile profile = new ProfileStore(activity).selected();
        // "● " marks the selected row, and a single line means exactly one profile is stored.
        assertEquals("● " + profile.name + "\n", Screen.profiles(activity));
        assertEquals("Профиль успешно добавлен", AppLog.getEntries().get(AppLog.getEntries().size() - 1).russianText);
        return profile;
    }

    @Test
    public void wvprofileIsListedSelected() throws Exception {
        // For a .wvprofile the name is the file name without its extension, so "Офис.wvprofile"
        // gives "Офис". The invite below brings its own name, "Дом".
        ProfileStore.Profile profile = importOne("Офис.wvprofile", Screen.wvprofile("https://vpn.example.net/", "secret"));
        assertEquals("Офис", profile.name);
        assertEquals("https://vpn.example.net/", profile.address);
        assertEquals("secret", profile.password);
    }

    @Test
    public void wireGuardInviteKeepsBothNodes() throws Exception {
        ProfileStore.Profile profile = importOne("home.json", Screen.wireGuardInvite(null));
        assertTrue(profile.isWireGuard());
        assertEquals("Дом", profile.name);
        // A second start reads the store again, so both nodes must have been saved, not just held
        // in memory.
        MainActivity activity = Screen.start();
        List<InviteParser.NodeEntry> nodes = new ProfileStore(activity).profileNodes(profile.id);
        assertEquals(2, nodes.size());
        assertEquals("wg2.example.net:51820", nodes.get(1).server);
    }

    @Test
    public void gtdInvite() throws Exception {
        ProfileStore.Profile profile = importOne("gtd.json", Screen.GTD_INVITE);
        assertTrue(profile.isGTD());
        assertEquals("10.70.0.5", profile.gtdAddress);
    }

    @Test
    public void gvcInvite() throws Exception {
        ProfileStore.Profile profile = importOne("gvc.json", Screen.GVC_INVITE);
        assertTrue(profile.isGVC());
        assertEquals("10.80.0.7", profile.gvcAddress);
    }

    @Test
    public void refusedFileShowsTheStoreMessage() throws Exception {
        MainActivity activity = Screen.start();
        // An http address is refused: the dialog shows the store's message and nothing is saved.
        Screen.importFile(activity, "broken.wvprofile", "{\"format\":\"webveil-profile\",\"version\":1,\"address\":\"http://x\"}");
        assertEquals("Некорректный файл профиля. Нужен .wvprofile версии 1 с HTTPS-адресом и паролем.", Screen.dialogMessage());
        assertTrue(new ProfileStore(activity).list().isEmpty());
    }
}
