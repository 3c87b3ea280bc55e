package model;

/**
 * The reference that an upload attempt is made for.
 */
public final class SceneRef {
}
