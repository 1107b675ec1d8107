package ru.telretia.webveil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Датаграммный транспорт поверх UDP, замаскированный под STUN.
 *
 * Каждая датаграмма несёт один зашифрованный блок кадров. Шифрование —
 * AES-GCM, ключи выведены из токена сессии. Кадр внутри пакета:
 * uint16 длина + байты.
 *
 * Формат пакета (всё big-endian):
 * <pre>
 *   off  size  поле
 *    0     2   тип сообщения (старшие 2 бита — нули)
 *    2     2   длина тела (кратна 4)
 *    4     4   magic cookie 0x2112A442
 *    8    12   nonce (для сообщений данных: 4 байта сессии + u64 счётчик)
 *   20     2   тип атрибута 0x8022
 *   22     2   длина полезной нагрузки
 *   24   len   полезная нагрузка, дополненная нулями до кратности 4
 * </pre>
 * Сообщения: 0x0001 — от клиента, 0x0101 — от сервера. Тело request =
 * lu(8) ++ nc(16) ++ auth(32); response = sid(4) ++ ns(16) ++ auth(32).
 * lu = HMAC(psk, "…/lookup")[0:8], auth = HMAC(psk, метка ++ поля с длинами).
 * Ключи сессии: HKDF(psk, salt=nc++ns, info="…/c2s"|"…/s2c"). GCM без AAD.
 */
public final class UdpMaskTransport implements Transport {
    static final int MAGIC_COOKIE = 0x2112A442;
    static final int ATTR_DATA = 0x8022;
    static final int MSG_REQUEST = 0x0001;
    static final int MSG_RESPONSE = 0x0101;
    static final int NONCE_SIZE = 12;
    static final int LOOKUP_SIZE = 8;
    static final int CLIENT_NONCE_SIZE = 16;
    static final int SERVER_NONCE_SIZE = 16;
    static final int AUTH_SIZE = 32;
    static final int TAG_SIZE = 16;
    static final int MASK_HEADER = 20;
    static final int MASK_ATTR_HEADER = 4;
    static final int MASK_OVERHEAD = MASK_HEADER + MASK_ATTR_HEADER;
    /** Максимальный размер одной датаграммы. */
    static final int MAX_DATAGRAM = 1400;
    static final int MAX_PAYLOAD = MAX_DATAGRAM - MASK_OVERHEAD;
    static final int MAX_PLAINTEXT = MAX_PAYLOAD - TAG_SIZE;
    static final int HANDSHAKE_ATTEMPTS = 5;
    static final int HANDSHAKE_TIMEOUT_MS = 2000;

    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final LinkedBlockingQueue<byte[]> inbound = new LinkedBlockingQueue<>(256);
    private final SecureRandom random = new SecureRandom();

    private volatile DatagramSocket socket;
    private volatile Session session;
    private volatile InetSocketAddress remote;
    private volatile Thread reader;
    private String sessionToken;
    private TlsHttp http;

    @Override public String getId() { return "udp-mask"; }
    @Override public String getName() { return "UDP (STUN)"; }
    @Override public String getDescription() {
        return "Датаграммы, замаскированные под STUN: минимум накладных расходов";
    }
    @Override public int getPriority() { return 120; }

    @Override
    public int probe(int timeoutMs) {
        return 1;
    }

    @Override
    public void init(String serverUrl, String sessionToken, String wsPath,
                     String pushPath, String pullPath, TlsHttp http) {
        this.sessionToken = sessionToken;
        this.http = http;
    }

    /** Адрес UDP-узла берётся из опубликованного списка точек входа. */
    private InetSocketAddress resolveEndpoint() throws IOException {
        if (http == null) throw new IOException("Транспорт не инициализирован");
        TlsHttp.Response resp = http.request("GET",
                "/assets/runtime/endpoints.json", null, null, null,
                65536, false);
        if (resp.code != 200) throw new IOException("Точки входа: код " + resp.code);
        try {
            JSONArray list =
                    new JSONObject(new String(resp.body, StandardCharsets.UTF_8))
                            .getJSONArray("endpoints");
            for (int i = 0; i < list.length(); i++) {
                JSONObject ep = list.getJSONObject(i);
                if (!"udp-mask".equals(ep.optString("transport"))) continue;
                String host = ep.getString("host");
                int port = ep.getInt("port");
                InetAddress[] addrs = http.getNetwork() != null
                        ? http.getNetwork().getAllByName(host)
                        : InetAddress.getAllByName(host);
                return new InetSocketAddress(addrs[0], port);
            }
            throw new IOException("Узел не публикует транспорт udp-mask");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Точки входа не разобраны", e);
        }
    }

