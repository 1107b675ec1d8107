/*
 * Java handle to a native tunnel object returned by Tunnel.start or startTransport. Apart from the
 * Seq bookkeeping, each method is a native call. Its accessors return numbers as longs and text as
 * strings from native code. equals and hashCode ignore the native object, so any two handles
 * compare equal.
 */
package tunnel;

import go.Seq;

import java.util.Arrays;

public final class Tunnel_ implements Seq.Proxy {
	static { Tunnel.touch(); }

	private final int refnum;

	/**
	 * Registers one more Go-side reference for this proxy and returns the number that identifies
	 * it.
	 */
	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	/**
	 * The package-private constructor wraps an existing Go object by its reference number; the
	 * public one has native code create a new object through __New.
	 */
	Tunnel_(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

	public Tunnel_() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
	private static native int __New();

	public native String diag();

	public native long downBytes();

	public native long gtdReconnects();

	public native long gtdRttMs();

	public native boolean handshakeCompleted();

	public native long rehandshake();

	public native long relayDownDecodeErr();

	public native long relayDownDecoded();

	public native long relayDownFwd();

	public native long relayDownNoAddr();

	public native long relayDownRaw();

	public native long relayLocalPort();

	public native long relayUpBytes();

	public native long relayUpPackets();

	public native void replaceTun(long p0) throws Exception;

	public native String sessionAddress();

	public native String state();

	public native void stop();

	public native String summary();

	public native long tunReadPackets();

	public native long tunWriteErr();

	public native long tunWritePackets();

	public native long upBytes();

	/**
	 * The comparison checks only the type, so every Tunnel_ equals every other one, which matches
	 * the constant hashCode below.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Tunnel_)) {
			return false;
		}
		Tunnel_ that = (Tunnel_)o;

		return true;
	}

	@Override
	public int hashCode() {
	        return Arrays.hashCode(new Object[] {});
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Tunnel_").append("{");
		return b.append("}").toString();
	}
}
