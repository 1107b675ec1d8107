/*
 * Implements the Transport contract as a WebSocket tunnel whose binary messages carry a 'WP'
 * marker, a pad-length byte, the caller's data and random padding. init must run first to store
 * the paths and the TlsHttp connection. connect then performs the HTTP upgrade on that connection
 * and wraps its streams in a WebSocketCodec. After that, send adds the padding and receive strips
 * it. close clears the connected flag and drops the codec, so send returns false and receive
 * returns null until connect succeeds again.
 */
package ru.telretia.webveil;

import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ws-pad: WebSocket-транспорт с динамическим полиморфным паддингом.
 * Кадр: 'WP' + размер паддинга + данные + случайный паддинг.
 */
public final class WsPadTransport implements Transport {
    private final SecureRandom random = new SecureRandom();
    private String serverUrl;
    private String sessionToken;
    private String wsPath;
    private String pushPath;
    private String pullPath;

    private TlsHttp http;
    private WebSocketCodec codec;
    /**
     * volatile so that a close on one thread is seen by send or receive on another.
     */
    private volatile boolean connected;

    @Override
    public String getId() { return "ws-pad"; }

    @Override
    public String getName() { return "Padded WebSocket"; }

    @Override
    public String getDescription() {
        return "WebSocket с динамическим полиморфным паддингом кадров";
    }

    @Override
    public void init(String serverUrl, String sessionToken,
                     String wsPath, String pushPath, String pullPath, TlsHttp http) {
        this.serverUrl = serverUrl;
        this.sessionToken = sessionToken;
        this.wsPath = wsPath;
        this.pushPath = pushPath;
        this.pullPath = pullPath;
        this.http = http;
    }

    @Override
    public int probe(int timeoutMs) {
        // Returns the elapsed time of a HEAD request in milliseconds, at least 1, or -1 on an
        // exception or an unlisted status; 404 still counts as reachable.
        if (http == null) return -1;
        long start = System.currentTimeMillis();
        try {
            TlsHttp.Response resp = http.request("HEAD", "/favicon.ico", null, null, null, 1024, false);
            if (resp.code == 200 || resp.code == 301 || resp.code == 302 || resp.code == 404) {
                return Math.max(1, (int) (System.currentTimeMillis() - start));
            }
        } catch (Exception ignored) {}
        return -1;
    }

    @Override
    public boolean connect() throws IOException {
        // Returns false without touching the network when init supplied no connection or no
        // WebSocket path.
        if (http == null || wsPath == null) return false;
        try {
            byte[] keyBytes = new byte[16];
            new SecureRandom().nextBytes(keyBytes);
            // The 16 random bytes encode to a 24-character base64 key; only the 101 status is
            // checked afterwards, not any reply header.
            String wsKey = Base64.encodeToString(keyBytes, Base64.NO_WRAP);

            Map<String, String> extra = new LinkedHashMap<>();
            extra.put("Upgrade", "websocket");
            extra.put("Sec-WebSocket-Version", "13");
            extra.put("Sec-WebSocket-Key", wsKey);

            TlsHttp.Response resp = http.request("GET", wsPath, sessionToken, null, extra, 0, true);
            if (resp.code != 101) return false;

            // The codec reuses the same connection's streams after the 101 response, and
            // websocketTimeout is then applied to that connection.
            codec = new WebSocketCodec(http.in, http.out);
            http.websocketTimeout();
            connected = true;
            return true;
        } catch (IOException e) {
            connected = false;
            throw e;
        }
    }

    @Override
    public boolean send(byte[] data, int length) throws IOException {
        if (codec == null || !connected) return false;
        // Pad size is 8 to 39, so it always fits the unsigned byte at frame[2]; 100 data bytes
        // with a pad of 20 give a 123-byte frame.
        int padSize = random.nextInt(32) + 8;
        byte[] frame = new byte[3 + length + padSize];
        frame[0] = 'W';
        frame[1] = 'P';
        frame[2] = (byte) padSize;
        System.arraycopy(data, 0, frame, 3, length);
        byte[] pad = new byte[padSize];
        random.nextBytes(pad);
        System.arraycopy(pad, 0, frame, 3 + length, padSize);
        // codec.send rejects frames over 65535 bytes, so data longer than 65535 minus the header
        // and padding (at most 42 bytes together) ends in IOException.
        codec.send(2, frame, frame.length);
        return true;
    }

    @Override
    public byte[] receive() throws IOException {
        if (codec == null || !connected) return null;
        byte[] frame = codec.receive();
        if (frame == null) return null;
        // Messages shorter than the header or without the marker are passed through unchanged.
        if (frame.length < 3 || frame[0] != 'W' || frame[1] != 'P') {
            return frame; // не паддинг-фрейм, отдаём как есть
        }
        int padSize = frame[2] & 0xFF;
        // If the pad length exceeds the bytes that follow, the frame is returned whole, header
        // included; otherwise a 123-byte frame with pad byte 20 yields 100 bytes from offset 3.
        if (frame.length < 3 + padSize) return frame;
        byte[] payload = new byte[frame.length - 3 - padSize];
        System.arraycopy(frame, 3, payload, 0, payload.length);
        return payload;
    }

    @Override
    public void close() {
        connected = false;
        if (codec != null) {
            try {
                // Sends an empty close frame on a best-effort basis; any failure is swallowed, and
                // the codec is dropped either way.
                codec.send(8, new byte[0], 0); // close
            } catch (Exception ignored) {}
            codec = null;
        }
    }

    @Override
    public int getPriority() { return 100; }
}
