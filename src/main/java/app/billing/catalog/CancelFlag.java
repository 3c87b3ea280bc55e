package app.billing.catalog;

public final class CancelFlag {
    /**
     * False until set. It is shared by reference with whoever holds it.
     */
    public boolean cancelled;
}
