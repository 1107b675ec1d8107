// Stand-in for the VPN interface that VpnService.Builder makes on a device, which Robolectric
// cannot make (addAddress/establish fail there), and for protect(DatagramSocket), which fails there
// too. Registered as Robolectric shadows in robolectric.properties. The Builder keeps what it is
// given; establish() returns a ParcelFileDescriptor over one end of a connected pair of loopback
// UDP channels, one datagram per packet; the other end, farSide(), lets a run write IP packets
// into the interface and read what the app writes to it.
package ru.telretia.webveil;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

public final class StubVpnDevice {
    /** What the last established interface was given. */
    public static volatile String address;
    public static volatile int prefixLength;
    public static volatile int mtu;
    public static final List<String> routes = new ArrayList<>();
    private static volatile DatagramChannel farSide;
    /** Held so that the channel's cleaner never closes the interface's descriptor. */
    private static volatile DatagramChannel deviceSide;

    private StubVpnDevice() {}

    /** The other end of the last established interface. */
    public static DatagramChannel farSide() {
        return farSide;
    }

    @Implements(VpnService.Builder.class)
    public static final class ShadowBuilder {
        @RealObject private VpnService.Builder builder;
        private String nextAddress;
        private int nextPrefix;
        private int nextMtu;
        private final List<String> nextRoutes = new ArrayList<>();

        @Implementation
        protected VpnService.Builder addAddress(String value, int prefix) {
            // Keeps only the last address and does not check it; Android's Builder adds each
            // address and throws IllegalArgumentException on an invalid one.
            nextAddress = value;
            nextPrefix = prefix;
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String value, int prefix) {
            nextRoutes.add(value + "/" + prefix);
            return builder;
        }

        @Implementation
        protected VpnService.Builder setMtu(int value) {
            // Accepted unchecked, where Android's setMtu throws for zero or less.
            nextMtu = value;
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException, ReflectiveOperationException {
            InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
            DatagramChannel device = DatagramChannel.open().bind(loopback);
            DatagramChannel far = DatagramChannel.open().bind(loopback);
            device.connect(far.getLocalAddress());
            far.connect(device.getLocalAddress());
            Field field = device.getClass().getDeclaredField("fd");
            field.setAccessible(true);
            address = nextAddress;
            prefixLength = nextPrefix;
            mtu = nextMtu;
            synchronized (routes) {
                routes.clear();
                routes.addAll(nextRoutes);
            }
            farSide = far;
            deviceSide = device;
            return new ParcelFileDescriptor((FileDescriptor) field.get(device));
        }
    }

    @Implements(VpnService.class)
    public static final class ShadowProtectingVpnService extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            // Always true and leaves the socket untouched; Android's protect keeps the socket's
            // traffic out of the VPN and can return false.
            return true;
        }
    }
}
