package model;

import app.priority.PriorityLevel;
import app.wrapper.TaggedHolder;

/**
 * The reference that an upload attempt is made for: the backend that takes it, its extras and
 * its priority.
 */
public final class SceneRef {
    public String backendName;
    public byte[] extras;
    public PriorityLevel priority;

    public SceneRef(String backendName, byte[] extras, PriorityLevel priority) {
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }

    /**
     * A builder for a reference (TaggedHolder's builder kind) at the default priority; the backend
     * name and the extras are set on it.
     */
    public static TaggedHolder newHolder() {
        TaggedHolder builder = new TaggedHolder(1);
        builder.third = PriorityLevel.DEFAULT;
        return builder;
    }
}
