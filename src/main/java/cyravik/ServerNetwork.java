/*
 * Java handle for a native object holding two properties, a public IP and an isolated-QA flag,
 * read and written through native getters and setters keyed by refnum. Class loading, construction
 * and Seq reference tracking work as in Bridge. equals, hashCode and toString query the native
 * getters on every call, so their results follow the current native values rather than a snapshot.
 */
package cyravik;

import go.Seq;

import java.util.Arrays;

public final class ServerNetwork implements Seq.Proxy {
    static {
        Cyravik.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    ServerNetwork(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public ServerNetwork() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native boolean getIsolatedQA();

    public final native String getPublicIP();

    public final native void setIsolatedQA(boolean v);

    public final native void setPublicIP(String v);

    /**
     * Compares the IP null-safely, treating two nulls as equal, then the flag; refnum is ignored,
     * so two distinct native objects holding the same values compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ServerNetwork)) {
            return false;
        }
        ServerNetwork that = (ServerNetwork) o;

        String thisPublicIP = this.getPublicIP();
        String thatPublicIP = that.getPublicIP();
        if (thisPublicIP == null) {
            if (thatPublicIP != null) {
                return false;
            }
        } else if (!thisPublicIP.equals(thatPublicIP)) {
            return false;
        }
        boolean thisIsolatedQA = this.getIsolatedQA();
        boolean thatIsolatedQA = that.getIsolatedQA();
        if (thisIsolatedQA != thatIsolatedQA) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same two values equals checks, with the boolean boxed, so equal objects
        // hash alike.
        return Arrays.hashCode(new Object[]{getPublicIP(), getIsolatedQA()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ServerNetwork").append("{");
        // With no IP set and the flag false this yields
        // "ServerNetwork{PublicIP:null,IsolatedQA:false,}", keeping the trailing comma.
        b.append("PublicIP:").append(getPublicIP()).append(",");
        b.append("IsolatedQA:").append(getIsolatedQA()).append(",");
        return b.append("}").toString();
    }
}