    @Override
    public boolean connect() throws IOException {
        if (sessionToken == null || sessionToken.isEmpty()) return false;
        InetSocketAddress target = resolveEndpoint();
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket();
            if (http != null && http.getVpnService() != null
                    && !http.getVpnService().protect(sock)) {
                throw new IOException("Не удалось защитить датаграммный сокет");
            }
            sock.connect(target);
        } catch (IOException e) {
            if (sock != null) sock.close();
            throw e;
        } catch (Exception e) {
            if (sock != null) sock.close();
            throw new IOException("Не удалось открыть датаграммный сокет", e);
        }
        Session sess;
        try { sess = handshake(sock, target, derivePsk(sessionToken)); }
        catch (IOException e) { sock.close(); throw e; }
        this.socket = sock;
        this.remote = target;
        this.session = sess;
        connected.set(true);
        reader = new Thread(this::readLoop, "udp-mask-down");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    /** Двухшаговый handshake по UDP: request → response, ретрансмит по таймауту. */
    private Session handshake(DatagramSocket sock, InetSocketAddress target, byte[] psk)
            throws IOException {
        byte[] lu = Arrays.copyOf(hmac(psk,
                "webveil/udp-mask/v1/lookup".getBytes(StandardCharsets.UTF_8), new byte[0]), LOOKUP_SIZE);
        for (int attempt = 0; attempt < HANDSHAKE_ATTEMPTS; attempt++) {
            byte[] nc = new byte[CLIENT_NONCE_SIZE];
            random.nextBytes(nc);
            byte[] auth = authTag(psk, "hello", lu, nc);
            byte[] body = new byte[LOOKUP_SIZE + CLIENT_NONCE_SIZE + AUTH_SIZE];
            System.arraycopy(lu, 0, body, 0, LOOKUP_SIZE);
            System.arraycopy(nc, 0, body, LOOKUP_SIZE, CLIENT_NONCE_SIZE);
            System.arraycopy(auth, 0, body, LOOKUP_SIZE + CLIENT_NONCE_SIZE, AUTH_SIZE);
            byte[] nonce = new byte[NONCE_SIZE];
            send(sock, target, mask(MSG_REQUEST, nonce, body));

            byte[] resp = recvDatagram(sock, HANDSHAKE_TIMEOUT_MS);
            if (resp == null) continue;
            Unmasked reply = unmask(resp);
            if (reply == null || reply.msgType != MSG_RESPONSE
                    || reply.payload.length != 4 + SERVER_NONCE_SIZE + AUTH_SIZE) {
                continue;
            }
            int sid = be32(reply.payload, 0);
            byte[] ns = Arrays.copyOfRange(reply.payload, 4, 4 + SERVER_NONCE_SIZE);
            byte[] rauth = Arrays.copyOfRange(reply.payload, 4 + SERVER_NONCE_SIZE,
                    reply.payload.length);
            if (!constantTimeEquals(rauth, authTag(psk, "ack", lu, nc, u32Bytes(sid), ns))) {
                continue;
            }
            byte[] salt = new byte[CLIENT_NONCE_SIZE + SERVER_NONCE_SIZE];
            System.arraycopy(nc, 0, salt, 0, CLIENT_NONCE_SIZE);
            System.arraycopy(ns, 0, salt, CLIENT_NONCE_SIZE, SERVER_NONCE_SIZE);
            byte[] c2s = hkdf(psk, salt, "webveil/udp-mask/v1/c2s", 32);
            byte[] s2c = hkdf(psk, salt, "webveil/udp-mask/v1/s2c", 32);
            return new Session(sid, c2s, s2c);
        }
        throw new IOException("udp-mask: сервер не ответил на рукопожатие");
    }

