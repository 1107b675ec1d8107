// Stand-in for the VPN server, which is not to be had, for tests and local tries: a small working
// server on loopback (JDK only) that speaks the client's side of the protocol for real. TLS with a
// self-signed localhost certificate, the session API, the runtime assets, and the ws-pad, h2-asset,
// sse-stream and udp-mask transports. Its "network" answers ICMP echo requests sent to anything.
package ru.telretia.webveil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import static ru.telretia.webveil.UdpMaskTransport.*;

public final class StubVpnServer implements Closeable {
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final String PUSH_PATH = "/api/push", PULL_PATH = "/api/pull", MODULES = "/assets/runtime/modules/";

    /** One session: its tunnel address, and the batches waiting to go down to whichever transport attached last. */
    private static final class Session {
        final String token, wsPath;
        final byte[] address, psk, lookup;
        final LinkedBlockingDeque<byte[]> down = new LinkedBlockingDeque<>(1024);
        volatile Object attached;
        volatile UdpPeer udp;

        Session(String token, String wsPath, byte[] address) {
            this.token = token; this.wsPath = wsPath; this.address = address;
            psk = derivePsk(token);
            lookup = Arrays.copyOf(hmac(psk, "webveil/udp-mask/v1/lookup".getBytes(StandardCharsets.UTF_8)), LOOKUP_SIZE);
        }
    }

    /** A udp-mask association made by a handshake. */
    private static final class UdpPeer {
        final Session session;
        final int sid;
        final SecretKeySpec c2s, s2c;
        volatile SocketAddress address;
        long recvCounter, sendCounter;

        UdpPeer(Session session, int sid, byte[] c2s, byte[] s2c, SocketAddress address) {
            this.session = session; this.sid = sid; this.address = address;
            this.c2s = new SecretKeySpec(c2s, "AES"); this.s2c = new SecretKeySpec(s2c, "AES");
        }
    }

    private final String host;
    private int port, udpPort;
    private final Set<String> passwords, expired;
    private final File dataDir, keyStore, trustStore;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextAddress = new AtomicInteger(2);
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, UdpPeer> peers = new ConcurrentHashMap<>();
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private final Set<Thread> threads = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;
    private SSLServerSocket server;
    private DatagramSocket udp;

    public StubVpnServer(String host, int port, int udpPort, Collection<String> passwords, Collection<String> expiredPasswords,
                         File dataDir, File keyStore, File trustStore) {
        this.host = host; this.port = port; this.udpPort = udpPort;
        this.passwords = new HashSet<>(passwords != null ? passwords : Collections.emptySet());
        this.expired = new HashSet<>(expiredPasswords != null ? expiredPasswords : Collections.emptySet());
        this.dataDir = dataDir; this.keyStore = keyStore; this.trustStore = trustStore;
    }

    public int port() { return port; }
    public int udpPort() { return udpPort; }
    public String origin() { return "https://" + host + ":" + port + "/"; }

    /** Makes the key and trust stores if missing, then binds TCP (TLS) and UDP on loopback; port 0 picks a free one. */
    public StubVpnServer start() throws Exception {
        boolean made = false;
        if (!keyStore.exists()) {
            if (keyStore.getAbsoluteFile().getParentFile() != null) keyStore.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                    "-keystore", keyStore.getAbsolutePath(), "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            made = true;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { keys.load(in, STORE_PASSWORD); }
        if (made || !trustStore.exists()) {
            Certificate certificate = null;
            for (String alias : Collections.list(keys.aliases())) if (keys.isKeyEntry(alias)) certificate = keys.getCertificate(alias);
            if (certificate == null) throw new IOException("No key in " + keyStore);
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("localhost", certificate);
            if (trustStore.getAbsoluteFile().getParentFile() != null) trustStore.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(trustStore)) { trust.store(out, STORE_PASSWORD); }
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, loopback);
        port = server.getLocalPort();
        udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
        udpPort = udp.getLocalPort();
        spawn("stub-accept", this::acceptLoop);
        spawn("stub-udp", this::udpLoop);
        return this;
    }

