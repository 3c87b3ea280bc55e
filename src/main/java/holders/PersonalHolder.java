package holders;

/**
 * Merged holder of the personal page's work: the page, the signed-in user's token when the work
 * began, the step (kind) and a flag.
 */
public final class PersonalHolder {
    public final Object activity;
    public final String token;
    public final int kind;
    public final boolean flag;

    public PersonalHolder(Object activity, String token, int kind, boolean flag) {
        this.activity = activity;
        this.token = token;
        this.kind = kind;
        this.flag = flag;
    }
}
