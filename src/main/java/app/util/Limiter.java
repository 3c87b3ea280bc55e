package app.util;

/**
 * A time source of the event transport, by kind: 11 for wall-clock time, 10 for uptime.
 */
public final class Limiter {
    public final int kind;

    public Limiter(int kind) {
        this.kind = kind;
    }
}
