package ru.telretia.webveil;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * sse-stream: отправка как у h2-asset (делегируется ему), приём — long-poll с
 * "Accept: text/event-stream"; каждое событие "data: BASE64" несёт один блок кадров.
 */
public final class SseStreamTransport implements Transport {
    private final H2AssetTransport h2 = new H2AssetTransport();
    private final ConcurrentLinkedQueue<byte[]> batches = new ConcurrentLinkedQueue<>();
    private String sessionToken;
    private String pullPath;
    private TlsHttp sendHttp;
    private TlsHttp recvHttp;
    private volatile boolean connected;

    @Override public String getId() { return "sse-stream"; }
    @Override public String getName() { return "Server-Sent Events"; }
    @Override public String getDescription() { return "Приём потоком событий сервера (text/event-stream)"; }
    @Override public int getPriority() { return 70; }

    @Override
    public void init(String serverUrl, String sessionToken, String wsPath, String pushPath, String pullPath, TlsHttp sendHttp) {
        h2.init(serverUrl, sessionToken, wsPath, pushPath, pullPath, sendHttp);
        this.sessionToken = sessionToken;
        this.pullPath = pullPath;
        this.sendHttp = sendHttp;
    }

    @Override public int probe(int timeoutMs) { return h2.probe(timeoutMs); }

    @Override
    public boolean connect() throws IOException {
        connected = h2.connect();
        return connected;
    }

    @Override public boolean send(byte[] packet, int length) throws IOException { return h2.send(packet, length); }

    @Override
    public byte[] receive() throws IOException {
        if (!connected) return null;
        byte[] queued = batches.poll();
        if (queued != null) return queued;
        if (recvHttp == null) {
            recvHttp = new TlsHttp(sendHttp.getVpnService(), sendHttp.getNetwork(), sendHttp.getOrigin());
        }
        String p = pullPath + (pullPath.indexOf('?') >= 0 ? '&' : '?') + "wait=25";
        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("Accept", "text/event-stream");
        TlsHttp.Response pr = recvHttp.request("GET", p, sessionToken, null, extra, FrameCodec.MAX_BATCH * 4, false);
        if (pr.code != 200 && pr.code != 204) throw new IOException("HTTP pull error: " + pr.code);
        // One "data:" line per batch; blank lines between events and other fields are skipped.
        for (String line : new String(pr.body, StandardCharsets.UTF_8).split("\n")) {
            line = line.trim();
            if (!line.startsWith("data:")) continue;
            try { batches.add(Base64.decode(line.substring(5).trim(), Base64.DEFAULT)); }
            catch (IllegalArgumentException e) { throw new IOException("Неверное событие SSE"); }
        }
        queued = batches.poll();
        return queued != null ? queued : new byte[0];
    }

    @Override
    public void close() {
        connected = false;
        h2.close();
        batches.clear();
        if (recvHttp != null) {
            try { recvHttp.close(); } catch (Exception ignored) {}
            recvHttp = null;
        }
    }
}
