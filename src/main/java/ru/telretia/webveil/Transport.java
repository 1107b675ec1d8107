/*
 * Contract for a packet transport: init supplies the server URL, token, three paths and a TlsHttp;
 * implementations report identity and priority, then move byte arrays until closed.
 */
package ru.telretia.webveil;

import java.io.Closeable;
import java.io.IOException;

public interface Transport extends Closeable {
    void init(String serverUrl, String sessionToken, String wsPath, String pushPath, String pullPath, TlsHttp http);
    String getId();
    String getName();
    String getDescription();
    int getPriority();
    boolean connect() throws IOException;
    int probe(int timeoutMs);
    boolean send(byte[] data, int length) throws IOException;
    byte[] receive() throws IOException;
    @Override void close();
}
