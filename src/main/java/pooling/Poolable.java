package pooling;

/**
 * Marks an object that an ObjectPool may hold.
 */
public interface Poolable {
}
