/*
 * Opens one HTTP/1.1 connection over TLS to a fixed origin and runs requests on it one at a time.
 * The socket is kept off the VPN through VpnService.protect and can be bound to a given Network.
 * request() calls connect(), which reuses a live socket or else resolves the host, connects TCP,
 * wraps it in TLS with a trust manager shared process-wide, and checks the host name unless the
 * leaf matches a cluster pin. Each response is parsed into a Response holding the status,
 * lower-cased headers and a body capped at maxBodyBytes. The exchanging flag and closeSocket()
 * discard any connection whose stream position is unknown, while close() cancels the instance for
 * good.
 */
package ru.telretia.webveil;

import android.content.Context;
import android.net.Network;
import android.net.VpnService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TlsHttp implements Closeable {
    /**
     * Holds the status code, the headers keyed by lower-cased name with repeats joined by ", ",
     * and the whole body; the body is empty for 101 and 204.
     */
    static final class Response { int code; final Map<String, String> headers = new HashMap<>(); byte[] body; }
    private final VpnService vpn;
    private final Network network;
    private final URI origin;
    /**
     * Volatile, as is tls, so close() on another thread sees and closes the socket a blocked
     * request is using; both are null when no connection is held.
     */
    private volatile Socket raw;
    private volatile SSLSocket tls;
    /**
     * Buffered TLS streams, replaced on each new connection; closeSocket() does not clear them, so
     * afterwards they still refer to the closed socket until connect() runs again.
     */
    InputStream in;
    OutputStream out;
    /**
     * Set only by close() and never reset; connect() checks it before resolving, before each
     * address and before the handshake.
     */
    private volatile boolean closed;
    /** Set from sending a request until its response is read whole. */
    private boolean exchanging;

    /**
     * A null network means the host is resolved and the socket is created on the process default
     * network.
     */
    TlsHttp(VpnService vpn, Network network, URI origin) { this.vpn = vpn; this.network = network; this.origin = origin; }

    VpnService getVpnService() { return vpn; }
    Network getNetwork() { return network; }
    URI getOrigin() { return origin; }

    // SHA-256 отпечатки (всего сертификата, в виде XX:XX:...) закреплённых серверных сертификатов кластера.
    // Лист с таким отпечатком принимается без проверки цепочки и без сверки имени хоста.
    private static final Set<String> CLUSTER_PINS = new HashSet<>(Arrays.asList(
            "B5:03:9F:76:A1:1F:3F:7C:9B:95:7A:4C:59:52:F0:A5:B4:1F:58:2D:DB:36:B6:2F:9D:CF:95:6F:87:8B:39:6F",
            "2D:EC:8D:BF:22:AE:5C:03:8B:72:E2:0A:C5:9A:F9:59:07:D1:04:6A:E0:51:E7:D3:49:91:9C:F3:77:9E:8A:BF"));

    /**
     * Hashes the encoded certificate with SHA-256 and formats it as upper-case hex pairs joined by
     * colons, e.g. bytes 0A FF become "0A:FF", then looks that up in CLUSTER_PINS; null or any
     * failure gives false.
     */
    static boolean matchesClusterPin(Certificate certificate) {
        if (certificate == null) return false;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < digest.length; index++) {
                if (index > 0) builder.append(':');
                // %02X prints a byte as its unsigned value, so -1 prints as FF, not with a sign.
                builder.append(String.format(Locale.US, "%02X", digest[index]));
            }
            return CLUSTER_PINS.contains(builder.toString().toUpperCase(Locale.US));
        } catch (Exception ignored) { return false; }
    }

    // Доверие: системные корни, а при их отказе — ISRG root'ы, встроенные в assets/.
    // Фабрика создаётся один раз и переиспользуется.
    private static volatile SSLSocketFactory factory;

    /**
     * Built on the first call and cached in the static field; later calls return it and ignore
     * context. If either ISRG asset is missing an exception escapes and factory stays null, so the
     * next call tries again.
     */
    private static synchronized SSLSocketFactory factory(Context context) throws Exception {
        if (factory != null) return factory;
        TrustManagerFactory system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        system.init((KeyStore) null);
        KeyStore caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        caKeyStore.load(null);
        // Each asset's file name becomes its alias in the in-memory key store.
        for (String name : new String[] {"isrg-root-x1.pem", "isrg-root-x2.pem"}) {
            try (InputStream caIn = context.getAssets().open(name)) {
                caKeyStore.setCertificateEntry(name, CertificateFactory.getInstance("X.509").generateCertificate(caIn));
            }
        }
        TrustManagerFactory bundled = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        bundled.init(caKeyStore);
        final X509TrustManager systemTrust = trust(system);
        final X509TrustManager bundledTrust = trust(bundled);
        // Combined manager: a pinned leaf skips every chain check; otherwise the system roots are
        // tried, and only when they throw CertificateException are the bundled roots tried, whose
        // failure is what the handshake reports.
        X509TrustManager trust = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                systemTrust.checkClientTrusted(chain, type);
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                // Закреплённый лист кластера принимается сразу; иначе системные корни, затем встроенные ISRG.
                if (chain != null && chain.length > 0 && matchesClusterPin(chain[0])) return;
                try { systemTrust.checkServerTrusted(chain, type); }
                catch (CertificateException systemFailure) { bundledTrust.checkServerTrusted(chain, type); }
            }
            // Advertises only the system issuers, not the bundled roots.
            @Override public X509Certificate[] getAcceptedIssuers() { return systemTrust.getAcceptedIssuers(); }
        };
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[] {trust}, null);
        factory = sslContext.getSocketFactory(); return factory;
    }

    /**
     * Returns the first X509TrustManager the factory offers, or throws IOException if it offers
     * none.
     */
    private static X509TrustManager trust(TrustManagerFactory value) throws IOException {
        for (TrustManager item : value.getTrustManagers()) if (item instanceof X509TrustManager) return (X509TrustManager) item;
        throw new IOException("Недоступно хранилище сертификатов");
    }

    // TCP + TLS к origin без HTTP-запроса. Идемпотентно: при уже живом TLS-соединении выходит сразу.
    // Адреса хоста перебираются по очереди до первого успешного TCP-подключения.
    private void connect() throws IOException {
        // Cancellation wins over a live socket: after close() this throws before the reuse check.
        if (closed) throw new IOException("Подключение отменено");
        try {
            // A still-open TLS socket means the last exchange ended cleanly, so it is reused as
            // is.
            if (tls != null && !tls.isClosed()) return;
            String host = origin.getHost();
            // URI reports -1 when no port is written, so such an origin maps to 443.
            int port = origin.getPort() < 0 ? 443 : origin.getPort();
            // Resolves on the bound network when there is one, so the addresses match the path the
            // socket will take.
            InetAddress[] addresses = network != null ? network.getAllByName(host) : InetAddress.getAllByName(host);
            IOException last = null;
            for (InetAddress address : addresses) {
                if (closed) throw new IOException("Подключение отменено");
                raw = network != null ? network.getSocketFactory().createSocket() : new Socket();
                // protect() sends this socket's traffic around the VPN interface rather than into
                // the tunnel; a refusal ends the whole connect without trying the remaining
                // addresses.
                if (!vpn.protect(raw)) { raw.close(); throw new IOException("Не удалось защитить транспортный сокет"); }
                // 10 s connect timeout per address; success clears the error left by earlier
                // addresses and stops the loop.
                try { raw.connect(new InetSocketAddress(address, port), 10_000); last = null; break; }
                catch (IOException exception) { last = exception; raw.close(); }
            }
            // Every address failed, so the error from the last one is rethrown.
            if (last != null) throw last;
            // Covers an empty address list, where the loop never ran and raw is still null.
            if (raw == null || !raw.isConnected()) throw new IOException("Не найден адрес сервера");
            // Повторная проверка отмены перед TLS-handshake.
            if (closed) { raw.close(); throw new IOException("Подключение отменено"); }
            // autoClose is true, so closing the TLS socket also closes raw.
            tls = (SSLSocket) factory(vpn).createSocket(raw, host, port, true);
            // Оставляем только TLSv1.2/1.3 из поддерживаемых протоколов.
            List<String> safe = new ArrayList<>();
            for (String protocol : tls.getSupportedProtocols())
                if (protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3")) safe.add(protocol);
            tls.setEnabledProtocols(safe.toArray(new String[0]));
            // Таймаут чтения 35 с; для WebSocket-чтения расширяется до 45 с в websocketTimeout().
            tls.setSoTimeout(35_000);
            // The handshake applies the combined trust manager from factory(); the host-name check
            // below runs only after it succeeds.
            tls.startHandshake();
            boolean pinned = false;
            try {
                // Reading the peer chain can throw; pinned then stays false and the ordinary
                // host-name check decides.
                Certificate[] chain = tls.getSession().getPeerCertificates();
                pinned = chain != null && chain.length > 0 && matchesClusterPin(chain[0]);
            } catch (Exception ignored) {}
            // Для закреплённого сертификата кластера имя хоста не сверяется; иначе — обычная проверка имени.
            if (!pinned && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, tls.getSession())) {
                throw new SSLPeerUnverifiedException("Имя в сертификате не совпадает");
            }
            in = new BufferedInputStream(tls.getInputStream(), 16_384);
            out = new BufferedOutputStream(tls.getOutputStream(), 16_384);
        } catch (Exception exception) {
            // Any failure drops both sockets so the next call starts fresh; other exceptions, such
            // as those from building the trust store, are wrapped in IOException.
            closeSocket();
            if (exception instanceof IOException) throw (IOException) exception;
            throw new IOException("Не удалось установить защищённое соединение", exception);
        }
    }

    /**
     * Synchronized, so requests on one instance never interleave on the socket; upgrade sends
     * Connection: Upgrade, and after a 101 the socket stays open for the caller.
     */
    synchronized Response request(String method, String path, String bearer,
                                  byte[] requestBody, Map<String, String> extraHeaders,
                                  int maxBodyBytes, boolean upgrade) throws IOException {
        // Checked before connecting, so a bad path causes no network traffic.
        if (!safePath(path)) throw new IOException("Неверный адрес запроса");
        // An exchange that failed midway left its unread bytes on the socket: start on a new one.
        if (exchanging) closeSocket();
        connect();
        // The head is built in memory and sent as ISO-8859-1, one byte per char; every variable
        // part is first checked for control characters.
        StringBuilder head = new StringBuilder(method).append(' ').append(path)
                .append(" HTTP/1.1\r\nHost: ").append(authority(origin)).append("\r\n")
                .append("User-Agent: Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 ExampleClient/1.0\r\n")
                .append("Accept: */*\r\nAccept-Language: ru-RU,ru;q=0.9\r\nAccept-Encoding: identity\r\n")
                .append("Connection: ").append(upgrade ? "Upgrade" : "keep-alive").append("\r\n");
        if (bearer != null) {
            if (!safeValue(bearer)) throw new IOException("Неверный токен сессии");
            head.append("Authorization: Bearer ").append(bearer).append("\r\n");
        }
        // Sent only with a body; an empty array still sends Content-Length: 0.
        if (requestBody != null) head.append("Content-Length: ").append(requestBody.length).append("\r\n");
        // A null key or value throws NullPointerException inside safeValue.
        if (extraHeaders != null) for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
            if (!safeValue(header.getKey()) || !safeValue(header.getValue())) throw new IOException("Неверный заголовок");
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("\r\n");
        // Set before the first byte goes out, so any exception until the body is read leaves it
        // set and the next request reconnects.
        exchanging = true;
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (requestBody != null) out.write(requestBody);
        out.flush();
        Response response = new Response();
        String statusLine = line(in, 8_192);
        // Limit 3 keeps the reason phrase whole: "HTTP/1.1 404 Not Found" gives ["HTTP/1.1",
        // "404", "Not Found"]; a line with no reason still yields the two parts needed.
        String[] parts = statusLine.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/1.")) throw new IOException("Неверный ответ сервера");
        try { response.code = Integer.parseInt(parts[1]); }
        catch (NumberFormatException exception) { throw new IOException("Неверный ответ сервера"); }
        // The budget counts the status line and each header line with its CRLF, up to 32 768
        // bytes.
        int headerBytes = statusLine.length();
        while (true) {
            String current = line(in, 8_192);
            headerBytes += current.length() + 2;
            if (headerBytes > 32_768) throw new IOException("Слишком большие заголовки");
            if (current.isEmpty()) break;
            int colon = current.indexOf(':');
            if (colon <= 0) throw new IOException("Неверный заголовок ответа");
            String name = current.substring(0, colon).toLowerCase(Locale.US);
            String value = current.substring(colon + 1).trim();
            // Repeated names are joined as "a, b", so two Content-Length headers make the later
            // parse fail.
            response.headers.put(name, response.headers.containsKey(name) ? response.headers.get(name) + ", " + value : value);
        }
        // 101 and 204 carry no body; the flag is cleared and the socket left open, and after 101
        // the streams carry the upgraded protocol.
        if (response.code == 101 || response.code == 204) { response.body = new byte[0]; exchanging = false; return response; }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String encoding = response.headers.get("transfer-encoding");
        String length = response.headers.get("content-length");
        if (encoding != null) {
            // Only plain chunked is accepted, and never together with Content-Length.
            if (!encoding.equalsIgnoreCase("chunked") || length != null) throw new IOException("Неверная длина ответа");
            int trailerBytes = 0;
            while (true) {
                // Extensions after ';' are dropped: "1a;x=y" parses as hex 1a, 26 bytes; the
                // 128-byte limit includes the CRLF.
                String sizeLine = line(in, 128).split(";", 2)[0];
                int size;
                try { size = Integer.parseInt(sizeLine, 16); }
                catch (NumberFormatException exception) { throw new IOException("Неверный блок ответа"); }
                // Subtracting avoids int overflow: with maxBodyBytes 1000 and 900 bytes already
                // read, a 0x80 chunk (128 > 100) is refused; parseInt accepts a leading minus,
                // hence the negative check.
                if (size < 0 || size > maxBodyBytes - body.size()) throw new IOException("Слишком большой ответ");
                // A zero-size chunk is the last one; the blank line that ends the message is
                // consumed by the trailer loop.
                if (size == 0) break;
                byte[] chunk = new byte[size];
                WebSocketCodec.full(in, chunk);
                body.write(chunk);
                // После данных блока должен идти пустой CRLF.
                String terminator = line(in, 2);
                if (!terminator.isEmpty()) throw new IOException("Неверный блок ответа");
            }
            // Трейлеры пропускаются до пустой строки, с ограничением общего размера.
            while (true) {
                String current = line(in, 8_192);
                trailerBytes += current.length() + 2;
                if (trailerBytes > 8_192) throw new IOException("Слишком большой ответ");
                if (current.isEmpty()) break;
            }
        } else if (length != null) {
            int size;
            try { size = Integer.parseInt(length); }
            catch (NumberFormatException exception) { throw new IOException("Неверная длина ответа"); }
            // The same cap applies to a declared length, checked before the buffer is allocated.
            if (size < 0 || size > maxBodyBytes) throw new IOException("Слишком большой ответ");
            byte[] fixed = new byte[size];
            WebSocketCodec.full(in, fixed);
            body.write(fixed);
        } else {
            // With neither header, the body runs to end of stream, still capped at maxBodyBytes.
            byte[] chunk = new byte[4_096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                if (read > maxBodyBytes - body.size()) throw new IOException("Слишком большой ответ");
                body.write(chunk, 0, read);
            }
            response.body = body.toByteArray();
            // Тело без длины читается до конца потока, поэтому соединение дальше непригодно.
            closeSocket();
            return response;
        }
        response.body = body.toByteArray();
        // The body was read in full, so the connection is at a known position and can be reused.
        exchanging = false;
        // The server announced it will close, so the socket is dropped now and the next request
        // reconnects.
        if ("close".equalsIgnoreCase(response.headers.get("connection"))) closeSocket();
        return response;
    }

    /**
     * Raises the read timeout on the current TLS socket; needs a connection, because tls is null
     * otherwise.
     */
    void websocketTimeout() throws IOException { tls.setSoTimeout(45_000); }

    /**
     * Builds the Host value: a host containing ':' without brackets gets them, e.g. ::1 on port
     * 8443 becomes [::1]:8443; an unset port adds nothing.
     */
    static String authority(URI origin) {
        String name = origin.getHost();
        if (name.indexOf(':') >= 0 && !name.startsWith("[")) name = "[" + name + "]";
        return name + (origin.getPort() < 0 ? "" : ":" + origin.getPort());
    }
    /**
     * Accepts only paths with a single leading slash and no backslash, control character or space:
     * "/a?b=1" passes, "//x" and "/a b" do not; null gives false.
     */
    static boolean safePath(String value) {
        return value != null && value.startsWith("/") && !value.startsWith("//")
                && value.indexOf('\\') < 0 && safeValue(value) && value.indexOf(' ') < 0;
    }
    /**
     * Rejects C0 controls and DEL, which include CR and LF, so a value cannot end its header line
     * early; null throws NullPointerException.
     */
    private static boolean safeValue(String value) {
        for (int i = 0; i < value.length(); i++) if (value.charAt(i) < 0x20 || value.charAt(i) == 0x7F) return false;
        return true;
    }
    /**
     * Reads byte by byte up to CRLF and returns the text before it; maxBytes includes the CRLF, so
     * line(in, 2) accepts only an empty line. A bare LF does not end a line, and end of stream
     * throws EOFException.
     */
    private static String line(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int prev = -1;
        for (int i = 0; i < maxBytes; i++) {
            int b = input.read();
            if (b < 0) throw new EOFException();
            if (prev == '\r' && b == '\n') {
                byte[] all = out.toByteArray();
                // Drops the stored CR; the LF was never written.
                return new String(all, 0, all.length - 1, StandardCharsets.ISO_8859_1);
            }
            out.write(b); prev = b;
        }
        throw new IOException("Слишком длинная строка ответа");
    }

    // Закрывает и зануляет tls и raw; ошибки закрытия игнорируются.
    private void closeSocket() {
        // The fields are cleared before closing, so the reuse check in connect() sees null rather
        // than a socket being torn down.
        SSLSocket tlsHandle = tls;
        Socket rawHandle = raw;
        tls = null; raw = null;
        if (tlsHandle != null) try { tlsHandle.close(); } catch (IOException ignored) {}
        // raw is closed as well in case the TLS socket was never created.
        if (rawHandle != null) try { rawHandle.close(); } catch (IOException ignored) {}
    }

    /**
     * The flag is set before the sockets close: a connect() in progress stops at its next check,
     * and a blocked read fails once its socket closes.
     */
    @Override public void close() {
        closed = true;
        closeSocket();
    }
}
