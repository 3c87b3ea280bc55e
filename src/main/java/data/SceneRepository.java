package data;

import model.SceneRef;

/**
 * The uploader's parts: the dispatcher that plans the next attempt for a reference.
 */
public final class SceneRepository {
    public Dispatcher dispatcher;

    public interface Dispatcher {
        void dispatch(SceneRef sceneRef, int attempt, boolean force);
    }
}
