package app.billing.catalog;

public final class CancelFlag {
    /**
     * True while the catalogue loads; false until set. It is shared by reference with whoever
     * holds it.
     */
    public boolean loading;
}
