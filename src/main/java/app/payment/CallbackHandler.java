/*
 * Adapts one object to several callback interfaces by holding two references, owner and value, and
 * an integer kind that picks which branch of onSuccess, onError(Exception) and execute runs. Each
 * of those branches casts owner and value to the types its kind expects, so the constructor
 * arguments and the kind must match; a mismatch shows up as a ClassCastException only when the
 * callback fires. Results flow outward: profile changes go through
 * UserSessionManager.updateProfile, UI work is posted to a main-thread handler or runOnUiThread,
 * and database work goes through the repository's SessionFactory. accept, onError(String), apply
 * and addListener ignore kind and assume one fixed pairing of owner and value.
 */
package app.payment;

import ble.BleListener;
import ble.ConnectionState;
import ble.ListenerRegistry;

import app.billing.catalog.CatalogLoadCallback;
import app.billing.catalog.ProductCatalogLoader;
import app.compat.ObjectAdapter;
import app.feedback.ui.FeedbackAttachmentHandler;
import app.home.listeners.DispatchRunnable;
import app.logview.LogOverlay;
import app.network.AccountCallback;
import app.network.ApiClient;
import app.network.CosCredentialFetcher;
import app.network.ErrorCallback2;
import app.network.SheetStateListener;
import app.network.StringCallback;
import app.network.SuccessCallback;
import app.network.UserSessionManager;
import app.network.VoxiUtils;
import app.personal.PersonalRunnable;
import app.personal.PersonalAvatarTask;
import app.personal.PersonalCallback;
import app.util.UserProfile;
import app.wrapper.TaggedHolder;

import auth.ErrorListener;

import popup.LanguagePopupHolder;
import devices.ConnectivityChecker;
import data.SceneRepository;
import events.DropReason;
import persistence.SessionFactory;
import util.TaskCallback;
import app.records.SwipeStateListener;

import holders.PersonalHolder;

import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.DeviceManagementActivity;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.MyDevicesActivity;
import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;
import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import com.dalvetro.VoxiGo.R;

/**
 * Callback whose behaviour is selected by {@code kind}.
 */
public final class CallbackHandler implements SuccessCallback, ErrorCallback2, ListenerRegistry, SwipeStateListener, TaskCallback, StringCallback, ErrorListener, AccountCallback {
    /**
     * Secondary payload for the active kind, such as a UserProfile, a language string, a
     * collection of event ids, a map or a callback; only the default onSuccess branch substitutes
     * something when it is null.
     */
    public final Object value;
    /**
     * Object the callback acts on or reports to, such as an activity, loader, repository, API
     * client or adapter; its type depends on kind.
     */
    public final Object owner;
    /**
     * Selects the branch in the kind-dispatching methods; the typed constructors fix it at 3 or
     * 19, and the generic constructor takes it as an argument.
     */
    public final int kind;

    /**
     * Kind 3 makes onSuccess update the given profile and then notify the HomeActivity held in the
     * tag's third slot; the listener argument is not kept.
     */
    public CallbackHandler(UserProfile target, TaggedHolder tag, SheetStateListener listener) {
        this.kind = 3;
        this.value = target;
        this.owner = tag;
    }

    @Override
    public void accept(String avatarPath) {
        // Ignores kind: owner must be a PersonalActivity and value a Bitmap, and both go with the
        // path to a PersonalAvatarTask run on the UI thread.
        PersonalActivity activity = (PersonalActivity) this.owner;
        // Calling getClass() on the owner throws NullPointerException for a null owner before any
        // task is queued.
        activity.getClass();
        activity.runOnUiThread(new PersonalAvatarTask(activity, avatarPath, (Bitmap) this.value, 0));
    }

