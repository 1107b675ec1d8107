// Stand-in for gomobile's Java runtime (go.Seq), which no registry serves: just the members that
// the tunnel binding calls. The Go side behind it is absent too, so reference counting is a no-op.
package go;

public final class Seq {
    /** An object whose other half lives in Go, known there by a reference number. */
    public interface Proxy {
        int incRefnum();
    }

    private Seq() {}

    /** Loads this class; the real runtime loads its native library here. */
    public static void touch() {}

    public static void incGoRef(int refnum, Proxy obj) {}

    /**
     * Does nothing here, whereas gomobile's runtime tracks obj so the Go reference is released
     * once Java collects it.
     */
    public static void trackGoRef(int refnum, Proxy obj) {}
}
