// Stand-in for the native Go engine behind the gomobile binding (package tunnel), which is not to
// be had here: Robolectric shadows of the binding's native methods, registered in
// robolectric.properties. It answers from what it was given: start/startTransport read the config
// JSON, refuse one they cannot read or one without a server or a session address, protect a socket
// of their own through the ProtectUDP they got, as the engine does, and return a Tunnel_ whose
// shadow keeps what the start got. It carries no traffic; unshadowed counters answer 0.
// ShadowInterfaceFd answers ParcelFileDescriptor.getFd() for the interface StubVpnDevice makes,
// which Robolectric's shadow cannot (it knows only the files it opened itself).
package ru.telretia.webveil;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import tunnel.ProtectUDP;
import tunnel.TunStats;
import tunnel.Tunnel;
import tunnel.Tunnel_;

public final class StubEngine {
    private static final AtomicInteger refnums = new AtomicInteger(1);
    /** What the last start got; a test sets it to null before it starts (no Robolectric resetter runs). */
    public static volatile ShadowTunnelSession last;

    private StubEngine() {}

    @Implements(Tunnel.class)
    public static final class ShadowTunnel {
        @Implementation
        protected static void _init() {}

        @Implementation
        protected static Tunnel_ start(String config, String mode, long fd, long mtu, ProtectUDP protect) throws Exception {
            return started("wireguard", config, mode, fd, mtu, protect);
        }

        @Implementation
        protected static Tunnel_ startTransport(String kind, String config, String mode, long fd, long mtu,
                                                ProtectUDP protect) throws Exception {
            if (!"gtd".equals(kind) && !"gvc".equals(kind)) throw new Exception("unknown transport: " + kind);
            return started(kind, config, mode, fd, mtu, protect);
        }
    }

    private static Tunnel_ started(String kind, String config, String mode, long fd, long mtu, ProtectUDP protect)
            throws Exception {
        JSONObject json = new JSONObject(config);
        String address = json.optString("wireguard".equals(kind) ? "client_ip" : "address");
        if (json.optString("server").isEmpty()) throw new Exception(kind + ": config has no server");
        if (address.isEmpty()) throw new Exception(kind + ": config has no address");
        Tunnel_ tunnel = ReflectionHelpers.callConstructor(Tunnel_.class,
                ClassParameter.from(int.class, refnums.incrementAndGet()));
        ShadowTunnelSession session = Shadow.extract(tunnel);
        session.kind = kind;
        session.config = config;
        session.mode = mode;
        session.fd = fd;
        session.mtu = mtu;
        session.address = address;
        session.socket = DatagramChannel.open();
        Field fdVal = session.socket.getClass().getDeclaredField("fdVal");
        fdVal.setAccessible(true);
        session.protectedFd = fdVal.getInt(session.socket);
        protect.protect(session.protectedFd);
        session.state = "connected";
        last = session;
        return tunnel;
    }

    @Implements(Tunnel_.class)
    public static final class ShadowTunnelSession {
        public volatile String kind;
        public volatile String config;
        public volatile String mode;
        public volatile long fd;
        public volatile long mtu;
        public volatile String address;
        /** The socket fd the engine handed to ProtectUDP; -1 until then. */
        public volatile long protectedFd = -1;
        public volatile String state = "stopped";
        private volatile DatagramChannel socket;

        @Implementation
        protected static int __New() {
            return refnums.incrementAndGet();
        }

        @Implementation
        protected String state() {
            return state;
        }

        @Implementation
        protected String sessionAddress() {
            return address;
        }

        @Implementation
        protected String summary() {
            return kind + " ↑0 ↓0";
        }

        @Implementation
        protected String diag() {
            return kind + " " + state + " mtu " + mtu;
        }

        @Implementation
        protected boolean handshakeCompleted() {
            return "connected".equals(state);
        }

        @Implementation
        protected void stop() {
            state = "stopped";
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
                // Closed already.
            }
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static final class ShadowInterfaceFd extends ShadowParcelFileDescriptor {
        @RealObject private ParcelFileDescriptor real;

        @Implementation
        @Override
        protected int getFd() {
            FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
            int value = ReflectionHelpers.getField(fd, "fd");
            return value >= 0 ? value : super.getFd();
        }
    }

    @Implements(TunStats.class)
    public static final class ShadowTunStats {
        @Implementation
        protected static int __New() {
            return refnums.incrementAndGet();
        }
    }
}
