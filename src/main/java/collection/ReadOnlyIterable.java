package collection;

/**
 * An Iterable whose iterator only reads.
 */
public interface ReadOnlyIterable extends Iterable {
}
