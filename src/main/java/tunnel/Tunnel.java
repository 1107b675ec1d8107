/*
 * Static entry points into the native tunnel library. Loading the class initialises Seq and the
 * native side before start or startTransport can return a Tunnel_ handle. A Java ProtectUDP
 * callback is passed into native code, and proxyProtectUDP is a Java proxy whose protect runs
 * natively.
 */
package tunnel;

import go.Seq;

public abstract class Tunnel {
	private Tunnel() {}

	private static native void _init();

	static { Seq.touch(); _init(); }

	/**
	 * Calling it forces this class's static initialiser to run, which TunStats and Tunnel_ rely on
	 * in their own static blocks.
	 */
	public static void touch() {}

	public static native Tunnel_ start(String p0, String p1, long p2, long p3, ProtectUDP p4) throws Exception;

	public static native Tunnel_ startTransport(String p0, String p1, String p2, long p3, long p4, ProtectUDP p5) throws Exception;

		private static final class proxyProtectUDP implements Seq.Proxy, ProtectUDP {
		private final int refnum;

		@Override public final int incRefnum() {
			Seq.incGoRef(refnum, this);
			return refnum;
		}

		proxyProtectUDP(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

		@Override
		public native void protect(long p0);
	}
}
