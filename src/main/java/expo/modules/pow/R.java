package expo.modules.pow;

public final class R {
    private R() {}
}
