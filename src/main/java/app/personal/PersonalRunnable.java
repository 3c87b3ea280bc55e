package app.personal;

import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;

/**
 * Runs after the personal page's profile changed on the server; kind 7, a new nickname: the page
 * shows the saved profile again while it is alive.
 */
public final class PersonalRunnable implements Runnable {
    public final PersonalActivity activity;
    public final int kind;

    public PersonalRunnable(PersonalActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.isAlive()) {
            activity.refreshProfile();
        }
    }
}
