/*
 * Holds the shared access token, its expiry and a refresh token. The setters and isTokenValid
 * access these fields under one lock, so a token and its expiry are seen as a pair. isTokenValid
 * measures expiry against refreshMarginSeconds.
 */
package app.network;

import android.os.Handler;
import android.os.Looper;

import app.records.ResultHandler;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TokenManager {
    public static final TokenManager INSTANCE = new TokenManager();
    
    public final Object lock = new Object();
    public final ExecutorService queue = Executors.newSingleThreadExecutor(new NamedThreadFactory("TokenManager-Queue", 2));
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final String tokenType = "Bearer";
    public final String authHeaderName = "Authorization";
    public final double refreshMarginSeconds = 60.0;
    
    public ResultHandler session;
    public String accessToken;
    public Date expiresAt;
    public String refreshToken;
    public boolean refreshing;

    public final ArrayList<Object> listeners;

    public TokenManager() {
        Executors.newCachedThreadPool(new NamedThreadFactory("TokenManager-Network", 2));
        this.listeners = new ArrayList<>();
    }

    /**
     * A token is valid only when it is non-empty and expires more than 60 s from now. An expiry 59
     * s away already counts as invalid. Token and expiry are read together under the lock.
     */
    public final boolean isTokenValid() {
        String token;
        Date expiry;
        synchronized (lock) {
            token = this.accessToken;
            expiry = this.expiresAt;
        }
        if (token == null || token.isEmpty() || expiry == null) {
            return false;
        }
        // The margin is converted from seconds to milliseconds: 60.0 * 1000 puts the threshold
        // 60000 ms ahead of now.
        Date threshold = new Date(System.currentTimeMillis() + (long)(this.refreshMarginSeconds * 1000));
        return expiry.after(threshold);
    }

    public final void setRefreshToken(String token) {
        synchronized (lock) {
            this.refreshToken = token;
        }
    }

    public final void setToken(String token, Date expiry) {
        synchronized (lock) {
            this.accessToken = token;
            // The expiry is stored as a new Date, so later changes to the caller's object do not
            // move it. A null expiry clears it, which makes isTokenValid return false.
            this.expiresAt = expiry != null ? new Date(expiry.getTime()) : null;
        }
    }
}
