/*
 * A Transport that only remembers the session token it is given, so tests can tell whether a
 * downloaded module was loaded and initialised for a session.
 */
package ru.telretia.webveil;

/**
 * A transport module as a server ships it: DynamicTransports loads this class by name once a
 * module jar is downloaded (the test class path answers for the jar). It keeps the session token
 * that it is initialised with, and is never reachable.
 */
public final class DynamicTransportPlugin implements Transport {
    /**
     * Volatile, because init() runs on the session's thread while the test reads the value; tests
     * clear it before use.
     */
    static volatile String token;

    @Override public void init(String serverUrl, String sessionToken, String wsPath, String pushPath, String pullPath, TlsHttp http) { token = sessionToken; }
    @Override public String getId() { return "plugin"; }
    @Override public String getName() { return "Plugin"; }
    @Override public String getDescription() { return ""; }
    @Override public int getPriority() { return 200; }
    /**
     * Every data method fails or returns nothing, so the token is the only trace the plugin
     * leaves.
     */
    @Override public boolean connect() { return false; }
    @Override public int probe(int timeoutMs) { return -1; }
    @Override public boolean send(byte[] data, int length) { return false; }
    @Override public byte[] receive() { return null; }
    @Override public void close() {}
}
