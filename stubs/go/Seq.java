// Stand-in for go.Seq, the gomobile runtime (not served on Maven Central) that cyravik's generated classes call.
// No Go side runs here: cyravik's native library cannot load, so its native methods throw UnsatisfiedLinkError
// and no Go reference ever needs counting.
package go;

public final class Seq {
    private Seq() {
    }

    /** Java side of a Go object, identified by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    public static void touch() {
    }

    public static void incGoRef(int refnum, Proxy obj) {
    }

    public static void trackGoRef(int refnum, Proxy obj) {
    }
}
