/*
 * Plain mutable fields for a temporary upload credential, its validity times and the candidate
 * object paths.
 */
package app.network;

import java.util.List;

public final class UploadCredential {
    public String bucket;
    public String region;
    public String secretId;
    public String secretKey;
    public String token;
    public long startTime;
    public long expiredTime;
    public List paths;
}