    @Override public void close() {
        closed = true;
        quietly(server);
        quietly(udp);
        for (Closeable item : open) quietly(item);
        for (Thread thread : threads) thread.interrupt();
        for (Thread thread : threads) try { thread.join(2_000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
    }

    private void spawn(String name, Runnable body) {
        Thread thread = new Thread(() -> { try { body.run(); } finally { threads.remove(Thread.currentThread()); } }, name);
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }

    private static void quietly(Closeable item) { try { if (item != null) item.close(); } catch (IOException ignored) {} }

    // --- HTTP/1.1 over TLS ---

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = server.accept();
                open.add(socket);
                spawn("stub-conn", () -> serve(socket));
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            while (!closed) {
                String request = line(in);
                if (request == null) return;
                String[] parts = request.split(" ");
                if (parts.length != 3 || !parts[2].startsWith("HTTP/1.")) return;
                Map<String, String> headers = new HashMap<>();
                for (String header; !(header = line(in)).isEmpty();) {
                    int colon = header.indexOf(':');
                    if (colon <= 0) return;
                    headers.merge(header.substring(0, colon).trim().toLowerCase(Locale.US), header.substring(colon + 1).trim(),
                            (a, b) -> a + ", " + b);
                }
                int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
                if (length < 0 || length > (1 << 20) || headers.containsKey("transfer-encoding")) return;
                byte[] body = new byte[length];
                WebSocketCodec.full(in, body);
                if (!handle(socket, parts[0], parts[1], headers, body, in, out)) return;
                if ("close".equalsIgnoreCase(headers.get("connection"))) return;
            }
        } catch (Exception ignored) {
        } finally {
            open.remove(socket);
        }
    }

