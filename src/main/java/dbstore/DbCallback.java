package dbstore;

/**
 * Reads what it needs from the event store's open database.
 */
public interface DbCallback {
    Object loadTransportContexts(Object database);
}
