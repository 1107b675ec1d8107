/*
 * Java handle to a Go-side TunStats object, identified by a reference number registered with Seq
 * so the Go value stays alive while this proxy is reachable. It compares no fields, so equals
 * treats any two instances as equal and hashCode is constant.
 */
package tunnel;

import go.Seq;

import java.util.Arrays;

public final class TunStats implements Seq.Proxy {
	static { Tunnel.touch(); }

	private final int refnum;

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	/**
	 * Wraps an existing Go object by its reference number, whereas the public constructor has
	 * native code create one through __New.
	 */
	TunStats(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

	public TunStats() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
	private static native int __New();


	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof TunStats)) {
			return false;
		}
		TunStats that = (TunStats)o;

		return true;
	}

	@Override
	public int hashCode() {
	        return Arrays.hashCode(new Object[] {});
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("TunStats").append("{");
		return b.append("}").toString();
	}
}