    /** Returns false when the connection was taken over (WebSocket) and is done. */
    private boolean handle(Socket socket, String method, String target, Map<String, String> headers, byte[] body,
                           InputStream in, OutputStream out) throws Exception {
        int mark = target.indexOf('?');
        String path = mark < 0 ? target : target.substring(0, mark), query = mark < 0 ? "" : target.substring(mark + 1);
        String authorization = headers.getOrDefault("authorization", "");
        Session session = authorization.startsWith("Bearer ") ? sessions.get(authorization.substring(7).trim()) : null;
        boolean get = method.equals("GET");
        if (method.equals("POST") && path.equals("/api/auth/session")) {
            Object password;
            try {
                InviteParser.Reader reader = new InviteParser.Reader(new String(body, StandardCharsets.UTF_8));
                Object parsed = reader.readValue();
                reader.end();
                password = parsed instanceof Map ? ((Map<?, ?>) parsed).get("password") : null;
            } catch (IllegalArgumentException e) { password = null; }
            if (!(password instanceof String)) respond(out, method, 400, null, "");
            else if (expired.contains(password)) respond(out, method, 403, "application/json", "{\"error\":\"expired\"}");
            else if (!passwords.contains(password)) respond(out, method, 401, "application/json", "{\"error\":\"unauthorized\"}");
            else {
                int number;
                do number = nextAddress.getAndIncrement(); while ((number & 255) == 0 || (number & 255) == 255);
                String address = "10.77." + ((number >>> 8) & 255) + "." + (number & 255);
                Session created = new Session(hex(16 * 2), "/ws/" + hex(16), FrameCodec.ipv4(address));
                sessions.put(created.token, created);
                respond(out, method, 200, "application/json", "{\"token\":" + q(created.token) + ",\"address\":" + q(address)
                        + ",\"ws_path\":" + q(created.wsPath) + ",\"push_path\":" + q(PUSH_PATH) + ",\"pull_path\":" + q(PULL_PATH) + "}");
            }
        } else if (get && path.equals("/assets/runtime/transports.json")) {
            StringBuilder json = new StringBuilder("{\"transports\":[");
            File[] files = new File(dataDir, "modules").listFiles(File::isFile);
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    String name = file.getName(), id = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
                    if (json.charAt(json.length() - 1) != '[') json.append(',');
                    json.append("{\"id\":").append(q(id)).append(",\"name\":").append(q(name)).append(",\"priority\":50,\"dll_name\":")
                            .append(q(name)).append(",\"dll_url\":").append(q(MODULES + name)).append(",\"sha256\":")
                            .append(q(sha256(Files.readAllBytes(file.toPath())))).append('}');
                }
            }
            respond(out, method, 200, "application/json", json.append("]}").toString());
        } else if (get && path.startsWith(MODULES)) {
            File modules = new File(dataDir, "modules").getCanonicalFile(), file = new File(modules, path.substring(MODULES.length()));
            if (file.isFile() && modules.equals(file.getCanonicalFile().getParentFile())) {
                respond(out, method, 200, "application/octet-stream", Files.readAllBytes(file.toPath()), "");
            } else respond(out, method, 404, null, "");
        } else if (get && path.equals("/assets/runtime/endpoints.json")) {
            respond(out, method, 200, "application/json",
                    "{\"endpoints\":[{\"transport\":\"udp-mask\",\"host\":" + q(host) + ",\"port\":" + udpPort + "}]}");
        } else if (get && path.equals("/assets/runtime/android.json")) {
            File file = new File(dataDir, "android.json");
            if (file.isFile()) respond(out, method, 200, "application/json", Files.readAllBytes(file.toPath()), "");
            else respond(out, method, 404, null, "");
        } else if (method.equals("HEAD") && path.equals("/favicon.ico")) {
            respond(out, method, 200, "image/x-icon", "");
        } else if (get && path.startsWith("/ws/") && headers.getOrDefault("upgrade", "").equalsIgnoreCase("websocket")) {
            String key = headers.get("sec-websocket-key");
            if (session == null || !session.wsPath.equals(path)) respond(out, method, 401, null, "");
            else if (key == null) respond(out, method, 400, null, "");
            else {
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
                respond(out, method, 101, null, new byte[0],
                        "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n");
                webSocket(socket, session, in, out);
                return false;
            }
        } else if (method.equals("POST") && path.equals(PUSH_PATH)) {
            if (session == null) respond(out, method, 401, null, "");
            else {
                upstream(session, body, body.length);
                respond(out, method, 204, null, "");
            }
        } else if (get && path.equals(PULL_PATH)) {
            if (session == null) { respond(out, method, 401, null, ""); return true; }
            int wait = 0;
            for (String pair : query.split("&")) {
                if (!pair.startsWith("wait=")) continue;
                try { wait = Math.max(0, Math.min(60, Integer.parseInt(pair.substring(5)))); } catch (NumberFormatException ignored) {}
            }
            List<byte[]> batches = pull(session, wait);
            if (batches.isEmpty()) respond(out, method, 204, null, "");
            else if (headers.getOrDefault("accept", "").contains("text/event-stream")) {
                StringBuilder events = new StringBuilder();
                for (byte[] batch : batches) events.append("data: ").append(Base64.getEncoder().encodeToString(batch)).append("\n\n");
                respond(out, method, 200, "text/event-stream", events.toString());
            } else {
                ByteArrayOutputStream joined = new ByteArrayOutputStream();
                for (byte[] batch : batches) joined.write(batch);
                respond(out, method, 200, "application/octet-stream", joined.toByteArray(), "");
            }
        } else respond(out, method, 404, null, "");
        return true;
    }

    private static void respond(OutputStream out, String method, int code, String type, String body) throws IOException {
        respond(out, method, code, type, body.getBytes(StandardCharsets.UTF_8), "");
    }

    /** Every answer but 101 carries Content-Length; a HEAD answer has no body and says 0. */
    private static void respond(OutputStream out, String method, int code, String type, byte[] body, String extra) throws IOException {
        if (method.equals("HEAD")) body = new byte[0];
        String reason = code == 101 ? "Switching Protocols" : code == 200 ? "OK" : code == 204 ? "No Content" : code == 400 ? "Bad Request"
                : code == 401 ? "Unauthorized" : code == 403 ? "Forbidden" : "Not Found";
        String head = "HTTP/1.1 " + code + " " + reason + "\r\n" + extra + (type != null ? "Content-Type: " + type + "\r\n" : "")
                + (code != 101 ? "Content-Length: " + body.length + "\r\n" : "") + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** One CRLF line (a bare LF ends it too); null at EOF before any byte. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n';) {
            if (b < 0) { if (line.size() == 0) return null; throw new IOException("EOF"); }
            if (line.size() >= 8_192) throw new IOException("Line too long");
            line.write(b);
        }
        String text = line.toString(StandardCharsets.ISO_8859_1);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    // --- downstream: the session queue, taken by whichever transport attached last ---

    private static byte[] next(Session session, Object me, long ms) throws InterruptedException {
        if (session.attached != me) { Thread.sleep(Math.max(1, ms)); return null; }
        byte[] batch = session.down.pollFirst(ms, TimeUnit.MILLISECONDS);
        if (batch != null && session.attached != me) { session.down.offerFirst(batch); return null; }
        return batch;
    }

    /** Waits up to wait seconds for a batch, then takes the ones waiting while they still make one valid batch together. */
    private List<byte[]> pull(Session session, int wait) throws InterruptedException {
        Object me = new Object();
        session.attached = me;
        long deadline = System.currentTimeMillis() + wait * 1000L;
        List<byte[]> batches = new ArrayList<>();
        byte[] batch;
        do batch = next(session, me, Math.max(0, Math.min(250, deadline - System.currentTimeMillis())));
        while (batch == null && !closed && session.attached == me && System.currentTimeMillis() < deadline);
        int total = 0, frames = 0;
        while (batch != null) {
            int count = 0;
            for (int offset = 0; offset + 2 <= batch.length; offset += 2 + be16(batch, offset)) count++;
            if (total + batch.length > FrameCodec.MAX_BATCH || frames + count > FrameCodec.MAX_FRAMES) { session.down.offerFirst(batch); break; }
            batches.add(batch);
            total += batch.length;
            frames += count;
            batch = session.down.pollFirst();
        }
        return batches;
    }

    // --- the server's work: answer ICMP echo requests from the session's address ---

    private static void upstream(Session session, byte[] batch, int length) {
        try {
            FrameCodec.decode(batch, length, null, (source, offset, size) -> {
                int header = (source[offset] & 15) * 4;
                if (source[offset + 9] != 1 || size < header + 8 || source[offset + header] != 8) return;
                if (!Arrays.equals(source, offset + 12, offset + 16, session.address, 0, 4)) return;
                byte[] reply = Arrays.copyOfRange(source, offset, offset + size);
                System.arraycopy(source, offset + 16, reply, 12, 4);
                System.arraycopy(source, offset + 12, reply, 16, 4);
                reply[8] = 64;
                reply[10] = 0; reply[11] = 0;
                put16(reply, 10, checksum(reply, 0, header));
                reply[header] = 0;
                reply[header + 2] = 0; reply[header + 3] = 0;
                put16(reply, header + 2, checksum(reply, header, size - header));
                byte[] out = new byte[size + 2];
                FrameCodec.append(out, 0, reply, size);
                session.down.offerLast(out);
            });
        } catch (IOException ignored) {
            // A malformed batch is dropped whole.
        }
    }

    private static int checksum(byte[] data, int offset, int length) {
        long sum = 0;
        for (int i = 0; i < length; i += 2) sum += ((data[offset + i] & 255) << 8) | (i + 1 < length ? data[offset + i + 1] & 255 : 0);
        while ((sum >>> 16) != 0) sum = (sum & 0xFFFF) + (sum >>> 16);
        return (int) ~sum & 0xFFFF;
    }

    // --- ws-pad ---

    private void webSocket(Socket socket, Session session, InputStream in, OutputStream out) throws Exception {
        Object me = new Object();
        session.attached = me;
        spawn("stub-ws-down", () -> {
            try {
                while (!closed && !socket.isClosed()) {
                    byte[] batch = next(session, me, 500);
                    if (batch != null) frame(out, 2, batch);
                }
            } catch (Exception ignored) {}
        });
        try {
            while (!closed) {
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0 || (b1 & 0x80) == 0 || (b0 & 0x80) == 0) return; // clients must mask; no fragments
                long length = b1 & 0x7F;
                if (length == 126) length = (in.read() << 8) | in.read();
                else if (length == 127) for (int i = 0, b = 0; i < 8; i++) { length = (length << 8) | (b = in.read()); if (b < 0) return; }
                if (length < 0 || length > 65_535 + 3 + 255) return;
                byte[] mask = new byte[4], payload = new byte[(int) length];
                WebSocketCodec.full(in, mask);
                WebSocketCodec.full(in, payload);
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
                int opcode = b0 & 0x0F;
                if (opcode == 8) { frame(out, 8, new byte[0]); return; }
                if (opcode == 9) frame(out, 10, payload);
                if (opcode != 2 || payload.length < 3 || payload[0] != 'W' || payload[1] != 'P') continue;
                int data = payload.length - 3 - (payload[2] & 255);
                if (data >= 0) upstream(session, Arrays.copyOfRange(payload, 3, 3 + data), data);
            }
        } finally {
            quietly(socket);
        }
    }

    /** A server frame: FIN, unmasked, minimal length form. */
    private static void frame(OutputStream out, int opcode, byte[] payload) throws IOException {
        synchronized (out) {
            out.write(0x80 | opcode);
            if (payload.length < 126) out.write(payload.length);
            else { out.write(126); out.write(payload.length >>> 8); out.write(payload.length); }
            out.write(payload);
            out.flush();
        }
    }

    // --- udp-mask ---

    private void udpLoop() {
        byte[] buffer = new byte[2_048];
        while (!closed) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try { udp.receive(packet); } catch (IOException e) { continue; }
            try { datagram(Arrays.copyOf(buffer, packet.getLength()), packet.getSocketAddress()); } catch (Exception ignored) {}
        }
    }

    private void datagram(byte[] packet, SocketAddress from) throws IOException {
        if (packet.length < MASK_OVERHEAD || (be16(packet, 0) & 0x3FFF) != MSG_REQUEST || be32(packet, 4) != MAGIC_COOKIE) return;
        int messageLength = be16(packet, 2), payloadLength = be16(packet, 22);
        if (be16(packet, 20) != ATTR_DATA || packet.length < MASK_HEADER + messageLength || payloadLength < TAG_SIZE
                || MASK_ATTR_HEADER + payloadLength > messageLength) return;
        byte[] nonce = Arrays.copyOfRange(packet, 8, 8 + NONCE_SIZE), body = Arrays.copyOfRange(packet, 24, 24 + payloadLength);
        UdpPeer peer = peers.get(be32(nonce, 0));
        if (peer != null) {
            long counter = be64(nonce, 4);
            if (counter <= peer.recvCounter) return; // replayed or stale
            byte[] plain = open(peer.c2s, nonce, body, null);
            peer.recvCounter = counter;
            peer.address = from;
            peer.session.attached = peer;
            for (int offset = 0; offset + 2 <= plain.length;) {
                int length = be16(plain, offset);
                if (length > plain.length - offset - 2) break;
                upstream(peer.session, Arrays.copyOfRange(plain, offset + 2, offset + 2 + length), length);
                offset += 2 + length;
            }
        } else if (body.length == LOOKUP_SIZE + CLIENT_NONCE_SIZE + AUTH_SIZE) {
            byte[] nc = Arrays.copyOfRange(body, LOOKUP_SIZE, LOOKUP_SIZE + CLIENT_NONCE_SIZE);
            byte[] auth = Arrays.copyOfRange(body, LOOKUP_SIZE + CLIENT_NONCE_SIZE, body.length);
            for (Session session : sessions.values()) {
                byte[] lookup = session.lookup;
                if (!constantTimeEquals(Arrays.copyOf(body, LOOKUP_SIZE), lookup)
                        || !constantTimeEquals(auth, authTag(session.psk, "hello", lookup, nc))) continue;
                int sid;
                do sid = random.nextInt(); while (sid == 0 || peers.containsKey(sid));
                byte[] ns = new byte[SERVER_NONCE_SIZE], salt = new byte[CLIENT_NONCE_SIZE + SERVER_NONCE_SIZE];
                random.nextBytes(ns);
                System.arraycopy(nc, 0, salt, 0, CLIENT_NONCE_SIZE);
                System.arraycopy(ns, 0, salt, CLIENT_NONCE_SIZE, SERVER_NONCE_SIZE);
                UdpPeer created = new UdpPeer(session, sid, hkdf(session.psk, salt, "webveil/udp-mask/v1/c2s", 32),
                        hkdf(session.psk, salt, "webveil/udp-mask/v1/s2c", 32), from);
                byte[] reply = new byte[4 + SERVER_NONCE_SIZE + AUTH_SIZE];
                put32(reply, 0, sid);
                System.arraycopy(ns, 0, reply, 4, SERVER_NONCE_SIZE);
                System.arraycopy(authTag(session.psk, "ack", lookup, nc, u32Bytes(sid), ns), 0, reply, 4 + SERVER_NONCE_SIZE, AUTH_SIZE);
                UdpPeer old = session.udp;
                if (old != null) peers.remove(old.sid);
                peers.put(sid, created);
                session.udp = created;
                session.attached = created;
                byte[] answer = mask(MSG_RESPONSE, new byte[NONCE_SIZE], reply);
                udp.send(new DatagramPacket(answer, answer.length, from));
                spawn("stub-udp-down", () -> udpDown(created));
                return;
            }
        }
    }

    private void udpDown(UdpPeer peer) {
        try {
            while (!closed && peer.session.udp == peer) {
                byte[] batch = next(peer.session, peer, 500);
                if (batch == null) continue;
                byte[] plain = new byte[batch.length + 2], nonce = new byte[NONCE_SIZE];
                put16(plain, 0, batch.length);
                System.arraycopy(batch, 0, plain, 2, batch.length);
                put32(nonce, 0, peer.sid);
                put64(nonce, 4, ++peer.sendCounter);
                try {
                    byte[] datagram = mask(MSG_RESPONSE, nonce, seal(peer.s2c, nonce, plain));
                    udp.send(new DatagramPacket(datagram, datagram.length, peer.address));
                } catch (IOException e) {
                    if (closed) return; // else too big for a datagram: dropped
                }
            }
        } catch (InterruptedException ignored) {}
    }

    // --- helpers ---

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return hexOf(value);
    }

    private static String hexOf(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format(Locale.US, "%02x", b & 255));
        return text.toString();
    }

    private static String sha256(byte[] data) throws Exception { return hexOf(MessageDigest.getInstance("SHA-256").digest(data)); }

    /** A JSON string literal. */
    private static String q(String value) {
        StringBuilder text = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') text.append('\\').append(c);
            else if (c < 0x20) text.append(String.format(Locale.US, "\\u%04x", (int) c));
            else text.append(c);
        }
        return text.append('"').toString();
    }

    /**
     * --host localhost --port 8443 --udp-port 8443 --password P (repeatable or comma list) --expired P
     * --data DIR --keystore FILE --truststore FILE; prints the origin and the trust store path, runs until killed.
     */
    public static void main(String[] args) throws Exception {
        String host = "localhost";
        int port = 8443, udpPort = 8443;
        List<String> passwords = new ArrayList<>(), expired = new ArrayList<>();
        File data = new File("target/stub-data"), keys = new File("target/stub-key.p12"), trust = new File("target/stub-trust.p12");
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            if (value == null) throw new IllegalArgumentException("Missing value for " + args[i]);
            switch (args[i++]) {
                case "--host": host = value; break;
                case "--port": port = Integer.parseInt(value); break;
                case "--udp-port": udpPort = Integer.parseInt(value); break;
                case "--password": passwords.addAll(Arrays.asList(value.split(","))); break;
                case "--expired": expired.addAll(Arrays.asList(value.split(","))); break;
                case "--data": data = new File(value); break;
                case "--keystore": keys = new File(value); break;
                case "--truststore": trust = new File(value); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i - 1]);
            }
        }
        StubVpnServer server = new StubVpnServer(host, port, udpPort, passwords, expired, data, keys, trust).start();
        System.out.println(server.origin());
        System.out.println(trust.getAbsolutePath());
        Thread.currentThread().join();
    }
}