    private void readLoop() {
        byte[] buf = new byte[MAX_DATAGRAM];
        byte[] plain = new byte[MAX_PAYLOAD];
        DatagramPacket dp = new DatagramPacket(buf, buf.length);
        long prev = 0;
        boolean hasPrev = false;
        while (connected.get()) {
            try { socket.setSoTimeout(500); } catch (Exception ignored) {}
            try {
                socket.receive(dp);
            } catch (IOException e) {
                continue; // таймаут или сбой приёма: соединение не рвём
            }
            Unmasked um = unmask(Arrays.copyOf(dp.getData(), dp.getLength()));
            if (um == null || um.msgType != MSG_RESPONSE) continue;
            long counter = be64(um.nonce, 4);
            if (hasPrev && counter <= prev) continue; // реплей или устаревший пакет
            try {
                byte[] body = open(session.recvKey, um.nonce, um.payload, plain);
                int off = 0, frames = 0;
                while (off + 2 <= body.length && frames++ < FrameCodec.MAX_FRAMES) {
                    int len = ((body[off] & 0xFF) << 8) | (body[off + 1] & 0xFF);
                    off += 2;
                    if (len > body.length - off) break;
                    byte[] frame = new byte[len];
                    System.arraycopy(body, off, frame, 0, len);
                    off += len;
                    if (!inbound.offer(frame)) break; // очередь полна — режем хвост
                }
                prev = counter;
                hasPrev = true;
            } catch (IOException e) {
                // AEAD-проверка не прошла: чужой или битый пакет — молча мимо
            }
        }
    }

    @Override
    public boolean send(byte[] data, int len) throws IOException {
        if (!connected.get() || session == null || len <= 0 || len > MAX_PLAINTEXT - 2) {
            return false;
        }
        byte[] plain = new byte[len + 2];
        plain[0] = (byte) (len >>> 8);
        plain[1] = (byte) len;
        System.arraycopy(data, 0, plain, 2, len);
        long counter = ++session.sendCounter;
        byte[] nonce = new byte[NONCE_SIZE];
        put32(nonce, 0, session.id);
        put64(nonce, 4, counter);
        byte[] ct = seal(session.sendKey, nonce, plain);
        send(socket, remote, mask(MSG_REQUEST, nonce, ct));
        return true;
    }

