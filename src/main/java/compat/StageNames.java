package compat;

/**
 * The account bootstrap's stages by number: 1 registering the device, 2 logging it in.
 */
public final class StageNames {
    private StageNames() {
    }

    public static String of(int stage) {
        return stage == 1 ? "REGISTER" : "LOGIN";
    }
}