    @Override
    public void onError(Exception exception) {
        List list;
        // Kind 1 fails a pending catalog load for one language, 6 and 7 forward to
        // CosCredentialFetcher.notifyFailure, and 17 and every other kind turn the exception into
        // text through ObjectAdapter and show it on a PersonalCallback.
        switch (this.kind) {
            case 1:
                ProductCatalogLoader productCatalogLoader = (ProductCatalogLoader) this.owner;
                String language = (String) this.value;
                List arrayList = new ArrayList();
                Object obj = productCatalogLoader;
                // Removing the language from loadingLanguages and taking its queued callbacks
                // happen under the loader's monitor, so the two collections change together;
                // logging and posting then run outside the lock.
                synchronized (obj) {
                    productCatalogLoader.loadingLanguages.remove(language);
                    Object obj2 = productCatalogLoader.pendingCallbacks.remove(language);
                    // With no queued callbacks the empty list is used, so the log shows
                    // callbacks=0 and nothing is posted.
                    if (obj2 != null) {
                        list = (List) obj2;
                    } else {
                        list = arrayList;
                    }
                }
                String str = "queryAvailableProducts failed: language=";
                String str2 = ", callbacks=";
                StringBuilder append = new StringBuilder(str).append(language).append(str2);
                append = append.append(list.size());
                String str3 = ", error=";
                append = append.append(str3);
                String str4 = exception.getMessage();
                String str5 = "CATALOG_FAIL";
                String str6 = exception.getClass().getSimpleName();
                List<CatalogLoadCallback> callbacks = list;
                String str7 = ": ";
                // The error text is the exception's simple class name, with ": " and the trimmed
                // message added only when the message is non-blank. An IOException with message "
                // timeout " gives "IOException: timeout", so the logged line reads
                // "queryAvailableProducts failed: language=en, callbacks=2, error=IOException:
                // timeout"; a null or whitespace message leaves just "IOException".
                if (str4 != null) {
                    if (!str4.trim().isEmpty()) {
                        str6 = str6 + str7 + str4.trim();
                    }
                }
                String str8 = str6;
                append = append.append(str8);
                String str9 = append.toString();
                ProductCatalogLoader.logEvent(str5, str9);
                // Null entries are skipped; each remaining callback gets a UiTaskRunnable of kind
                // 3 carrying the exception, posted to the loader's main handler so failures reach
                // callers on the main thread.
                for (CatalogLoadCallback entry : callbacks) {
                    if (entry == null) {
                        continue;
                    }
                    productCatalogLoader.mainHandler.post(new UiTaskRunnable(entry, 3, exception));
                }
                return;
            // Kinds 6 and 7 differ only in the type of callback handed to notifyFailure together
            // with the exception.
            case 6:
                FeedbackAttachmentHandler feedbackAttachmentHandler = (FeedbackAttachmentHandler) this.value;
                CosCredentialFetcher cosCredentialFetcher = (CosCredentialFetcher) this.owner;
                cosCredentialFetcher.notifyFailure(feedbackAttachmentHandler, exception);
                return;
            case 7:
                PersonalCallback personalCallback = (PersonalCallback) this.value;
                CosCredentialFetcher client = (CosCredentialFetcher) this.owner;
                client.notifyFailure(personalCallback, exception);
                return;
            // Kind 17 formats the text with getErrorMessage, while the default branch uses
            // buildErrorMessage.
            case 17:
                PersonalCallback callback = (PersonalCallback) this.value;
                String str11 = ((ObjectAdapter) this.owner).getErrorMessage(exception);
                callback.showMessage(str11);
                return;
            default:
                PersonalCallback callback2 = (PersonalCallback) this.value;
                String str13 = ((ObjectAdapter) this.owner).buildErrorMessage(exception);
                callback2.showMessage(str13);
        }
    }

    @Override
    public void onError(String message) {
        // Ignores kind: owner must be a PersonalHolder whose activity is a PersonalActivity, and
        // value a String that travels with the message in a DispatchRunnable of kind 18 run on
        // that activity's UI thread.
        PersonalHolder holder = (PersonalHolder) this.owner;
        holder.getClass();
        DispatchRunnable t = new DispatchRunnable(holder, message, (String) this.value, 18);
        ((PersonalActivity) holder.activity).runOnUiThread(t);
    }

