package model;

/**
 * The reference that an upload attempt is made for: the backend that takes it.
 */
public final class SceneRef {
    public String backendName;
}
