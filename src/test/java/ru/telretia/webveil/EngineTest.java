/*
 * Checks that WireGuard, GTD and GVC invites become the right engine config and interface
 * settings. Each test starts a fresh screen, imports an invite, connects and waits for a state. It
 * then inspects StubEngine.last, the session the engine received, together with what StubVpnDevice
 * and the status line show. The teardown disconnects anything left running.
 */
package ru.telretia.webveil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Tunnel profiles through the native engine (its stand-in StubEngine). */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private MainActivity activity;
    /**
     * Kept so that the teardown can disconnect the service the test started.
     */
    private ServiceController<VpnTunnelService> service;

    @Before
    public void start() {
        // Cleared first because it is static; otherwise a session left by an earlier test would
        // defeat the null check in refusedConfigShowsTheEngineMessage.
        StubEngine.last = null;
        activity = Screen.start();
    }

    @After
    public void disconnected() {
        // State 0 needs no disconnect, since a refused connect already ends there.
        if (VpnTunnelService.state != 0) Screen.disconnect(activity, service);
        // The status is static, so it is reset to the disconnected text for the next test.
        VpnTunnelService.status = "Отключено";
    }

    /** Imports the invite, taps connect, grants VPN consent and runs the started service. */
    private StubEngine.ShadowTunnelSession connect(String invite, int endState) throws Exception {
        Screen.importFile(activity, "invite.json", invite);
        return connect(endState);
    }

    /**
     * Connects whichever profile is selected; tests that change the selection, node or transport
     * use this form.
     */
    private StubEngine.ShadowTunnelSession connect(int endState) {
        service = Screen.connect(activity);
        Screen.awaitState(endState);
        // Stays null if the engine never started a session.
        return StubEngine.last;
    }

    /** The engine got the config with these keys and values, and the interface its address. */
    private void assertStarted(StubEngine.ShadowTunnelSession engine, String kind, int prefix, int mtu,
                               Object... fields) throws Exception {
        assertEquals(kind, engine.kind);
        assertEquals("tunnel", engine.mode);
        assertEquals(mtu, engine.mtu);
        // Both file descriptors must be positive.
        assertTrue(engine.fd > 0 && engine.protectedFd > 0);
        JSONObject config = new JSONObject(engine.config);
        // Fields alternate key and value. For example, "mtu", 1380 compares config.get("mtu"), an
        // Integer, with the boxed 1380, so numbers must be passed as ints, not strings.
        for (int i = 0; i < fields.length; i += 2) assertEquals(fields[i + 1], config.get((String) fields[i]));
        // The address the engine reports must be the one set on the interface.
        assertEquals(engine.address, StubVpnDevice.address);
        assertEquals(prefix, StubVpnDevice.prefixLength);
        assertEquals(mtu, StubVpnDevice.mtu);
        assertEquals(Collections.singletonList("0.0.0.0/0"), StubVpnDevice.routes);
        String status = activity.statusView.getText().toString();
        // The status line must name both the kind and the address.
        assertTrue(status, status.contains(kind) && status.contains(engine.address));
    }

    @Test
    public void wireGuard() throws Exception {
        // With no node chosen, the invite's first server is used.
        assertStarted(connect(Screen.wireGuardInvite(null), 2), "wireguard", 24, 1380,
                "server", "wg1.example.net:51820", "private_key", Screen.KEY_A, "server_key", Screen.KEY_B,
                "client_ip", "10.66.0.2", "gateway", "10.66.0.1", "prefix_len", 24, "mtu", 1380, "obf_key", "b2Jm");
    }

    @Test
    public void wireGuardChosenServer() throws Exception {
        Screen.importFile(activity, "invite.json", Screen.wireGuardInvite(null));
        ProfileStore store = new ProfileStore(activity);
        // Choosing the second node switches the server, the server key and the client address
        // together to that node's values.
        store.selectNode(store.selected().id, "wg2.example.net:51820");
        assertStarted(connect(2), "wireguard", 24, 1380, "server", "wg2.example.net:51820",
                "private_key", Screen.KEY_A, "server_key", Screen.KEY_C, "client_ip", "10.67.0.2");
    }

    @Test
    public void gtd() throws Exception {
        assertStarted(connect(Screen.GTD_INVITE, 2), "gtd", 32, 1400, "server", "gtd.example.net:443",
                "sni", "cdn.example.net", "pin", Screen.PIN, "psk", Screen.KEY_C, "client_id", Screen.CLIENT_ID,
                "address", "10.70.0.5", "mtu", 1400);
    }

    @Test
    public void gvc() throws Exception {
        assertStarted(connect(Screen.GVC_INVITE, 2), "gvc", 32, 1400, "server", "gvc.example.net:8443",
                "psk", Screen.KEY_B, "client_id", Screen.CLIENT_ID, "address", "10.80.0.7", "mtu", 1400);
    }

    @Test
    public void chosenTransportWins() throws Exception {
        Screen.importFile(activity, "invite.json", Screen.wireGuardInvite(Screen.GTD_HALF));
        ProfileStore store = new ProfileStore(activity);
        // The transport stored for the profile overrides the invite's default, so its GTD part is
        // started instead.
        store.setTransport(store.selected().id, "gtd");
        assertStarted(connect(2), "gtd", 32, 1400, "server", "gtd.example.net:443", "address", "10.70.0.5");
    }

    @Test
    public void disconnectStopsTheEngine() throws Exception {
        StubEngine.ShadowTunnelSession engine = connect(Screen.GVC_INVITE, 2);
        Screen.disconnect(activity, service);
        // Disconnecting must stop the engine session itself, not only change the screen.
        assertEquals("stopped", engine.state);
        assertEquals("Отключено", activity.statusView.getText().toString());
        assertEquals("Подключиться", activity.connectView.getContentDescription());
        assertTrue(activity.logView.getText().toString().contains("Сессия завершена (ОФЛАЙН)"));
    }

    @Test
    public void refusedConfigShowsTheEngineMessage() throws Exception {
        // A one-key GVC invite may leave out client_id and address; the engine gets no address.
        connect(Screen.GVC_INVITE.replace(",\"client_id\":\"" + Screen.CLIENT_ID + "\",\"address\":\"10.80.0.7\"", ""), 0);
        // The config is refused before any session starts, so no session is recorded and the
        // engine's message becomes the status.
        assertEquals(null, StubEngine.last);
        assertEquals("gvc: config has no address", activity.statusView.getText().toString());
    }
}
