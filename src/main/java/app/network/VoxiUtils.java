package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.LocaleList;
import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.dalvetro.VoxiGo.R;
import com.tencent.bugly.crashreport.CrashReport;

import app.util.UserProfile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The helpers that the app's screens share: toasts, window insets and status bar looks, the
 * permission purpose notice, locale contexts, crash report fields, and facts about the phone such
 * as the country the system is set to and the country the app started with.
 */
public final class VoxiUtils {
    public static final String[] NAME_KEYS = UserSessionManager.DISPLAY_NAME_KEYS;
    public static final String[] TWITTER_KEYS = {"twitter", "x"};

    private VoxiUtils() {
    }

    /**
     * A context whose resources use the given language tag, such as "zh-CN"; a blank tag keeps the
     * base context.
     */
    public static Context wrapWithLocale(Context base, String languageTag) {
        if (languageTag == null || languageTag.trim().isEmpty()) {
            return base;
        }
        Locale locale = Locale.forLanguageTag(languageTag.trim());
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        return base.createConfigurationContext(configuration);
    }

    /**
     * The upper-case region of the system's first locale, or "" when it has none.
     */
    public static String getSystemCountryCode() {
        return getPrimaryLocale(Resources.getSystem().getConfiguration()).getCountry().trim().toUpperCase(Locale.US);
    }

    /**
     * Saves the start-up country with where it came from ("system" or "location"), in the
     * start-up preferences.
     */
    public static void saveStartupCountry(Context context, String countryCode, String source) {
        getStartupConsentPrefs(context).edit()
                .putString("startup_country_code", countryCode.trim().toUpperCase(Locale.US))
                .putString("startup_country_source", source)
                .apply();
    }

    /**
     * How far above the bottom edge toasts show: 96dp.
     */
    public static int getToastOffsetPx(Context context) {
        return Math.round(96 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shows the view as a toast centred offsetPx above the bottom edge; duration 0 is short, 1 long.
     */
    public static void showToastView(Context context, View view, int offsetPx, int duration) {
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, offsetPx);
        toast.show();
    }

    /**
     * Shows the text in the app's toast bubble, briefly.
     */
    public static void showToastAtOffset(Context context, CharSequence text, int offsetPx) {
        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.view_toast_text, null, false);
        view.setText(text);
        showToastView(context, view, offsetPx, Toast.LENGTH_SHORT);
    }

