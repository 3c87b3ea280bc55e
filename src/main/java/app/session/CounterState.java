package app.session;

/**
 * The sentence test's audio for one session: its id (-1 when idle), how many decoded packets are
 * still pending, and whether input has ended so the last one resets it.
 */
public final class CounterState {
    public long sessionId;
    public int pendingCount;
    public boolean closing;
}