    @Override
    public Object execute() {
        // Kind 12 deletes event rows by id; any other kind records every entry of a HashMap as a
        // dropped event. Both return null.
        switch (this.kind) {
            case 12:
                SceneRepository sceneRepository = (SceneRepository) this.owner;
                SessionFactory sessionFactory = (SessionFactory) sceneRepository.sessionFactory;
                sessionFactory.getClass();
                Iterable iterable = (Iterable) this.value;
                // An empty id collection returns without compiling or running any statement.
                if (iterable.iterator().hasNext()) {
                    String placeholders = SessionFactory.toInClause(iterable);
                    String sql = "DELETE FROM events WHERE _id in " + placeholders;
                    SQLiteDatabase writableDatabase = sessionFactory.getDatabase();
                    SQLiteStatement statement = writableDatabase.compileStatement(sql);
                    // The finally block closes the compiled statement even when execute throws;
                    // the exception still propagates to the caller.
                    try {
                        statement.execute();
                    } finally {
                        statement.close();
                    }
                }
                return null;
            default:
                // Value maps a message string to an event id, and each entry becomes one
                // recordDropped call with DropReason.INVALID_PAYLOD; for example {"bad json"=42}
                // records event 42 as dropped with message "bad json". Order follows HashMap
                // iteration.
                SceneRepository sceneRepository2 = (SceneRepository) this.owner;
                sceneRepository2.getClass();
                Set entrySet = ((HashMap) this.value).entrySet();
                for (Object obj : entrySet) {
                    Map.Entry entry = (Map.Entry) obj;
                    int eventId = ((Integer) entry.getValue()).intValue();
                    DropReason status = DropReason.INVALID_PAYLOD;
                    String message = (String) entry.getKey();
                    SceneRepository repo = sceneRepository2;
                    SessionFactory sessionFactory2 = (SessionFactory) repo.sessionFactory;
                    int id = eventId;
                    sessionFactory2.recordDropped(id, status, message);
                }
                return null;
        }
    }

    @Override
    public void apply(UserProfile profile) {
        ((ObjectAdapter) this.owner).getClass();
        // Value is the avatar path; it becomes the profile's avatarURL and is written into the
        // profile's extra map.
        String avatarPath = (String) this.value;
        profile.getClass();
        profile.avatarURL = avatarPath;
        LinkedHashMap<String, Object> extensions;
        // The extra map is copied rather than edited in place, so the profile's previous map is
        // left unchanged and setExtra receives the new one.
        if ((LinkedHashMap) profile.extra != null) {
            extensions = new LinkedHashMap((LinkedHashMap) profile.extra);
        } else {
            extensions = new LinkedHashMap<>();
        }
        Object obj = extensions.get("user_info");
        Map map = null;
        // An existing user_info Map is copied with its other keys kept; a missing entry or a
        // non-Map value is replaced by a fresh empty map.
        if (obj instanceof Map) {
            map = (Map) obj;
        }
        Map map2;
        if (map == null) {
            map2 = new LinkedHashMap();
        } else {
            map2 = new LinkedHashMap(map);
        }
        // The same path is stored under three key spellings plus the top-level
        // local_avatar_override; "/cache/a.jpg" ends up in user_info.avatar, user_info.avatar_url,
        // user_info.avatarURL and local_avatar_override.
        map2.put("avatar", avatarPath);
        map2.put("avatar_url", avatarPath);
        map2.put("avatarURL", avatarPath);
        extensions.put("user_info", map2);
        extensions.put("local_avatar_override", avatarPath);
        profile.setExtra(extensions);
    }

    @Override
    public void addListener(BleListener bleListener) {
        // The listener is called at once with owner as the ConnectionState and value as the
        // BluetoothDevice, instead of being kept for later events.
        BleListener listener = bleListener;
        listener.onStateChanged((ConnectionState) this.owner, (BluetoothDevice) this.value);
    }

