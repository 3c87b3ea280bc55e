/*
 * Success and error callback for one network request made for a RecordTarget. On either outcome it
 * removes the target's key from the controller's in-flight set, so that word can be requested
 * again. A success also passes the returned string to the controller.
 */
package app.translation;

import app.network.ErrorCallback2;
import app.network.StringCallback2;

public final class AudioTaskCallback implements ErrorCallback2, StringCallback2 {
    public final int mode;
    public final TranslationRecordController controller;
    public final RecordTarget target;

    public AudioTaskCallback(TranslationRecordController translationRecordController, RecordTarget target, int i) {
        this.mode = i;
        this.controller = translationRecordController;
        this.target = target;
    }

    /**
     * The key is released in both branches. Only a controller that has not stopped gets the value,
     * and onAudioReady checks stopped again itself.
     */
    @Override
    public void onValue(String str) {
        final RecordTarget target = this.target;
        final TranslationRecordController controller = this.controller;
        if (controller.stopped) {
            controller.inFlight.remove(target.key);
        } else {
            controller.inFlight.remove(target.key);
            controller.onAudioReady(target.key, str);
        }
    }

    @Override
    public void onError(Exception exc) {
        // Both modes release the key in the same way; nothing else is changed, so the record keeps
        // whatever status it has.
        switch (this.mode) {
            case 0:
                this.controller.inFlight.remove(this.target.key);
                return;
            default:
                this.controller.inFlight.remove(this.target.key);
                return;
        }
    }
}
