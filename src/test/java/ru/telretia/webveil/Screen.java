/*
 * Builds the invite and profile JSON that tests feed through the import picker, and drives
 * MainActivity under Robolectric the way a user taps through it. Each action answers the activity
 * or service the screen starts (the document picker, VPN consent, VpnTunnelService) and then idles
 * the main looper, so the screen's reaction is in place before the test looks. connect hands back
 * the ServiceController that disconnect must later be given. The waits poll VpnTunnelService's
 * static state rather than the views.
 */
package ru.telretia.webveil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/** Drives MainActivity as a user does, and the sample files a user picks. */
final class Screen {
    static final String KEY_A = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
    static final String KEY_B = "BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBA=";
    static final String KEY_C = "CCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCA=";
    /**
     * Repeating a two-character pair gives a 64-character PIN here and a 32-character CLIENT_ID
     * below.
     */
    static final String PIN = "ab".repeat(32);
    static final String CLIENT_ID = "cd".repeat(16);

    /**
     * Builds one entry of an invite's nodes array. A null privateKey drops the private_key member
     * entirely, so the entry carries only server_key; the second node of wireGuardInvite is built
     * this way.
     */
    static String node(String server, String location, String privateKey, String serverKey, String ip) {
        return "{\"server\":\"" + server + "\",\"location\":\"" + location + "\",\"obf_key\":\"b2Jm\",\"wg\":{"
                + (privateKey == null ? "" : "\"private_key\":\"" + privateKey + "\",")
                + "\"server_key\":\"" + serverKey + "\",\"client_ip\":\"" + ip
                + "\",\"gateway\":\"10.66.0.1\",\"prefix_len\":24,\"mtu\":1380}}";
    }

    /**
     * One GTD object, used both as the whole gtd body of GTD_INVITE and as the optional gtd member
     * of wireGuardInvite.
     */
    static final String GTD_HALF = "{\"server\":\"gtd.example.net:443\",\"sni\":\"cdn.example.net\",\"pin\":\"" + PIN
            + "\",\"psk\":\"" + KEY_C + "\",\"client_id\":\"" + CLIENT_ID + "\",\"address\":\"10.70.0.5\",\"mtu\":1400}";

    /** A WireGuard v2 invite with two nodes; gtd, when given, is its top-level GTD half. */
    static String wireGuardInvite(String gtd) {
        // The top-level server and wg repeat the first node's values. A given gtd is spliced in
        // with its own trailing comma, so the nodes member still follows as valid JSON; with null
        // the invite simply has no gtd member.
        return "{\"format\":\"telretia-wg-invite\",\"version\":2,\"name\":\"Дом\",\"server\":\"wg1.example.net:51820\","
                + "\"obf_key\":\"b2Jm\",\"wg\":{\"private_key\":\"" + KEY_A + "\",\"server_key\":\"" + KEY_B
                + "\",\"client_ip\":\"10.66.0.2\",\"gateway\":\"10.66.0.1\",\"prefix_len\":24,\"mtu\":1380},"
                + (gtd == null ? "" : "\"gtd\":" + gtd + ",")
                + "\"nodes\":[" + node("wg1.example.net:51820", "Амстердам", KEY_A, KEY_B, "10.66.0.2") + ","
                + node("wg2.example.net:51820", "Франкфурт", null, KEY_C, "10.67.0.2") + "]}";
    }

    static final String GTD_INVITE = "{\"format\":\"telretia-gtd-invite\",\"version\":1,\"name\":\"Шлюз\",\"gtd\":" + GTD_HALF + "}";
    /**
     * Unlike the other invites it has no wg or nodes; a single gvc object carries the server, psk,
     * client_id, address and mtu.
     */
    static final String GVC_INVITE = "{\"format\":\"telretia-gvc-invite\",\"version\":1,\"name\":\"Один ключ\",\"gvc\":"
            + "{\"server\":\"gvc.example.net:8443\",\"psk\":\"" + KEY_B + "\",\"client_id\":\"" + CLIENT_ID
            + "\",\"address\":\"10.80.0.7\",\"mtu\":1400}}";

