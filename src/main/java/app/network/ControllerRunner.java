package app.network;

/**
 * Work handed on to run once a request has finished.
 */
public interface ControllerRunner {
    void run();
}
