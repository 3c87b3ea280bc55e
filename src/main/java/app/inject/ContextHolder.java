package app.inject;

/**
 * Holds one instance, the application Context, for the factories that build the transport
 * services from it.
 */
public final class ContextHolder {
    public final Object instance;

    public ContextHolder(Object instance) {
        this.instance = instance;
    }
}
