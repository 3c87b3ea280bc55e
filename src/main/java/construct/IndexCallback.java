package construct;

/**
 * Builds a new instance of the type it stands for.
 */
public interface IndexCallback {
    Object createInstance();
}
