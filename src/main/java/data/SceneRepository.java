package data;

import app.clock.TimeSource;

import model.SceneRef;

/**
 * The uploader's parts: the event store, its clock and the dispatcher that plans the next attempt
 * for a reference.
 */
public final class SceneRepository {
    public Object sessionFactory;
    public TimeSource clock;
    public Dispatcher dispatcher;

    public interface Dispatcher {
        void dispatch(SceneRef sceneRef, int attempt, boolean force);
    }
}