    private byte[] recvDatagram(DatagramSocket sock, int timeoutMs) {
        try { sock.setSoTimeout(timeoutMs); } catch (Exception ignored) {}
        DatagramPacket dp = new DatagramPacket(new byte[MAX_DATAGRAM], MAX_DATAGRAM);
        try {
            sock.receive(dp);
            return Arrays.copyOf(dp.getData(), dp.getLength());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public byte[] receive() throws IOException {
        if (!connected.get()) return null;
        try {
            // Polled, so a receive waiting when close() runs returns null.
            while (connected.get()) {
                byte[] frame = inbound.poll(500, TimeUnit.MILLISECONDS);
                if (frame != null) return frame;
            }
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @Override
    public void close() {
        connected.set(false);
        DatagramSocket sock = socket;
        socket = null;
        session = null;
        Thread r = reader;
        reader = null;
        if (r != null) r.interrupt();
        if (sock != null) sock.close();
        inbound.clear();
    }

    // --- крипто-примитивы и упаковка заголовков ---

    private static final class Session {
        final int id;
        final SecretKeySpec sendKey;
        final SecretKeySpec recvKey;
        long sendCounter;

        Session(int id, byte[] c2s, byte[] s2c) {
            this.id = id;
            this.sendKey = new SecretKeySpec(c2s, "AES");
            this.recvKey = new SecretKeySpec(s2c, "AES");
        }
    }

    private static final class Unmasked {
        final int msgType;
        final byte[] nonce;
        final byte[] payload;

        Unmasked(int msgType, byte[] nonce, byte[] payload) {
            this.msgType = msgType;
            this.nonce = nonce;
            this.payload = payload;
        }
    }

    /** Упаковать payload в замаскированный STUN-пакет. */
    static byte[] mask(int msgType, byte[] nonce, byte[] payload) throws IOException {
        int attrLen = (payload.length + 3) & ~3;
        int total = MASK_HEADER + MASK_ATTR_HEADER + attrLen;
        if (total > MAX_DATAGRAM) {
            throw new IOException("udp-mask: payload does not fit a datagram");
        }
        byte[] out = new byte[total];
        put16(out, 0, msgType & 0x3FFF);
        put16(out, 2, MASK_ATTR_HEADER + attrLen);
        put32(out, 4, MAGIC_COOKIE);
        System.arraycopy(nonce, 0, out, 8, NONCE_SIZE);
        put16(out, MASK_HEADER, ATTR_DATA);
        put16(out, 22, payload.length);
        System.arraycopy(payload, 0, out, MASK_OVERHEAD, payload.length);
        for (int i = MASK_OVERHEAD + payload.length; i < total; i++) out[i] = 0;
        return out;
    }

    /** Разобрать замаскированный пакет; null для чужого/битого. */
    static Unmasked unmask(byte[] pkt) {
        if (pkt.length < MASK_HEADER + MASK_ATTR_HEADER) return null;
        int msgType = be16(pkt, 0) & 0x3FFF;
        int msgLen = be16(pkt, 2);
        if (msgLen < MASK_ATTR_HEADER || pkt.length < MASK_HEADER + msgLen) return null;
        int attrLen = be16(pkt, 22);
        if (attrLen < TAG_SIZE || MASK_ATTR_HEADER + attrLen > msgLen) return null;
        byte[] nonce = Arrays.copyOfRange(pkt, 8, 8 + NONCE_SIZE);
        byte[] payload = Arrays.copyOfRange(pkt, MASK_OVERHEAD, MASK_OVERHEAD + attrLen);
        return new Unmasked(msgType, nonce, payload);
    }

    /** Секрет сессии → байты PSK для HKDF/HMAC (hex-строка SHA-256 токена). */
    static byte[] derivePsk(String token) {
        try {
            byte[] sum = MessageDigest.getInstance("SHA-256")
                    .digest(token.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(sum.length * 2);
            String alphabet = "0123456789abcdef";
            for (byte b : sum) {
                hex.append(alphabet.charAt((b >> 4) & 0xF));
                hex.append(alphabet.charAt(b & 0xF));
            }
            return hex.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** HKDF-SHA256 (RFC 5869), расширение до {@code length} байт. */
    static byte[] hkdf(byte[] ikm, byte[] salt, String info, int length) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            if (salt == null || salt.length == 0) salt = new byte[32];
            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
            byte[] prk = mac.doFinal(ikm);
            byte[] out = new byte[length];
            byte[] block = new byte[0];
            int counter = 1;
            for (int off = 0; off < length; counter++) {
                mac.init(new SecretKeySpec(prk, "HmacSHA256"));
                mac.update(block);
                mac.update(info.getBytes(StandardCharsets.UTF_8));
                mac.update((byte) counter);
                block = mac.doFinal();
                int take = Math.min(block.length, length - off);
                System.arraycopy(block, 0, out, off, take);
                off += take;
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] p : parts) mac.update(p);
            return mac.doFinal();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** auth-тег рукопожатия: HMAC-SHA256 от метки и частей с префиксом длины. */
    static byte[] authTag(byte[] psk, String label, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(psk, "HmacSHA256"));
            mac.update(label.getBytes(StandardCharsets.UTF_8));
            for (byte[] p : parts) {
                byte[] len = new byte[4];
                put32(len, 0, p.length);
                mac.update(len);
                mac.update(p);
            }
            return mac.doFinal();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] seal(SecretKeySpec key, byte[] nonce, byte[] plaintext) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
            return cipher.doFinal(plaintext);
        } catch (Exception e) {
            throw new IOException("udp-mask: не удалось запечатать пакет", e);
        }
    }

    static byte[] open(SecretKeySpec key, byte[] nonce, byte[] ciphertext, byte[] dst)
            throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce));
            byte[] plain = cipher.doFinal(ciphertext);
            if (dst != null && plain.length <= dst.length) {
                System.arraycopy(plain, 0, dst, 0, plain.length);
            }
            return plain;
        } catch (Exception e) {
            throw new IOException("udp-mask: датаграмма не прошла проверку подлинности", e);
        }
    }

    static boolean constantTimeEquals(byte[] a, byte[] b) {
        if (a.length != b.length) return false;
        int acc = 0;
        for (int i = 0; i < a.length; i++) acc |= a[i] ^ b[i];
        return acc == 0;
    }

    static byte[] u32Bytes(int v) {
        byte[] b = new byte[4];
        put32(b, 0, v);
        return b;
    }

    static void put16(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
    }

    static void put32(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    static void put64(byte[] b, int off, long v) {
        for (int i = 0; i < 8; i++) b[off + i] = (byte) (v >>> (56 - 8 * i));
    }

    static int be16(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    static int be32(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16)
                | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    static long be64(byte[] b, int off) {
        long r = 0;
        for (int i = 0; i < 8; i++) r = (r << 8) | (b[off + i] & 0xFF);
        return r;
    }

    private void send(DatagramSocket sock, InetSocketAddress to, byte[] data) throws IOException {
        sock.send(new DatagramPacket(data, data.length, to));
    }
}
