package go.cyravik.gojni;

public final class R {
    private R() {
    }
}
