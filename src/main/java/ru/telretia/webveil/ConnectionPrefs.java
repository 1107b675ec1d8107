/*
 * Stores a transport name and a server host override in a private shared-preferences file. It also
 * rewrites server URIs so that a saved host, optionally with a port, replaces the address's own
 * host. A null value is stored as an empty string, and an empty host means the address is left as
 * it is.
 */
package ru.telretia.webveil;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;

public final class ConnectionPrefs {
    private static final String FILE = "connection";
    private static final String KEY_TRANSPORT = "transport";
    private static final String KEY_SERVER_HOST = "server_host";

    private final SharedPreferences prefs;

    public ConnectionPrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public String transport() {
        return prefs.getString(KEY_TRANSPORT, "");
    }

    public void setTransport(String transport) {
        prefs.edit().putString(KEY_TRANSPORT, transport == null ? "" : transport).apply();
    }

    public String serverHost() {
        return prefs.getString(KEY_SERVER_HOST, "");
    }

    public void setServerHost(String host) {
        prefs.edit().putString(KEY_SERVER_HOST, host == null ? "" : host.trim()).apply();
    }

    public String applyToAddress(String address) {
        String host = serverHost();
        if (host.isEmpty()) {
            return address;
        }
        try {
            URI uri = URI.create(address);
            int port = uri.getPort();
            String nextHost = host;
            if (host.contains(":")) {
                String[] parts = host.split(":", 2);
                nextHost = parts[0];
                try {
                    port = Integer.parseInt(parts[1]);
                } catch (Exception ignored) {
                }
            }
            return new URI(uri.getScheme(), null, nextHost, port, uri.getPath(), uri.getQuery(), null).toString();
        } catch (Exception ignored) {
            return address;
        }
    }
}
