/*
 * Stand-in (test-side): one account of the stand-in server, kept in memory.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class Account {
    /** What a new account may use for free, in seconds. */
    public static final long FREE_SECONDS = 30 * 60;

    public final String userId;
    public final String nation;
    public String deviceId;
    public String nickname;
    public String phone;
    public String email;
    public String avatar;
    /** The linked Google account's e-mail and X user's name, or null when not linked. */
    public String google;
    public String x;
    public String accessToken;
    public String refreshToken;
    public long usedSeconds;
    public final long createdAt = System.currentTimeMillis();
    /** Membership is bought, never given by the server: only a test sets it. */
    public boolean member;
    /** The devices bound to the account, by MAC. */
    public final Map<String, JSONObject> devices = new LinkedHashMap<>();
    /** Practice scenes the account marked favourite or deleted, and the words it sent to practise. */
    public final Set<Integer> favoriteScenes = new LinkedHashSet<>();
    public final Set<Integer> deletedScenes = new LinkedHashSet<>();
    public final List<String> practiceWords = new ArrayList<>();

    Account(String userId, String nation) {
        this.userId = userId;
        this.nation = nation;
        this.nickname = "User " + userId;
    }

    public long remainingSeconds() {
        return Math.max(0, FREE_SECONDS - usedSeconds);
    }
}
