/*
 * Collects static helpers that read loosely typed server and account data, and one adapter object
 * that stands in for several callback and listener interfaces. The helpers accept either parsed
 * JSON or raw text. getJsonFieldFromString parses the text, and getMapOrJsonValue reads from a
 * JSONObject or Map. The coercers (toInt, toBoolean, toNonNullString, isMeaningful) turn the raw
 * values into plain ints, booleans and strings. isSuccessCode, getIntField and the two
 * error-message builders chain these helpers over a response body. Each adapter instance holds a
 * fixed kind and a mutable target, and every instance method casts target to the one type it
 * serves. target must therefore be set, by a constructor or by the caller, before any of those
 * methods runs.
 */
package app.compat;

import viewcompat.ContentInfoPayload;

import recycler.LayoutHelper;

import construct.IndexCallback;
import auth.login.ResultListener;

import app.network.AccountManager;
import app.network.LanguageManager;
import app.network.VoxiUtils;
import app.payment.ImageLoadTask;
import app.util.UserProfile;
import auth.AuthRepository;
import accountverification.AccountVerificationResultCallback;

import app.inject.ContextHolder;

import scheduling.JobInfoScheduler;
import text.TextFormatter;
import settings.SettingsItem;

import android.content.ClipData;
import android.content.Context;
import android.util.Log;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.settings.accountverification.AccountVerificationActivity;
import com.dalvetro.VoxiGo.controllers.settings.nativelanguage.NativeLanguagePickerActivity;
import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;
import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;
import com.dalvetro.VoxiGo.home.view.HomeTopBarView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import javax.inject.Provider;

import okhttp3.ConnectionPool;

/**
 * One adapter type for many callback interfaces. The constructor's kind picks what target
 * holds, and each method casts target to the type it needs, so calling a method meant for
 * another kind throws ClassCastException.
 */
