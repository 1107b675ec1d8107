/*
 * Tests the HTTPS profile path end to end. Each test gets a fresh StubVpnServer with its own data
 * directory and a freshly started main screen, and the server is closed afterwards. connect()
 * writes the chosen transport into the settings, imports a generated .wvprofile that points at the
 * server, and taps connect. connectPingDisconnect() then checks the interface settings that
 * StubVpnDevice received and sends a raw ICMP echo through it with ping(). Other tests talk to the
 * server directly through TlsHttp and UdpMaskTransport, or stop and restart it to cause refusals
 * and a reconnect.
 */
package ru.telretia.webveil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Selector;
import java.nio.channels.SelectionKey;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** HTTPS profiles through the Java engine, against the stand-in server in-process. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Reassigned in lostTransportReconnects, so stopServer() closes whichever server is current.
     */
    private StubVpnServer server;
    private File data;
    private MainActivity activity;
    /** The profile's address; null for the server's own. */
    private String address;

    @Before
    public void startServer() throws Exception {
        // The data directory holds modules/extra.bin, which wsPad expects the client to download
        // and store.
        data = Files.createTempDirectory("stub-data").toFile();
        new File(data, "modules").mkdir();
        Files.write(new File(data, "modules/extra.bin").toPath(), "module".getBytes());
        // Port 0 here, while lostTransportReconnects passes a real port in the same position.
        // "secret" is accepted, and "old" gives the expired-profile refusal.
        server = new StubVpnServer("localhost", 0, 0, Collections.singleton("secret"), Collections.singleton("old"),
                data, new File("target/stub-key.p12"), new File("target/stub-trust.p12")).start();
        activity = Screen.start();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private ServiceController<VpnTunnelService> connect(String transport, String password) throws Exception {
        new ConnectionPrefs(activity).setTransport(transport);
        // With no address set, the profile points at the server's own origin; a set address is
        // used as given.
        Screen.importFile(activity, "stub.wvprofile", Screen.wvprofile(address == null ? server.origin() : address, password));
        return Screen.connect(activity);
    }

    /** A full-size ICMP echo request written into the interface comes back as the server's echo reply. */
    static void ping() throws Exception {
        // The source is the address given to the interface, so the reply must come back addressed
        // to it.
        byte[] source = FrameCodec.ipv4(StubVpnDevice.address);
        byte[] packet = new byte[FrameCodec.MTU];
        // 0x45 is IPv4 with a 20-byte header, so the ICMP part starts at byte 20 and its data at
        // byte 28.
        packet[0] = 0x45;
        // The total length is big-endian in bytes 2 and 3; for example, a length of 1400 gives
        // 0x05 and 0x78.
        packet[2] = (byte) (packet.length >> 8);
        packet[3] = (byte) packet.length;
        // Byte 8 is the TTL and byte 9 the protocol, 1 being ICMP. Bytes 12–15 take the source and
        // 16–19 the destination.
        packet[8] = 64;
        packet[9] = 1;
        System.arraycopy(source, 0, packet, 12, 4);
        System.arraycopy(new byte[] {10, 77, 0, 1}, 0, packet, 16, 4);
        // Type 8 is an echo request. Byte 27 is the low byte of the sequence number, and the eight
        // ASCII bytes at 28 are the payload the reply must carry back.
        packet[20] = 8;
        packet[27] = 7;
        System.arraycopy("webveil!".getBytes(), 0, packet, 28, 8);
        // Writing to this channel sends the packet out as if it were leaving through the
        // interface, and the reply is read back from the same channel.
        DatagramChannel device = StubVpnDevice.farSide();
        device.write(ByteBuffer.wrap(packet));
        // A channel must be non-blocking to register with a selector. It is set back to blocking
        // after the read.
        device.configureBlocking(false);
        try (Selector selector = Selector.open()) {
            device.register(selector, SelectionKey.OP_READ);
            // The selector waits up to 15 seconds; no ready key means no reply came.
            assertTrue("no echo reply", selector.select(15_000) > 0);
        }
        // A reply larger than 2048 bytes would be cut short and fail the length check.
        ByteBuffer reply = ByteBuffer.allocate(2048);
        device.read(reply);
        device.configureBlocking(true);
        byte[] answer = Arrays.copyOf(reply.array(), reply.position());
        // The reply must be the same full size, have type 0 (echo reply), be addressed to the
        // interface and repeat the payload.
        assertEquals(packet.length, answer.length);
        assertEquals(0, answer[20]);
        // & 255 turns each signed byte into 0..255, so byte -1 reads as 255 in the dotted address.
        assertEquals(StubVpnDevice.address, (answer[16] & 255) + "." + (answer[17] & 255) + "." + (answer[18] & 255) + "." + (answer[19] & 255));
        assertEquals("webveil!", new String(answer, 28, 8));
    }

    private void connectPingDisconnect(String transport) throws Exception {
        ServiceController<VpnTunnelService> service = connect(transport, "secret");
        Screen.awaitState(2);
        // The status text must name the transport in use; on failure the assert prints the whole
        // text.
        assertTrue(activity.statusView.getText().toString(), activity.statusView.getText().toString().contains(transport));
        // The interface gets a single /32 address, the full MTU and one default route that covers
        // all IPv4 traffic.
        assertEquals(32, StubVpnDevice.prefixLength);
        assertEquals(FrameCodec.MTU, StubVpnDevice.mtu);
        assertEquals(Collections.singletonList("0.0.0.0/0"), StubVpnDevice.routes);
        ping();
        Screen.disconnect(activity, service);
        // After disconnecting, the button's description is back to the connect label.
        assertEquals("Подключиться", activity.connectView.getContentDescription());
    }

    @Test
    public void wsPad() throws Exception {
        // Adds a plugin jar beside extra.bin in the modules directory. The token is cleared so
        // that a value left by another test cannot pass the check below.
        new ZipOutputStream(Files.newOutputStream(new File(data, "modules/plugin.jar").toPath())).close();
        DynamicTransportPlugin.token = null;
        connectPingDisconnect("ws-pad");
        assertTrue(AppLog.getAllAsText().contains("Модуль проверен и сохранён (SHA-256): extra.bin"));
        // The module must arrive byte for byte in the app's private modules directory.
        assertEquals("module", new String(Files.readAllBytes(new File(activity.getDir("modules", 0), "extra.bin").toPath())));
        assertNotNull("the loaded plugin is initialised for the session", DynamicTransportPlugin.token);
        assertTrue(AppLog.getAllAsText().contains("Канал WebSocket активен"));
        assertTrue(AppLog.getAllAsText().contains("Сессия завершена (ОФЛАЙН)"));
    }

    @Test
    public void h2Asset() throws Exception {
        connectPingDisconnect("h2-asset");
        assertTrue(AppLog.getAllAsText().contains("Канал HTTPS fallback активен"));
    }

    @Test
    public void sseStreamThroughTheHostOverride() throws Exception {
        // Port 1 in the profile address cannot reach the server, so the session works only if the
        // host setting supplies the server's real port.
        address = "https://localhost:1/";
        new ConnectionPrefs(activity).setServerHost("localhost:" + server.port());
        connectPingDisconnect("sse-stream");
    }

    @Test
    public void udpMask() throws Exception {
        connectPingDisconnect("udp-mask");
    }

    /** A client of the stand-in server, as a session's transports get it. */
    private TlsHttp http() {
        // Each client gets its own service instance, and is aimed at the server's origin.
        return new TlsHttp(Robolectric.setupService(VpnTunnelService.class), null, URI.create(server.origin()));
    }

    private UdpMaskTransport udpMask(String token) {
        UdpMaskTransport transport = new UdpMaskTransport();
        // Only the origin, the token and the client are given; the three path arguments stay null.
        transport.init(server.origin(), token, null, null, null, http());
        return transport;
    }

    @Test
    public void aResponseOverTheLimitLeavesNothingForTheNextRequest() throws Exception {
        TlsHttp http = http();
        try {
            // A 10-byte limit fails the read. A second request on the same client with a 64 KiB
            // limit must still get 200, showing that the oversized body was not left behind for
            // it.
            http.request("GET", "/assets/runtime/endpoints.json", null, null, null, 10, false);
            fail("over the limit");
        } catch (IOException expected) {
            assertEquals("Слишком большой ответ", expected.getMessage());
        }
        assertEquals(200, http.request("GET", "/assets/runtime/endpoints.json", null, null, null, 65536, false).code);
    }

    @Test
    public void udpMaskCloseWakesAWaitingReceive() throws Exception {
        // Posting the accepted password yields a real session token, so the UDP handshake can
        // succeed.
        TlsHttp.Response session = http().request("POST", "/api/auth/session", null,
                "{\"password\":\"secret\"}".getBytes(), null, 65536, false);
        UdpMaskTransport transport = udpMask(new JSONObject(new String(session.body)).getString("token"));
        assertTrue(transport.connect());
        Thread waiting = new Thread(() -> {
            try {
                transport.receive();
            } catch (IOException ignored) {
                // Only the return counts.
            }
        });
        waiting.start();
        // The pause lets the thread block inside receive() before close() is called. The join
        // waits at most 5 seconds, and a thread still alive means close() did not wake it.
        Thread.sleep(200);
        transport.close();
        waiting.join(5_000);
        assertFalse(waiting.isAlive());
    }

    /** A handshake that the server never answers (it knows no such session) leaves no socket behind. */
    @Test
    public void udpMaskUnansweredHandshakeClosesItsSocket() throws Exception {
        try {
            // The server ignores a handshake for an unknown token, so connect() must throw rather
            // than return.
            udpMask("unknown").connect();
            fail("no answer");
        } catch (IOException expected) {
            assertEquals("udp-mask: сервер не ответил на рукопожатие", expected.getMessage());
        }
        // The /proc/net tables print ports as four uppercase hex digits; for example, port 3478
        // becomes ":0D96".
        String port = String.format(":%04X", server.udpPort());
        for (String table : new String[] {"/proc/net/udp", "/proc/net/udp6"}) {
            // After splitting, field 2 is the remote address, so a row still aimed at the server's
            // UDP port means a socket was left open. The header row never matches.
            for (String line : Files.readAllLines(Paths.get(table))) assertFalse(line, line.trim().split("\\s+")[2].endsWith(port));
        }
    }

    @Test
    public void automaticChoiceProbesTheTransports() throws Exception {
        // An empty transport leaves the choice to the client, which here must pick udp-mask.
        ServiceController<VpnTunnelService> service = connect("", "secret");
        Screen.awaitState(2);
        assertTrue(AppLog.getAllAsText().contains("Выбран оптимальный протокол: UDP (STUN)"));
        assertEquals("Подключено: UDP (STUN) (udp-mask)", activity.statusView.getText().toString());
        ping();
        Screen.disconnect(activity, service);
    }

    @Test
    public void lostTransportReconnects() throws Exception {
        ServiceController<VpnTunnelService> service = connect("ws-pad", "secret");
        Screen.awaitState(2);
        // The port is kept so that the new server answers at the address the session already uses.
        int port = server.port();
        server.close();
        // State 4 is reached while the link is down, before the replacement server exists.
        Screen.awaitState(4);
        // The new server has a fresh, empty data directory and no expired passwords.
        server = new StubVpnServer("localhost", port, 0, Collections.singleton("secret"), Collections.emptySet(),
                Files.createTempDirectory("stub-data").toFile(), new File("target/stub-key.p12"), new File("target/stub-trust.p12")).start();
        Screen.awaitState(2);
        assertTrue(AppLog.getAllAsText().contains("Восстановление связи..."));
        ping();
        Screen.disconnect(activity, service);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        connect("ws-pad", "wrong");
        // A refused password ends in state 0, with the server's reason shown in the status.
        Screen.awaitState(0);
        assertEquals("Сервер отклонил пароль профиля", activity.statusView.getText().toString());
    }

    @Test
    public void expiredProfileIsRefused() throws Exception {
        connect("ws-pad", "old");
        Screen.awaitState(0);
        assertEquals("Профиль отключён или срок доступа истёк", activity.statusView.getText().toString());
    }

    @Test
    public void stoppedServerIsUnreachable() throws Exception {
        // With the server closed before the tap, the session fails at its first contact.
        server.close();
        connect("ws-pad", "secret");
        Screen.awaitState(0);
        assertEquals("Сервер недоступен", activity.statusView.getText().toString());
    }
}
