/*
 * Bundles a ServiceHolder, a PersonalHolder built from the given Context and an empty HashMap into
 * one object whose fields are fixed at construction.
 */
package app.di;

import android.content.Context;

import app.service.PersonalHolder;

import java.util.HashMap;

public final class ComponentRegistry {
    public final ServiceHolder deps;
    public final PersonalHolder helper;
    public final HashMap cache;

    public ComponentRegistry(Context context, ServiceHolder deps) {
        PersonalHolder helper = new PersonalHolder(context);
        this.cache = new HashMap();
        this.helper = helper;
        this.deps = deps;
    }
}