public final class ObjectAdapter implements IndexCallback, OnApplyWindowInsetsListener, ContentInfoPayload,
        LayoutHelper, Observer, ResultListener, MenuBuilder.Callback, Provider {
    /**
     * Fixed at construction. Only toString reads it, matching 6, which the ContentInfo constructor
     * sets; no other method checks it before casting target.
     */
    public final int kind;
    /**
     * Public and reassignable. It stays null after the single-int constructor until a convenience
     * constructor or the caller fills it.
     */
    public Object target;

    /**
     * Leaves target null; the typed constructors below call this first and then assign target.
     */
    public ObjectAdapter(int kind) {
        this.kind = kind;
    }

    /**
     * The first argument becomes kind unchanged, and the callback is stored as target without any
     * check.
     */
    public ObjectAdapter(int elementCount, Object callback) {
        this.kind = elementCount;
        this.target = callback;
    }

    /**
     * JSONObject.opt returns null for a missing key and JSONObject.NULL for an explicit JSON null;
     * both come back as null here, so callers test one absence. A Map gives get(key); any other
     * source, including a String or null, gives null without parsing.
     */
    public static Object getMapOrJsonValue(Object source, String key) {
        if (source instanceof JSONObject) {
            Object nestedValue = ((JSONObject) source).opt(key);
            if (nestedValue != JSONObject.NULL) {
                return nestedValue;
            }
            return null;
        }
        if (source instanceof Map) {
            return ((Map<?, ?>) source).get(key);
        }
        return null;
    }

    /**
     * Takes either an already parsed JSONObject or Map, or raw text. Text is trimmed, and empty
     * text stays an empty string, which yields null. Otherwise only the first JSON value is
     * parsed, and only a JSONObject or Map result can give a field.
     */
    public static Object getJsonFieldFromString(Object source, String key) {
        Object normalizedString = source instanceof String ? ((String) source).trim() : source;
        if (normalizedString instanceof String) {
            String jsonText = (String) normalizedString;
            if (jsonText.isEmpty()) {
                normalizedString = "";
            } else {
                try {
                    // The retry below runs only if this parse throws; a text that parses into a
                    // non-object value without error is not retried and ends as null.
                    normalizedString = new JSONTokener(jsonText).nextValue();
                } catch (Exception exception) {
                    // Retry from the first '{' when the text has a non-JSON prefix.
                    int objectStart = jsonText.indexOf(123);
                    if (objectStart >= 0 && objectStart < jsonText.length()) {
                        String objectText = jsonText.substring(objectStart);
                        try {
                            normalizedString = new JSONTokener(objectText).nextValue();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
        if (normalizedString instanceof JSONObject) {
            return ((JSONObject) normalizedString).opt(key);
        }
        if (normalizedString instanceof Map) {
            return ((Map<?, ?>) normalizedString).get(key);
        }
        return null;
    }

    /**
     * Wraps a new CollectionItemInfo as a kind 7 adapter with heading fixed to false. selected
     * comes first here but is passed last to obtain.
     */
    public static ObjectAdapter obtainCollectionItem(boolean selected, int rowIndex, int rowSpan, int columnIndex, int columnSpan) {
        return new ObjectAdapter(7, AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, false, selected));
    }

    /**
     * Searches the cached user info for the first of NAME_KEYS, then the extra-info map. A hit is
     * returned only if isMeaningful accepts it, so "0", "false" or "null" fall through. The
     * fallback is the AccountManager profile's displayName.
     */
    public static String getAccessToken() {
        String accessToken = VoxiUtils.findFirstValue(
                VoxiUtils.getUserInfo(VoxiUtils.getCachedUserMap()),
                VoxiUtils.NAME_KEYS);
        if (accessToken == null) {
            accessToken = VoxiUtils.findFirstValue(
                    VoxiUtils.getExtraInfoMap(),
                    VoxiUtils.NAME_KEYS);
        }
        if (isMeaningful(accessToken)) {
            return accessToken;
        }
        // AccountManager.instance is shared, so loading here fills the profile for every other
        // reader too.
        AccountManager accountManager = AccountManager.instance;
        UserProfile currentUser = accountManager.profile;
        if (currentUser == null) {
            // Loads at most once per call; if the profile is still null afterwards, the method
            // returns null.
            accountManager.loadAccount();
            currentUser = accountManager.profile;
        }
        return currentUser != null ? (String) currentUser.displayName : null;
    }

    /**
     * Examples: "  ana " gives "ana"; "   ", "null", "false" and "0" give defaultValue.
     */
    public static String nonBlankOrDefault(String value, String defaultValue) {
        return isMeaningful(value) && value != null ? value.trim() : defaultValue;
    }

    /**
     * Looks first inside a "data" object, then at the top level. For example, {"data":{"n":"7"}}
     * gives 7 and {"n":-3} gives 0. Returns -1 only when the key is absent in both, while an
     * unparsable value such as "abc" gives 0. A source that is a String is not parsed here.
     */
    public static int getIntField(Object source, String key) {
        Object data = getMapOrJsonValue(source, "data");
        Object value = getMapOrJsonValue(data != null ? data : source, key);
        if (value == null) {
            value = getMapOrJsonValue(source, key);
        }
        if (value == null) {
            return -1;
        }
        return Math.max(0, toInt(value));
    }

    /**
     * Accepts only a JSONArray or List; anything else, or an empty one, gives the immutable
     * Collections.emptyList. Elements are stringified and trimmed, and nulls and blanks are
     * dropped. For example, [" a ", null, "", 3] gives ["a", "3"] as a new ArrayList.
     */
    public static List<String> toStringList(Object rawValue) {
        int count = 0;
        if (rawValue instanceof JSONArray) {
            count = ((JSONArray) rawValue).length();
        } else if (rawValue instanceof List) {
            count = ((List<?>) rawValue).size();
        }
        if (count <= 0) {
            return Collections.emptyList();
        }
        ArrayList<String> normalizedValues = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            String normalizedValue = toNonNullString(getElementAt(index, rawValue));
            if (!normalizedValue.isEmpty()) {
                normalizedValues.add(normalizedValue);
            }
        }
        return normalizedValues;
    }

    /**
     * Unlike toNonNullString, literal "null" text in any case is also dropped. JSONObject.NULL
     * prints as "null", so it becomes "" as well.
     */
    public static String toTrimmedString(Object value) {
        if (value == null) {
            return "";
        }
        String textValue = String.valueOf(value).trim();
        if ("null".equalsIgnoreCase(textValue)) {
            return "";
        }
        return textValue;
    }

    /**
     * Keeps literal "null" text that is not JSONObject.NULL, so "null" stays "null" here but
     * becomes "" in toTrimmedString.
     */
    public static String toNonNullString(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        return String.valueOf(value).trim();
    }

    /**
     * The index comes first. JSONArray.opt returns null out of range, and List indexes are
     * bounds-checked, so no lookup throws for a bad index.
     */
    public static Object getElementAt(int index, Object rawValue) {
        if (rawValue instanceof JSONArray) {
            Object value = ((JSONArray) rawValue).opt(index);
            if (value != JSONObject.NULL) {
                return value;
            }
            return null;
        }
        if (rawValue instanceof List) {
            List<?> values = (List<?>) rawValue;
            if (index >= 0 && index < values.size()) {
                return values.get(index);
            }
        }
        return null;
    }

    /**
     * A Number counts by its intValue, so 0.5 truncates to 0 and is false. Text counts only if,
     * trimmed and lowercased, it is "1", "true" or "yes"; null and anything else are false.
     */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String normalizedValue = toNonNullString(value).toLowerCase(Locale.US);
        return "1".equals(normalizedValue) || "true".equals(normalizedValue) || "yes".equals(normalizedValue);
    }

    /**
     * Rejects null, blank, "null" and "false" in any case, and exactly "0". "00" or " 0 " after
     * trimming behave differently: "00" passes, " 0 " does not.
     */
    public static boolean isMeaningful(String value) {
        if (value == null) {
            return false;
        }
        String textValue = value.trim();
        return !textValue.isEmpty()
                && !"null".equalsIgnoreCase(textValue)
                && !"false".equalsIgnoreCase(textValue)
                && !"0".equals(textValue);
    }

    /**
     * A Number is truncated by intValue, so 3.9 gives 3. Text is trimmed and parsed as a decimal
     * int, so "3.5", "abc" or an out-of-range value give 0. A result of 0 can therefore mean
     * either zero or a failure.
     */
    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String textValue = toNonNullString(value);
        if (textValue.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(textValue);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    // A missing or unparsable code counts as success.
    public static boolean isSuccessCode(Object rawJson) {
        // Examples: {"code":200} and {"code":" 1 "} succeed; {"code":0} and {"code":500} fail; {}
        // and unparsable text succeed.
        Object codeNode = getJsonFieldFromString(rawJson, "code");
        Integer codeValue = null;
        // intValue truncates, so a code of 200.7 counts as 200 and succeeds.
        if (codeNode instanceof Number) {
            codeValue = ((Number) codeNode).intValue();
        } else if (codeNode instanceof String) {
            try {
                codeValue = Integer.parseInt(((String) codeNode).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return codeValue == null || codeValue == 1 || codeValue == 200;
    }

    public static String normalizeLanguageTag(String value) {
        // For example, " zh_CN " becomes "zh-cn" and null becomes "". No other validation is done.
        return value == null ? "" : value.trim().replace('_', '-').toLowerCase(Locale.US);
    }

    /**
     * Blank or null input, including JSONObject.NULL, becomes null, but literal "null" text is
     * kept.
     */
    public static String toNullableString(Object value) {
        String normalizedValue = toNonNullString(value);
        return normalizedValue.isEmpty() ? null : normalizedValue;
    }

    /**
     * target must be a ProductPurchaseActivity. The event is logged on the calling thread, and the
     * UI work is posted with ImageLoadTask tagged 0, carrying the message and the missingConfig
     * flag (logged under "cancelled").
     */
    public void onWeChatPayFailed(String errorMessage, boolean missingConfig) {
        String payload = "WeChat Pay callback failed: cancelled=" + missingConfig
                + ", message=" + errorMessage;
        ProductPurchaseActivity activity = (ProductPurchaseActivity) this.target;
        ProductPurchaseActivity.logEvent("WECHAT_CALLBACK_FAILED", payload);
        activity.runOnUiThread(new ImageLoadTask(this, errorMessage, missingConfig, 0));
    }

    /**
     * Prefers "message" and then "msg", each trimmed and with "null" text dropped. Only when both
     * are empty does it fall back to the generic failure string of the PersonalActivity target.
     */
    public String getErrorMessage(Object rawJson) {
        String message = toTrimmedString(getJsonFieldFromString(rawJson, "message"));
        if (message.isEmpty()) {
            message = toTrimmedString(getJsonFieldFromString(rawJson, "msg"));
        }
        if (!message.isEmpty()) {
            return message;
        }
        return ((PersonalActivity) this.target).getString(R.string.common_request_failed);
    }

    /**
     * Uses the same lookup, but wraps the found reason in a format string. For example,
     * {"msg":"timeout"} gives the with-reason text filled with "timeout", and no reason gives the
     * unknown-reason text.
     */
    public String buildErrorMessage(Object rawJson) {
        String message = toTrimmedString(getJsonFieldFromString(rawJson, "message"));
        if (message.isEmpty()) {
            message = toTrimmedString(getJsonFieldFromString(rawJson, "msg"));
        }
        if (!message.isEmpty()) {
            return ((PersonalActivity) this.target).getString(R.string.common_request_failed_with_reason, message);
        }
        return ((PersonalActivity) this.target).getString(R.string.common_request_failed_unknown_reason);
    }

    @Override
    public void onError(String token) {
        AccountVerificationActivity activity = (AccountVerificationActivity) this.target;
        AuthRepository loginClient = activity.inputValidator;
        if (loginClient == null) {
            activity.isLoginLocked = false;
            if (activity.isActivityActive()) {
                activity.refreshButtonStates();
            }
            return;
        }
        loginClient.loginWithIdToken(
                token,
                new AccountVerificationResultCallback(this, 0),
                new AccountVerificationResultCallback(this, 1));
    }

    @Override
    public void onComplete(String message, boolean isLoginFailure) {
        AccountVerificationActivity activity = (AccountVerificationActivity) this.target;
        activity.isLoginLocked = false;
        if (!activity.isActivityActive()) {
            return;
        }
        activity.refreshButtonStates();
        if (isLoginFailure) {
            return;
        }
        VoxiUtils.showToastAtOffset(activity, message, VoxiUtils.getToastOffsetPx(activity));
    }

    @Override
    public void onMenuModeChange(MenuBuilder menuBuilder) {
        // ActionMenuView keeps its owner's MenuBuilder.Callback package-private, so no public call
        // hands the change on.
    }

    @Override
    public ClipData getClipData() {
        return ((ContentInfo) this.target).getClip();
    }

    @Override
    public int getContentFlags() {
        return ((ContentInfo) this.target).getFlags();
    }

    @Override
    public ContentInfo getContentInfo() {
        return (ContentInfo) this.target;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.target;
        if (!Objects.equals(coordinatorLayout.getLastWindowInsets(), insets)) {
            boolean drawStatusBarBackground = insets.getSystemWindowInsetTop() > 0;
            coordinatorLayout.setWillNotDraw(!drawStatusBarBackground && coordinatorLayout.getBackground() == null);
            if (!insets.isConsumed()) {
                int childCount = coordinatorLayout.getChildCount();
                // Children are visited in index order, and each behavior receives the insets
                // returned by the previous one. Children not yet laid out are skipped, and the
                // loop stops at the first behavior that consumes them.
                for (int index = 0; index < childCount; index++) {
                    View child = coordinatorLayout.getChildAt(index);
                    if (ViewCompat.isLaidOut(child)) {
                        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).getBehavior();
                        if (behavior != null) {
                            insets = behavior.onApplyWindowInsets(coordinatorLayout, child, insets);
                            if (insets.isConsumed()) {
                                break;
                            }
                        }
                    }
                }
            }
            // Requested whenever the insets changed, even if no behavior ran.
            coordinatorLayout.requestLayout();
        }
        // The insets are returned as the behaviors left them.
        return insets;
    }

    @Override
    public Object get() {
        return new JobInfoScheduler(JobInfoScheduler.JOB_ID, (Context) ((ContextHolder) this.target).instance, "com.google.android.datatransport.events");
    }

    @Override
    public int getContentSource() {
        return ((ContentInfo) this.target).getSource();
    }

    @Override
    public void onChanged(Object dialogState) {
        if (((LifecycleOwner) dialogState) != null) {
            DialogFragment fragment = (DialogFragment) this.target;
            if (fragment.getShowsDialog()) {
                View contentView = fragment.requireView();
                // A view that already has a parent would be attached twice, so this case throws
                // instead.
                if (contentView.getParent() != null) {
                    throw new IllegalStateException("DialogFragment can not be attached to a container view");
                }
                if (fragment.getDialog() != null) {
                    if (Log.isLoggable("FragmentManager", 3)) {
                        Objects.toString(fragment.getDialog());
                    }
                    fragment.getDialog().setContentView(contentView);
                }
            }
        }
    }

    @Override
    public View findViewByIndex(int index) {
        return ((RecyclerView.LayoutManager) this.target).getChildAt(index);
    }

    @Override
    public int getFreeSpace() {
        // Gives the bottom edge of the padded area. For example, a height of 1000 with 40 bottom
        // padding gives 960.
        RecyclerView.LayoutManager manager = (RecyclerView.LayoutManager) this.target;
        return manager.getHeight() - manager.getPaddingBottom();
    }

    @Override
    public int getItemCount() {
        // Counts attached child views only, not the adapter's items.
        return ((RecyclerView.LayoutManager) this.target).getChildCount();
    }

    /**
     * target must be a PersonalActivity. Builds the account screen model from the cached user map:
     * a display name, an avatar URL, and a row for each binding. Empty bindings show the "none"
     * text. The phone row is added only in the China region; the email, Google, Twitter and Apple
     * rows are always added, with ids 2 to 5.
     */
    public UserProfile buildAccountSettings() {
        String phoneDisplay;
        String emailDisplay;
        Object bindings;
        String twitterValue;
        String[] twitterKeys;
        Context context = (PersonalActivity) this.target;
        String noneText = context.getString(R.string.personal_account_binding_none);
        String displayName = nonBlankOrDefault(
                getAccessToken(),
                noneText);
        String avatarUrl = VoxiUtils.getAvatarUrl();
        // An avatar value that isMeaningful rejects becomes null rather than an empty string.
        if (!isMeaningful(avatarUrl) || avatarUrl == null) {
            avatarUrl = null;
        } else {
            avatarUrl = avatarUrl.trim();
        }
        boolean isChinaRegion = VoxiUtils.isChinaRegion(context);
        ArrayList<SettingsItem> items = new ArrayList<>();
        if (isChinaRegion) {
            String phoneTitle = context.getString(R.string.personal_account_binding_phone);
            String phone = VoxiUtils.toTrimmedStringOrNull(VoxiUtils.getNestedValue(
                    VoxiUtils.getAccountBindings(VoxiUtils.getCachedUserMap()),
                    "phone"));
            if (!isMeaningful(phone)) {
                phoneDisplay = noneText;
            } else if (phone == null) {
                phoneDisplay = "";
            } else {
                phoneDisplay = phone.trim();
                // Keep the prefix and the last four digits, mask the rest.
                if (phoneDisplay.length() > 7) {
                    // Trace: "13812345678" gets prefix 3 and mask 4, giving "138****5678".
                    // "+8613812345678" gets prefix 4 and mask 6, giving "+861******5678".
                    // "+1234567" gets a mask of 0 and is shown unchanged, and seven characters or
                    // fewer are never masked.
                    int prefixLength = phoneDisplay.startsWith("+") ? Math.min(4, phoneDisplay.length() - 4) : 3;
                    int maskLength = phoneDisplay.length() - prefixLength - 4;
                    if (maskLength > 0) {
                        StringBuilder mask = new StringBuilder(Math.max(0, maskLength));
                        for (int index = 0; index < maskLength; index++) {
                            mask.append('*');
                        }
                        phoneDisplay = phoneDisplay.substring(0, prefixLength) + mask + phoneDisplay.substring(phoneDisplay.length() - 4);
                    }
                }
            }
            // The masked text is the display value, while the unmasked trimmed phone is passed
            // separately as the row's raw value.
            items.add(new SettingsItem(
                    R.drawable.icon_person_phone,
                    1,
                    phoneTitle,
                    phoneDisplay,
                    VoxiUtils.toTrimmedStringOrNull(VoxiUtils.getNestedValue(
                            VoxiUtils.getAccountBindings(VoxiUtils.getCachedUserMap()),
                            "phone")),
                    true));
        }
        String emailTitle = context.getString(R.string.personal_account_binding_email);
        String email = VoxiUtils.toTrimmedStringOrNull(VoxiUtils.getNestedValue(
                VoxiUtils.getAccountBindings(VoxiUtils.getCachedUserMap()),
                "email"));
        // Email is shown trimmed and unmasked, and the raw email is read again for the row's raw
        // value.
        emailDisplay = nonBlankOrDefault(email, noneText);
        String emailRaw = VoxiUtils.toTrimmedStringOrNull(VoxiUtils.getNestedValue(
                VoxiUtils.getAccountBindings(VoxiUtils.getCachedUserMap()),
                "email"));
        items.add(new SettingsItem(
                R.drawable.icon_person_email,
                2,
                emailTitle,
                emailDisplay,
                emailRaw,
                true));
        String googleTitle = context.getString(R.string.personal_account_binding_google);
        Object googleBindingMap = VoxiUtils.getCachedUserMap();
        String googleValueFinal = nonBlankOrDefault(
                VoxiUtils.toTrimmedStringOrNull(VoxiUtils.getNestedValue(
                        VoxiUtils.getAccountBindings(googleBindingMap),
                        "google")),
                noneText);
        // Google and Twitter rows carry no raw value, only display text.
        items.add(new SettingsItem(
                R.drawable.icon_person_google,
                3,
                googleTitle,
                googleValueFinal,
                null,
                true));
        String twitterTitle = context.getString(R.string.personal_account_binding_twitter);
        bindings = VoxiUtils.getCachedUserMap();
        twitterKeys = VoxiUtils.TWITTER_KEYS;
        // Bindings are tried first, then the extra-info map, with the same key list.
        twitterValue = VoxiUtils.findFirstValue(VoxiUtils.getAccountBindings(bindings), twitterKeys);
        if (twitterValue == null) {
            twitterValue = VoxiUtils.findFirstValue(VoxiUtils.getExtraInfoMap(), twitterKeys);
        }
        twitterValue = nonBlankOrDefault(twitterValue, noneText);
        items.add(new SettingsItem(
                R.drawable.icon_person_twitter,
                4,
                twitterTitle,
                twitterValue,
                null,
                true));
        String appleTitle = context.getString(R.string.personal_account_binding_apple);
        String appleValue = VoxiUtils.toTrimmedStringOrNull(VoxiUtils.getNestedValue(
                VoxiUtils.getAccountBindings(VoxiUtils.getCachedUserMap()),
                "apple"));
        // The Apple value itself is never shown; any meaningful value becomes the "connected"
        // text. This row alone is built with false as its last flag.
        if (isMeaningful(appleValue)) {
            appleValue = context.getString(R.string.personal_account_binding_connected);
        } else {
            appleValue = noneText;
        }
        items.add(new SettingsItem(
                R.drawable.icon_person_apple,
                5,
                appleTitle,
                appleValue,
                null,
                false));
        String title = context.getString(R.string.personal_edit_account_title);
        String phoneChangeNotice = context.getString(R.string.personal_phone_change_notice);
        String str = phoneChangeNotice;
        // items is local to this method, so after wrapping nothing can change the list handed to
        // UserProfile.
        List<SettingsItem> immutableItems = Collections.unmodifiableList(items);
        String str2 = context.getString(R.string.personal_logout);
        String str3 = context.getString(R.string.personal_delete_account);
        // The argument order is title, display name, avatar, phone notice, rows, logout text and
        // delete-account text.
        return new UserProfile(title, displayName, avatarUrl, str, immutableItems, str2, str3);
    }

    /**
     * Closes only connections that carry no call; busy ones stay in the pool. Removal and the
     * closed flag happen under the connection's lock. The socket is closed after that lock is
     * released.
     */
    public void closeConnections() {
        ((ConnectionPool) this.target).evictAll();
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder activity, MenuItem menuItem) {
        // ActionMenuView keeps its item listener package-private, and the Toolbar that owns it
        // dispatches its menu providers itself, so nothing here handles the item.
        return false;
    }

    public int getAvailableWidth() {
        SideSheetBehavior behavior = (SideSheetBehavior) this.target;
        // Parent width less child width and inner margin, clamped so it is never negative.
        return behavior.getExpandedOffset();
    }

    @Override
    public int getDecoratedBottom(View view) {
        // Adds the decoration and bottom margin below the view. For example, a bottom of 300 with
        // a decoration of 8 and a margin of 12 gives 320. The child's layout params must be margin
        // params.
        return view.getBottom() + ((RecyclerView.LayoutManager) this.target).getBottomDecorationHeight(view) + ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
    }

    @Override
    public String toString() {
        // Only kind 6 gets the content description; every other kind uses Object.toString.
        switch (this.kind) {
            case 6:
                return "ContentInfoCompat{" + ((ContentInfo) this.target) + "}";
            default:
                return super.toString();
        }
    }

    @Override
    public int getDecoratedTop(View view) {
        // Mirrors getDecoratedBottom. For example, a top of 100 with a decoration of 8 and a
        // margin of 12 gives 80.
        return view.getTop() - ((RecyclerView.LayoutManager) this.target).getTopDecorationHeight(view) - ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

    @Override
    public Object createInstance() {
        // target must be a Constructor. Passing null as the varargs array means no arguments. An
        // exception thrown by the constructor is unwrapped so it becomes the cause directly, and
        // an access failure is treated as impossible and raised as AssertionError.
        Constructor<?> constructor = (Constructor<?>) this.target;
        try {
            return constructor.newInstance(null);
        } catch (InstantiationException e) {
            throw new RuntimeException("Failed to invoke " + constructor + " with no args", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Failed to invoke " + constructor + " with no args", e.getTargetException());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public ObjectAdapter() {
        // This is the form closeConnections expects, since it owns a new pool that no other
        // adapter shares.
        this(23);
        TimeUnit idleKeepAliveTimeUnit = TimeUnit.MINUTES;
        // Five idle connections, each kept alive for five minutes.
        this.target = new ConnectionPool(5, 5, idleKeepAliveTimeUnit);
    }

    public ObjectAdapter(HomeActivity homeActivity, HomeTopBarView topBarView, HomeActivity callback) {
        // Only the callback is stored; the other two arguments are not kept.
        this(5);
        this.target = callback;
    }

    public ObjectAdapter(SignInHubActivity coordinateActivity) {
        this(29);
        // Fails fast with NullPointerException, so target is never null for this kind.
        Objects.requireNonNull(coordinateActivity);
        this.target = coordinateActivity;
    }

    public ObjectAdapter(NativeLanguagePickerActivity interfaceLanguagePickerActivity) {
        this(24);
        // target is a new LanguageManager wrapping the activity, not the activity itself.
        this.target = new LanguageManager(interfaceLanguagePickerActivity);
    }

    public ObjectAdapter(TextView charSequence) {
        // target is a new TextFormatter wrapping the view.
        this(11);
        this.target = new TextFormatter(charSequence);
    }

    public ObjectAdapter(ContentInfo contentInfoCompat) {
        this(6);
        // Forces a NullPointerException on null input, so the ContentInfo accessors never see a
        // null target.
        contentInfoCompat.getClass();
        this.target = contentInfoCompat;
    }

    public ObjectAdapter(String target, LinkedHashMap firstMap, LinkedHashMap secondMap) {
        // Only the string is stored as target; neither map is kept.
        this(10);
        this.target = target;
    }
}
