package events;

import app.network.AccountCallback;
import app.util.UserProfile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An update of the cached profile, by kind: kind 6 stores the benefit quota response in the
 * profile's extra data under "benefit_quota_list", where the membership summary reads it.
 */
public final class ProfileUpdateEvent implements AccountCallback {
    public final int kind;
    public final Object payload;

    public ProfileUpdateEvent(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void apply(UserProfile profile) {
        LinkedHashMap<String, Object> extra = profile.extra instanceof Map ? new LinkedHashMap<>((Map<String, Object>) profile.extra) : new LinkedHashMap<>();
        extra.put("benefit_quota_list", payload);
        profile.extra = extra;
    }
}