    /**
     * address and password are concatenated in unescaped, so they must not contain a quote or a
     * backslash, or the result is not valid JSON.
     */
    static String wvprofile(String address, String password) {
        return "{\"format\":\"webveil-profile\",\"version\":1,\"address\":\"" + address + "\",\"password\":\"" + password + "\"}";
    }

    private Screen() {}

    static MainActivity start() {
        // VpnTunnelService.state and status are static, so they keep what an earlier connect left;
        // they are set back here to 0 and the disconnected text before every new screen.
        // awaitState(0) relies on 0 meaning disconnected.
        VpnTunnelService.state = 0;
        VpnTunnelService.status = "Отключено";
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out and can be clicked.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the button, picks the file in the system picker and comes back. */
    static void pick(MainActivity activity, android.view.View button, String fileName, String text) throws Exception {
        // The file is written into the app's own cache directory, so the file: Uri handed back
        // below points at content the activity can open.
        File file = new File(activity.getCacheDir(), fileName);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        button.performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Delivers the result to the activity as if the user had chosen this file: RESULT_OK with
        // the file's Uri as the data, matched to the picker intent the tap started.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Runs whatever the result handling posted to the main looper before the caller inspects
        // the screen.
        idle();
    }

    static void importFile(MainActivity activity, String fileName, String text) throws Exception {
        pick(activity, activity.importButton, fileName, text);
    }

    /** Taps connect, grants VPN consent and runs the service the screen starts. */
    static ServiceController<VpnTunnelService> connect(MainActivity activity) {
        // The first tap asks for VPN consent through an activity for result; answering RESULT_OK
        // with no data stands for the user allowing it.
        activity.connectView.performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent consent = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(consent, Activity.RESULT_OK, null);
        // Robolectric only records the service start, so the service is built below from that same
        // ACTION_CONNECT intent, its extras included.
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(VpnTunnelService.ACTION_CONNECT, start.getAction());
        // Flags 0 and start id 1; disconnect later sends its intent to this same controller with
        // start id 2, so both commands reach one service instance.
        return Robolectric.buildService(VpnTunnelService.class, start).create().startCommand(0, 1);
    }

    /** Taps the button again while connected and waits for the service to stop. */
    static void disconnect(MainActivity activity, ServiceController<VpnTunnelService> service) {
        // While connected, the same view starts the service with ACTION_DISCONNECT instead of
        // asking for consent again.
        activity.connectView.performClick();
        Intent stop = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(VpnTunnelService.ACTION_DISCONNECT, stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        // State 0 is the disconnected value that start() also sets.
        awaitState(0);
    }

    /** Waits, at most 20 s, for the service to reach the state, delivering its broadcasts. */
    static void awaitState(int state) {
        long end = System.currentTimeMillis() + 20_000;
        while (VpnTunnelService.state != state && System.currentTimeMillis() < end) pause();
        pause(); // the state's broadcast follows the state
        idle();
        // On timeout the failure message carries the service's status text and the whole app log,
        // which shows why the state was not reached.
        assertEquals(VpnTunnelService.status + "\n" + AppLog.getAllAsText(), state, VpnTunnelService.state);
    }

    private static void pause() {
        idle();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // The most recent dialog shown in this test; dialogMessage needs a dialog to have been
        // shown.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** The texts of the profile list, in order. */
    static String profiles(MainActivity activity) {
        StringBuilder text = new StringBuilder();
        // Every child is cast to TextView, so a child of any other type throws ClassCastException.
        // Each text ends in a newline, so profiles A and B read as "A\nB\n".
        for (int i = 0; i < activity.profileList.getChildCount(); i++) {
            text.append(((TextView) activity.profileList.getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }
}
