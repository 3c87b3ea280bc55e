package app.service;

import android.content.Context;

/**
 * The registry's helper: holds the context that the registry was built with.
 */
public final class PersonalHolder {
    public final Context context;

    public PersonalHolder(Context context) {
        this.context = context;
    }
}