    @Override
    public void onSuccess(Object response) {
        // Most kinds merge the response into a UserProfile with updateProfile(..., false) and then
        // trigger a follow-up step for their owner.
        switch (this.kind) {
            case 0:
                ProductPurchaseActivity purchaseActivity = (ProductPurchaseActivity) this.owner;
                purchaseActivity.getClass();
                ProductPurchaseActivity.logEvent("ACCOUNT_REFRESH_USER_SUCCESS", "queryUserInfo after purchase success: response=" + response);
                UserProfile target = (UserProfile) this.value;
                UserSessionManager.updateProfile(target, response, false);
                return;
            // Kind 3 updates the profile first and only then reports success to the HomeActivity
            // found in the TaggedHolder's third slot.
            case 3:
                String.valueOf(response);
                UserProfile target2 = (UserProfile) this.value;
                UserSessionManager.updateProfile(target2, response, false);
                TaggedHolder errorCallback = (TaggedHolder) this.owner;
                ((HomeActivity) errorCallback.third).onAuthSucceeded();
                return;
            // Kinds 4 and 5 pass the response unchanged to the wrapped callback through
            // ApiClient.postResult; kind 5 also logs its JSON form to the log overlay.
            case 4:
                ApiClient apiClient = (ApiClient) this.owner;
                apiClient.getClass();
                String.valueOf(response);
                apiClient.postResult((SuccessCallback) this.value, response);
                return;
            case 5:
                ApiClient apiClient3 = (ApiClient) this.owner;
                apiClient3.getClass();
                String lowerCase = ApiClient.toJsonString(response);
                LogOverlay.INSTANCE.logNet("USER_FEEDBACK_RESP", lowerCase);
                apiClient3.postResult((FeedbackAttachmentHandler) this.value, response);
                return;
            // Kind 8 clears the loading flag and refreshes the action button only if loading was
            // set, then shows the sent toast whatever the flag was.
            case 8:
                NewWordsActivity newWordsActivity = (NewWordsActivity) this.owner;
                boolean loading = newWordsActivity.loading;
                if (loading) {
                    newWordsActivity.loading = false;
                    newWordsActivity.updateActionButton();
                }
                VoxiUtils.showResourceToast(newWordsActivity, R.string.new_words_practice_sent, VoxiUtils.getToastOffsetPx(newWordsActivity), 1);
                TaggedHolder manager = newWordsActivity.manager;
                // Value is the list of sent words; without a manager their cached media and saved
                // entries are left as they are.
                if (manager != null) {
                    ArrayList list = (ArrayList) this.value;
                    newWordsActivity.deleteCachedMedia(list);
                    manager.removeSavedEntries(list);
                    newWordsActivity.flagPending = true;
                    manager.refreshWordList();
                    return;
                }
                return;
            // Kinds 10 and 11 post their follow-up to the activity's main handler after the
            // profile update: a ConnectivityChecker of kind 0 or a TaskRunnable of kind 26.
            case 10:
                DeviceManagementActivity managementActivity = (DeviceManagementActivity) this.owner;
                managementActivity.getClass();
                UserProfile target3 = (UserProfile) this.value;
                UserSessionManager.updateProfile(target3, response, false);
                managementActivity.mainHandler.post(new ConnectivityChecker(managementActivity, 0));
                return;
            case 11:
                MyDevicesActivity devicesActivity = (MyDevicesActivity) this.owner;
                devicesActivity.getClass();
                UserProfile target4 = (UserProfile) this.value;
                UserSessionManager.updateProfile(target4, response, false);
                devicesActivity.mainHandler.post(new TaskRunnable(26, devicesActivity));
                return;
            // Reached by kind 19 from the two-argument constructor: a null value is replaced by an
            // empty UserProfile("", ""), and the owner PersonalRunnable runs directly on the
            // calling thread.
            default:
                UserProfile profile = (UserProfile) this.value;
                if (profile != null) {
                    profile = (UserProfile) this.value;
                } else {
                    profile = new UserProfile("", "");
                }
                UserSessionManager.updateProfile(profile, response, false);
                PersonalRunnable completion = (PersonalRunnable) this.owner;
                completion.run();
        }
    }

    /**
     * Sets kind 19, which onSuccess handles in its default branch.
     */
    public CallbackHandler(UserProfile payload, PersonalRunnable callback) {
        this.kind = 19;
        this.value = payload;
        this.owner = callback;
    }

    /**
     * The owner comes first and the value last; new CallbackHandler(fetcher, 7, callback) gives
     * owner fetcher, kind 7 and value callback.
     */
    public CallbackHandler(Object obj, int kind, Object value) {
        this.kind = kind;
        this.owner = obj;
        this.value = value;
    }
}
