package ru.telretia.webveil;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class H2AssetTransport implements Transport {
    private String serverUrl;
    private String sessionToken;
    private String wsPath, pushPath, pullPath;
    private TlsHttp sendHttp;
    private TlsHttp recvHttp;
    private volatile boolean connected;

    @Override public String getId() { return "h2-asset"; }
    @Override public String getName() { return "HTTP/2 Asset Chunks"; }
    @Override public String getDescription() { return "Мультиплексирование потоков под видом ассетов сайта"; }
    @Override public int getPriority() { return 80; }

    @Override
    public void init(String serverUrl, String sessionToken, String wsPath, String pushPath, String pullPath, TlsHttp sendHttp) {
        this.serverUrl = serverUrl;
        this.sessionToken = sessionToken;
        this.wsPath = wsPath;
        this.pushPath = pushPath;
        this.pullPath = pullPath;
        this.sendHttp = sendHttp;
    }

    @Override
    public int probe(int timeoutMs) {
        if (sendHttp == null) return -1;
        long start = System.currentTimeMillis();
        try {
            TlsHttp.Response resp = sendHttp.request("HEAD", "/favicon.ico", null, null, null, 1024, false);
            // Any of these statuses shows the server is alive
            if (resp.code == 200 || resp.code == 301 || resp.code == 302 || resp.code == 404) {
                return Math.max(1, (int)(System.currentTimeMillis() - start));
            }
        } catch (Exception ignored) {}
        return -1;
    }

    @Override
    public boolean connect() throws IOException {
        if (sendHttp == null || pushPath == null || pullPath == null) return false;
        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("Content-Type", "application/octet-stream");
        TlsHttp.Response r = sendHttp.request("POST", pushPath, sessionToken, new byte[0], extra, 4096, false);
        if (r.code != 200 && r.code != 204) return false;
        // Verify pull is alive
        String pullProbe = pullPath + (pullPath.indexOf('?') >= 0 ? '&' : '?') + "wait=0";
        TlsHttp.Response pr = sendHttp.request("GET", pullProbe, sessionToken, null, null, FrameCodec.MAX_BATCH, false);
        if (pr.code != 200 && pr.code != 204) return false;
        connected = true;
        return true;
    }

    @Override
    public boolean send(byte[] packet, int length) throws IOException {
        if (!connected || sendHttp == null) return false;
        byte[] copy = Arrays.copyOf(packet, length);
        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("Content-Type", "application/octet-stream");
        TlsHttp.Response r = sendHttp.request("POST", pushPath, sessionToken, copy, extra, 4096, false);
        if (r.code == 429) {
            try { Thread.sleep(10); } catch (InterruptedException ignored) {}
            return true;
        }
        return r.code == 200 || r.code == 204;
    }

    @Override
    public byte[] receive() throws IOException {
        if (!connected) return null;
        if (recvHttp == null) {
            recvHttp = new TlsHttp(sendHttp.getVpnService(), sendHttp.getNetwork(), sendHttp.getOrigin());
        }
        String p = pullPath + (pullPath.indexOf('?') >= 0 ? '&' : '?') + "wait=25";
        TlsHttp.Response pr = recvHttp.request("GET", p, sessionToken, null, null, FrameCodec.MAX_BATCH, false);
        if (pr.code != 200 && pr.code != 204) throw new IOException("HTTP pull error: " + pr.code);
        return pr.body;
    }

    @Override
    public void close() {
        connected = false;
        if (recvHttp != null) {
            try { recvHttp.close(); } catch (Exception ignored) {}
            recvHttp = null;
        }
    }
}
