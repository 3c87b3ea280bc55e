package app.holder;

/**
 * Holds the one object that a listener, presenter or task works for: a screen, the home top bar's
 * adapter, a text field or a session manager. An X sign-in's result holds its access token there,
 * with the rest of what the sign-in returned.
 */
public final class ActivityHolder {
    public final Object value;
    public String refreshToken;
    public String userId;
    public String userName;
    public String scope;
    public String tokenType;

    public ActivityHolder(Object value) {
        this.value = value;
    }

    public ActivityHolder(String accessToken, String refreshToken, String userId, String userName, String scope, String tokenType) {
        this.value = accessToken;
        this.refreshToken = refreshToken;
        this.userId = userId;
        this.userName = userName;
        this.scope = scope;
        this.tokenType = tokenType;
    }
}