    /**
     * Shows a string resource in the app's toast bubble; duration 0 is short, 1 long.
     */
    public static void showResourceToast(Context context, int resId, int offsetPx, int duration) {
        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.view_toast_text, null, false);
        view.setText(resId);
        showToastView(context, view, offsetPx, duration);
    }

    /**
     * Dark status bar icons when light is true, for screens with a light top.
     */
    public static void setLightStatusBars(Window window, boolean light) {
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(light);
    }

    /**
     * Adds the system bar insets of the chosen sides to the view's own padding, now and whenever
     * the insets change.
     */
    public static void applyPaddingFlags(View view, boolean left, boolean top, boolean right, boolean bottom) {
        ViewCompat.setOnApplyWindowInsetsListener(view, new InsetPaddingListener(view.getPaddingLeft(), left,
                view.getPaddingTop(), top, view.getPaddingRight(), right, view.getPaddingBottom(), bottom));
        requestInsets(view);
    }

    /**
     * Adds the system bar insets of the chosen sides, and always the bottom one, to the view's own
     * margins.
     */
    public static void applyMarginFlags(View view, boolean left, boolean top, boolean right) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        ViewGroup.MarginLayoutParams margins = params instanceof ViewGroup.MarginLayoutParams
                ? (ViewGroup.MarginLayoutParams) params : new ViewGroup.MarginLayoutParams(0, 0);
        ViewCompat.setOnApplyWindowInsetsListener(view, new InsetMarginListener(margins.leftMargin, left,
                margins.topMargin, top, margins.rightMargin, right, margins.bottomMargin));
        requestInsets(view);
    }

    private static void requestInsets(View view) {
        if (view.isAttachedToWindow()) {
            ViewCompat.requestApplyInsets(view);
        } else {
            view.addOnAttachStateChangeListener(new ViewAttachListener(0));
        }
    }

    /**
     * Shows, over the top of the activity, why a permission is asked for: an icon, a title and a
     * detail line. It stays until removePermissionOverlay; a second call replaces it.
     */
    public static void showPermissionPurposeOverlay(Context context, int iconRes, int titleRes, int detailRes) {
        if (!(context instanceof Activity)) {
            return;
        }
        removePermissionOverlay(context);
        ViewGroup decor = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        View overlay = LayoutInflater.from(context).inflate(R.layout.view_permission_purpose, decor, false);
        ((ImageView) overlay.findViewById(R.id.permission_purpose_icon)).setImageResource(iconRes);
        ((TextView) overlay.findViewById(R.id.permission_purpose_title)).setText(titleRes);
        ((TextView) overlay.findViewById(R.id.permission_purpose_detail)).setText(detailRes);
        overlay.setTag(R.id.permission_purpose_overlay, Boolean.TRUE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        decor.addView(overlay, params);
    }

    public static void removePermissionOverlay(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        ViewGroup decor = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i).getTag(R.id.permission_purpose_overlay) != null) {
                decor.removeViewAt(i);
            }
        }
    }

    /**
     * Null becomes "", anything else is trimmed.
     */
    public static String safeTrim(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * Joins the non-blank parts with a space: ("Xiaomi", "Mi 9") gives "Xiaomi Mi 9".
     */
    public static String joinNonEmpty(String first, String second) {
        String a = safeTrim(first);
        String b = safeTrim(second);
        return a.isEmpty() ? b : b.isEmpty() ? a : a + " " + b;
    }

    /**
     * The map's value for key as trimmed text, or "" when it is missing.
     */
    public static String mapString(String key, Map map) {
        Object value = map == null ? null : map.get(key);
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Appends one "key=value" line to a report.
     */
    public static void appendField(String key, String value, StringBuilder report) {
        report.append(key).append('=').append(safeTrim(value)).append('\n');
    }

    /**
     * Attaches one key and value to the crash reports that Bugly sends from now on.
     */
    public static void putCrashData(Context context, String key, String value) {
        CrashReport.putUserData(context, key, safeTrim(value));
    }

    /**
     * The start-up preferences: the privacy and device-id consents and the start-up country.
     */
    public static SharedPreferences getStartupConsentPrefs(Context context) {
        return context.getSharedPreferences("voxigo_startup_consent", 0);
    }

    /**
     * Whether the app runs for mainland China: the saved start-up country, else the system's, is
     * "CN".
     */
    public static boolean isChinaRegion(Context context) {
        String saved = getStartupConsentPrefs(context).getString("startup_country_code", "");
        return "CN".equals(saved.isEmpty() ? getSystemCountryCode() : saved);
    }

    /**
     * The configuration's first locale, else the default one.
     */
    public static Locale getPrimaryLocale(Configuration configuration) {
        return configuration.getLocales().isEmpty() ? Locale.getDefault() : configuration.getLocales().get(0);
    }

    /**
     * This app's package info, or null when the system does not know the package.
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * How long ago timeMillis was: the short string under a minute (or for a time ahead of now),
     * then whole minutes, hours or days through the three plurals.
     */
    public static String formatRelativeTime(Context context, long timeMillis, int justNowRes, int minutesRes,
            int hoursRes, int daysRes) {
        long minutes = (System.currentTimeMillis() - timeMillis) / 60000L;
        if (minutes < 1) {
            return context.getString(justNowRes);
        }
        Resources resources = context.getResources();
        if (minutes < 60) {
            return resources.getQuantityString(minutesRes, (int) minutes, (int) minutes);
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return resources.getQuantityString(hoursRes, (int) hours, (int) hours);
        }
        int days = (int) Math.min(hours / 24, Integer.MAX_VALUE);
        return resources.getQuantityString(daysRes, days, days);
    }

    /**
     * The upper-case country of the newest location any enabled provider remembers, or "" when
     * there is none, the lookup fails or location access is refused.
     */
    public static String getLastKnownCountryCode(Context context) {
        try {
            LocationManager manager = context.getSystemService(LocationManager.class);
            if (manager == null || !Geocoder.isPresent()) {
                return "";
            }
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            if (newest == null) {
                return "";
            }
            List<Address> addresses = new Geocoder(context, Locale.US).getFromLocation(newest.getLatitude(), newest.getLongitude(), 1);
            String code = addresses == null || addresses.isEmpty() ? null : addresses.get(0).getCountryCode();
            return code == null ? "" : code.trim().toUpperCase(Locale.US);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The signed-in user's stored map: the profile's extra, holding "user_info", "extra_info",
     * "account_bindings", "benefit_info", "benefit_quota_list" and the rest; null when signed out.
     */
    public static LinkedHashMap getCachedUserMap() {
        AccountManager manager = AccountManager.instance;
        manager.loadAccount();
        UserProfile profile = manager.profile;
        return profile != null && profile.extra instanceof LinkedHashMap ? (LinkedHashMap) profile.extra : null;
    }

    public static String getAvatarUrl() {
        AccountManager manager = AccountManager.instance;
        manager.loadAccount();
        UserProfile profile = manager.profile;
        return profile != null && profile.avatarURL instanceof String ? (String) profile.avatarURL : null;
    }

    public static Object getUserInfo(Object userMap) {
        return UserSessionManager.findNestedObject(userMap, UserSessionManager.USER_INFO_KEYS);
    }

    public static Object getAccountBindings(Object userMap) {
        return UserSessionManager.findNestedObject(userMap, UserSessionManager.ACCOUNT_BINDINGS_KEYS);
    }

    public static Object getExtraInfoMap() {
        return UserSessionManager.findNestedObject(getCachedUserMap(), UserSessionManager.EXTRA_INFO_KEYS);
    }

    /** The first non-blank value under one of keys, searched in depth; null when there is none. */
    public static String findFirstValue(Object data, String[] keys) {
        String value = UserSessionManager.findStringByKeys(data, keys);
        return value.isEmpty() ? null : value;
    }

    /** Like findFirstValue, but "" when there is none. */
    public static String findUrl(Object data, String[] keys) {
        return UserSessionManager.findStringByKeys(data, keys);
    }

    /** The value under key when map is a Map, else null. */
    public static Object getNestedValue(Object map, String key) {
        return map instanceof Map ? ((Map) map).get(key) : null;
    }

    /** The trimmed text of value, or null for null, JSON null and blank text. */
    public static String toTrimmedStringOrNull(Object value) {
        String text = UserSessionManager.stringValue(value);
        return text.isEmpty() ? null : text;
    }

    /** A number, or text that reads as one, as a long; null otherwise. */
    public static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value instanceof String ? (long) Double.parseDouble(((String) value).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Whether the stored quota has run out: the quota list's total_remaining_seconds, or else the
     * benefit info's remaining_duration, is 0 or less and the quota is not infinite. An unknown
     * quota does not block.
     */
    public static boolean isQuotaExhausted() {
        LinkedHashMap userMap = getCachedUserMap();
        Object quota = getNestedValue(userMap, "benefit_quota_list");
        if (Boolean.TRUE.equals(getNestedValue(quota, "is_infinite"))) {
            return false;
        }
        Long remaining = toLong(getNestedValue(quota, "total_remaining_seconds"));
        if (remaining == null) {
            Object info = getNestedValue(userMap, "benefit_info");
            remaining = toLong(getNestedValue(info == null ? getNestedValue(getNestedValue(userMap, "userinfo"), "benefit_info") : info,
                    "remaining_duration"));
        }
        return remaining != null && remaining <= 0;
    }

    /** Outputs that playback may be routed to: the speaker, wired, USB, Bluetooth media and LE audio, hearing aids. */
    public static boolean isSupportedOutputType(int type) {
        return outputPriority(type) > 0;
    }

    /** Wired and USB first, then Bluetooth media, LE audio and hearing aids, then the speaker; 0 for any other output. */
    public static int outputPriority(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return 3;
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
            case AudioDeviceInfo.TYPE_HEARING_AID:
                return 2;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return 1;
            default:
                return 0;
        }
    }

    /** The active network's transports and state, for crash reports: "transports=wifi validated=true". */
    public static String describeNetwork(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network network = manager == null ? null : manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return "none";
        }
        return "transports=" + describeTransports(capabilities)
                + " validated=" + capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /** The transports a network runs over, such as "wifi,vpn", or "none". */
    public static String describeTransports(NetworkCapabilities capabilities) {
        ArrayList<String> names = new ArrayList<>();
        int[] transports = {NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR,
                NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_BLUETOOTH, NetworkCapabilities.TRANSPORT_VPN};
        String[] labels = {"wifi", "cellular", "ethernet", "bluetooth", "vpn"};
        for (int i = 0; i < transports.length; i++) {
            if (capabilities.hasTransport(transports[i])) {
                names.add(labels[i]);
            }
        }
        return names.isEmpty() ? "none" : String.join(",", names);
    }

    /**
     * Decodes the first audio track of uri to 16-bit PCM: the sink hears the output format, then
     * each decoded chunk in order. It stops quietly once cancel says so; a file without audio or a
     * decoder failure throws IOException.
     */
    public static void decodeAudioToPcm(Context context, Uri uri, OpusSink sink, CancellationCheck cancel) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(context, uri, null);
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    format = extractor.getTrackFormat(i);
                    extractor.selectTrack(i);
                }
            }
            if (format == null) {
                throw new IOException("No audio track in " + uri);
            }
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (!cancel.isCancelled()) {
                if (!inputDone) {
                    int input = codec.dequeueInputBuffer(10000L);
                    if (input >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(input), 0);
                        inputDone = size < 0;
                        codec.queueInputBuffer(input, 0, Math.max(size, 0), inputDone ? 0L : extractor.getSampleTime(),
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        extractor.advance();
                    }
                }
                int output = codec.dequeueOutputBuffer(info, 10000L);
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = codec.getOutputFormat();
                    sink.onConfig(outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                } else if (output >= 0) {
                    if (info.size > 0) {
                        ByteBuffer buffer = codec.getOutputBuffer(output);
                        byte[] pcm = new byte[info.size];
                        buffer.position(info.offset);
                        buffer.get(pcm);
                        sink.onData(pcm);
                    }
                    codec.releaseOutputBuffer(output, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new IOException("Audio decoding failed: " + uri, e);
        } finally {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (RuntimeException ignored) {
                }
                codec.release();
            }
            extractor.release();
        }
    }
}
