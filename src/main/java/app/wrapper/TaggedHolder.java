/*
 * Acts as a general holder whose int kind and three untyped slots take a different meaning for
 * each constructor. The roles shown are: a Gson object constructor, a styled-attribute reader over
 * a Context and TypedArray, and an OkHttp callback for either a login token exchange (kind 6) or a
 * file download. It also refreshes a word list and edits a draft store, builds a SceneRef,
 * provides a ServiceHolder, measures and lays out constraint widgets, and holds language pairs.
 * Each method casts the slots to the types that its role's constructor stored. Calling a method on
 * a holder built for another role therefore fails on those casts.
 */
package app.wrapper;

import app.recognition.settings.LanguageSelection;


import app.network.ActivityRef;
import app.network.ApiClient;
import app.network.CosUploadTask;
import app.network.LanguageManager;
import app.network.StatusException;
import app.network.VoxiUtils;


import app.cache.CacheChecker;
import app.audio.AudioRouteInfo;

import android.content.ClipDescription;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.content.res.ResourcesCompat.FontCallback;
import app.util.TintManager;
import app.util.UserProfile;

import androidx.core.content.ContextCompat;
import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;
import app.home.listeners.DispatchRunnable;
import app.inject.ContextHolder;
import app.language.LanguageEntry;
import app.language.LanguagePairItem;
import app.newwords.callbacks.EmojiCompatListener;
import app.newwords.callbacks.NewWordListAdapter;
import app.newwords.callbacks.NewWordsFailureHandler;
import app.newwords.callbacks.NewWordsResponseHandler;
import app.priority.PriorityLevel;
import app.util.Limiter;

import auth.login.AuthResultListener;
import auth.login.CompletionListener;
import auth.login.XLoginManager;

import app.di.ServiceHolder;

import history.TranslationDraft;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;
import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import javax.inject.Provider;

import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.UnsafeAllocator;

import model.SceneRef;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaggedHolder implements ObjectConstructor, Callback, Provider {
    public static TaggedHolder sharedInstance;
    /**
     * Fixed by the constructor; onFailure and onResponse branch on it, treating 6 as the login
     * token exchange and every other value as a download.
     */
    public final int kind;
    /**
     * The two generic constructors fill these slots in different orders: the five-argument one
     * stores its arguments as first, second, third, while the four-argument one puts its first
     * argument into third.
     */
    public Object first;
    public Object second;
    public Object third;

    /**
     * Leaves all three slots null; setBackendName later fills first, and build needs both first
     * and third set.
     */
    public TaggedHolder(int i) {
        this.kind = i;
    }

    /**
     * Stores the application context rather than the activity, so the holder does not keep the
     * activity itself.
     */
    public TaggedHolder(HomeActivity homeActivity, String str) {
        this.kind = 5;
        Context applicationContext = homeActivity.getApplicationContext();
        this.first = applicationContext;
        this.second = str;
        this.third = "vertical_position_fraction";
    }

    /**
     * Returns null when the attribute is absent or is not a resource reference (id 0), with no
     * fallback to TypedArray.getDrawable. The lookup runs under the shared TintManager's lock, so
     * concurrent callers wait on that one instance.
     */
    public Drawable loadDrawable(int i) {
        if (((TypedArray) this.second).hasValue(i)) {
            int resourceId = ((TypedArray) this.second).getResourceId(i, 0);
            if (resourceId != 0) {
                TintManager tintManager = TintManager.getInstance();
                Context context = (Context) this.first;
                Drawable drawable;
                synchronized (tintManager) {
                    drawable = tintManager.resourceManager.getDrawable(context, resourceId);
                }
                return drawable;
            }
        }
        return null;
    }

    /**
     * Second is the raw class to allocate; third is the full type and is used only in the error
     * message.
     */
    public TaggedHolder(Class cls, Type type) {
        this.kind = 0;
        this.second = cls;
        this.third = type;
        // Gson's allocator tries sun.misc.Unsafe, then ObjectStreamClass, then ObjectInputStream,
        // and otherwise fails on use.
        this.first = UnsafeAllocator.INSTANCE;
    }

    @Override
    public Object construct() {
        // Allocates an instance without running any constructor, so fields keep their default
        // values until Gson fills them; any failure is wrapped in a RuntimeException naming the
        // type.
        try {
            return ((UnsafeAllocator) this.first).newInstance((Class) this.second);
        } catch (Exception e) {
            throw new RuntimeException("Unable to invoke no-args constructor for " + ((Type) this.third) + ". Registering an InstanceCreator with Gson for this type may fix this problem.", e);
        }
    }

    /**
     * The owner must call recycleAttributes once all reads are done; no reads through second are
     * allowed after that.
     */
    public TaggedHolder(Context context, TypedArray typedArray) {
        this.kind = 12;
        this.first = context;
        this.second = typedArray;
    }

    /**
     * Needs second to be the draft store and third the NewWordsActivity. It reloads the drafts,
     * replaces the activity's word list and recomputes its language choices, then redraws. Last,
     * it queues one translation request for each draft that still needs one.
     */
    public void refreshWordList() {
        List list = ((CacheChecker) this.second).loadDrafts();
        NewWordsActivity activity = (NewWordsActivity) this.third;
        ArrayList savedWords = activity.allWords;
        // Clearing and refilling keeps the same list object the activity already holds, instead of
        // assigning a new one.
        savedWords.clear();
        savedWords.addAll(list);
        TaggedHolder languageHelper = activity.manager;
        // Without a manager the choices become empty, and the loop below skips every draft, so no
        // request is sent.
        if (languageHelper != null) {
            List languageOptions = activity.languageChoices = languageHelper.toDisplayNames(list);
            // flagPending suppresses pruning of the selection once; it is always cleared below.
            if (!activity.flagPending) {
                activity.languageCode = EmojiCompatListener.resolveSelectedCode(activity.languageCode, languageOptions);
            }
        } else {
            activity.languageChoices = Collections.emptyList();
        }
        activity.flagPending = false;
        activity.refreshList();
        activity.updateLanguageLabel();
        // A saved target language wins over each draft's own targetName; for example a saved
        // "es-ES" sends every draft to that tag, while an empty saved value falls back per draft.
        String preferredTarget = NewWordsActivity.normalizeLangTag(new LanguageManager(activity).loadLanguageSettings().targetLanguage);
        for (TranslationDraft translationDraft : (List<TranslationDraft>) list) {
            if (activity.manager == null) {
                continue;
            }
            String targetLanguage = !preferredTarget.isEmpty() ? preferredTarget : NewWordsActivity.normalizeLangTag(translationDraft.targetName);
            // A draft is skipped when sourceText is non-blank and the tag normalized from
            // translatedText equals the target tag ignoring case; a blank sourceText always goes
            // on to the checks below.
            if (!translationDraft.sourceText.trim().isEmpty()) {
                String translationLanguage = NewWordsActivity.normalizeLangTag(translationDraft.translatedText);
                // already translated into the wanted language
                if (!translationLanguage.isEmpty() && translationLanguage.equalsIgnoreCase(NewWordsActivity.normalizeLangTag(targetLanguage))) {
                    continue;
                }
            }
            // The text sent is targetCode and the source tag comes from sourceName; if any of
            // text, source or target is empty, the draft is skipped without calling the error
            // handler.
            String trim = translationDraft.targetCode.trim();
            String sourceLanguage = NewWordsActivity.normalizeLangTag(translationDraft.sourceName);
            if (!trim.isEmpty() && !sourceLanguage.isEmpty() && !targetLanguage.isEmpty()) {
                String itemKey = NewWordListAdapter.keyOf(translationDraft);
                // seenKeys.add returns false for a key already present, so each draft key is
                // requested at most once for as long as the activity keeps that set, even across
                // repeated refreshes.
                if (!activity.seenKeys.add(itemKey)) {
                    continue;
                }
                ApiClient apiClient = ApiClient.INSTANCE;
                NewWordsResponseHandler onSuccess = new NewWordsResponseHandler(activity, itemKey, apiClient, translationDraft, targetLanguage);
                NewWordsFailureHandler onError = new NewWordsFailureHandler(activity, itemKey, 1);
                // After ApiClient's own trimming each field is tested again; a failure goes to
                // onError through postError with a negative status code instead of a network call.
                String trim2 = ApiClient.asTrimmedString(trim);
                if (trim2.isEmpty()) {
                    apiClient.postError(onError, new StatusException(-1010, "text is required"));
                } else {
                    String trim3 = ApiClient.asTrimmedString(sourceLanguage);
                    if (trim3.isEmpty()) {
                        apiClient.postError(onError, new StatusException(-1011, "source_language is required"));
                    } else {
                        String trim4 = ApiClient.asTrimmedString(targetLanguage);
                        if (trim4.isEmpty()) {
                            apiClient.postError(onError, new StatusException(-1012, "target_language is required"));
                        } else {
                            // A null or empty header map is reported as status -1001 and no
                            // request is made.
                            LinkedHashMap buildDeviceHeaders = apiClient.buildDeviceHeaders();
                            if (buildDeviceHeaders == null || buildDeviceHeaders.isEmpty()) {
                                apiClient.postError(onError, new StatusException(-1001, "X-Device-ID is required"));
                            } else {
                                // LinkedHashMap keeps the three fields in the insertion order
                                // text, source_language, target_language.
                                Map linkedHashMap = new LinkedHashMap();
                                linkedHashMap.put("text", trim2);
                                linkedHashMap.put("source_language", trim3);
                                linkedHashMap.put("target_language", trim4);
                                apiClient.postJson("https://backend.example/api/v1/text_translate", linkedHashMap, buildDeviceHeaders, onSuccess, onError);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(Call call, IOException iOException) {
        // Kind 6 posts the login manager's default error message to the listener through the
        // manager's handler. Every other kind is a download, and Map.remove(key, value) drops the
        // pending entry only while the key in first still maps to this call.
        switch (this.kind) {
            case 6:
                XLoginManager xLoginManager = (XLoginManager) this.third;
                String message = xLoginManager.defaultErrorMessage();
                CompletionListener listener = (CompletionListener) this.first;
                xLoginManager.handler.post(new DispatchRunnable(13, xLoginManager, listener, message));
                return;
            default:
                ((SentenceTestActivity) this.third).pendingDownloads.remove((String) this.first, call);
                return;
        }
    }

    /**
     * Kind 6 turns the token reply into either an error for the listener or a profile request.
     * Every other kind streams the body into the target file.
     */
    @Override
    public void onResponse(Call call, Response response) {
        // checked exceptions of the body are passed on unchanged
        try {
            switch (this.kind) {
                case 6: {
                    XLoginManager xLoginManager = (XLoginManager) this.third;
                    ResponseBody responseBody = response.body();
                    String trimmedString;
                    try {
                        // A null body counts as empty text, which leaves the JSON null and ends on
                        // the error path.
                        trimmedString = responseBody == null ? "" : XLoginManager.toTrimmedString(responseBody.string());
                    } catch (IOException e) {
                        // A reply cut off while it is read fails like a call that got no reply.
                        onFailure(call, e);
                        return;
                    }
                    String bodyText = XLoginManager.toTrimmedString(trimmedString);
                    JSONObject jSONObject;
                    // A blank body or one that does not parse as JSON leaves jSONObject null, and
                    // the readString and describeError calls below receive that null.
                    if (!bodyText.isEmpty()) {
                        try {
                            jSONObject = new JSONObject(bodyText);
                        } catch (Exception unused) {
                            jSONObject = null;
                        }
                    } else {
                        jSONObject = null;
                    }
                    boolean successful = response.isSuccessful();
                    CompletionListener listener = (CompletionListener) this.first;
                    Handler handler = xLoginManager.handler;
                    int code = response.code();
                    // A non-2xx status and a 2xx reply without access_token are handled alike:
                    // describeError builds the message from the JSON, the raw text and the code,
                    // and the listener gets it on the handler's thread.
                    if (!successful) {
                        String trimmedString2 = XLoginManager.describeError(xLoginManager, jSONObject, trimmedString, code);
                        handler.post(new DispatchRunnable(13, xLoginManager, listener, trimmedString2));
                    } else {
                        String accessToken = XLoginManager.readString(jSONObject, "access_token");
                        if (accessToken.isEmpty()) {
                            String trimmedString3 = XLoginManager.describeError(xLoginManager, jSONObject, trimmedString, code);
                            handler.post(new DispatchRunnable(13, xLoginManager, listener, trimmedString3));
                        } else {
                            String refreshToken = XLoginManager.readString(jSONObject, "refresh_token");
                            String scope = XLoginManager.readString(jSONObject, "scope");
                            String tokenType = XLoginManager.readString(jSONObject, "token_type");
                            // The task gets this holder, the AuthResultListener from second and
                            // the four token fields; with an empty profile URL it is enqueued at
                            // once with two empty strings.
                            CosUploadTask task = new CosUploadTask(this, (AuthResultListener) this.second, accessToken, refreshToken, scope, tokenType);
                            String userUrl = XLoginManager.toTrimmedString("https://api.x.com/2/users/me");
                            if (userUrl.isEmpty()) {
                                task.enqueue("", "");
                            } else {
                                Request.Builder builder = new Request.Builder();
                                builder.url(userUrl);
                                builder.method("GET", null);
                                builder.header("Accept", "application/json");
                                builder.header("Authorization", "Bearer ".concat(accessToken));
                                Request request = builder.build();
                                OkHttpClient client = xLoginManager.httpClient;
                                // The profile request carries the new token as a Bearer header,
                                // and its reply goes to an AudioRouteInfo of kind 11 bound to the
                                // manager and the task.
                                client.newCall(request).enqueue(new AudioRouteInfo(xLoginManager, task, 11, false));
                            }
                        }
                    }
                    return;
                }
                default: {
                    // For downloads, first is the pending-download key, second the target file and
                    // third the activity.
                    File file = (File) this.second;
                    String str = (String) this.first;
                    SentenceTestActivity sentenceTestActivity = (SentenceTestActivity) this.third;
                    // Try-with-resources closes the response on every exit, including the early
                    // returns for a failed status or a missing body.
                    try (Response closingResponse = response) {
                        if (!response.isSuccessful()) {
                            return;
                        }
                        ResponseBody responseBody2 = response.body();
                        if (responseBody2 == null) {
                            return;
                        }
                        File parentFile = file.getParentFile();
                        // mkdirs can return false when the directory appeared meanwhile, so exists
                        // is checked again before giving up.
                        if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs() && !parentFile.exists()) {
                            return;
                        }
                        // Bytes go first to a sibling temporary file, so a partial download never
                        // replaces the target; for example "a.mp3" is written as "a.mp3.download",
                        // or into the cache directory when the target has no parent.
                        File file2 = new File(parentFile == null ? sentenceTestActivity.getCacheDir() : parentFile, file.getName() + ".download");
                        // A leftover temporary file from an earlier attempt is removed first; if
                        // it cannot be deleted, the download is dropped.
                        if (file2.exists() && !file2.delete()) {
                            return;
                        }
                        try (InputStream inputStream = responseBody2.source().inputStream();
                             FileOutputStream fileOutputStream = new FileOutputStream(file2)) {
                            // Copies in 8192-byte chunks until read returns -1, then flushes
                            // before the streams close.
                            byte[] bArr = new byte[8192];
                            while (true) {
                                int read = inputStream.read(bArr);
                                if (read == -1) {
                                    break;
                                }
                                fileOutputStream.write(bArr, 0, read);
                            }
                            fileOutputStream.flush();
                        }
                        // move the finished download over the target file
                        if (file.exists() && !file.delete()) {
                            // If the old target cannot be deleted, the temporary file is discarded
                            // and the old file stays; if the rename fails after the old file was
                            // deleted, neither file remains.
                            file2.delete();
                        } else if (!file2.renameTo(file)) {
                            file2.delete();
                        }
                    } catch (IOException e) {
                        // a failed download is dropped
                    } finally {
                        // Runs on every path, including a bad status and an I/O failure, so the
                        // key no longer maps to this call once the response is handled.
                        sentenceTestActivity.pendingDownloads.remove(str, call);
                    }
                    return;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * The boolean is not stored; the three objects go into first, second and third in argument
     * order.
     */
    public TaggedHolder(Object obj, Object obj2, Object obj3, int i, boolean z) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    /**
     * In this role the description sits in second, the URI in third and the fallback URI in first;
     * getOptional always returns null and onCancelled does nothing.
     */
    public ClipDescription getDescription() {
        return (ClipDescription) this.second;
    }

    public Object getOptional() {
        return null;
    }

    public Uri getUri() {
        return (Uri) this.third;
    }

    public Uri getFallbackUri() {
        return (Uri) this.first;
    }

    public void onCancelled() {
    }

    /**
     * Rejects null at once, so build only reports backendName as missing when the setter was never
     * called.
     */
    public void setBackendName(String str) {
        if (str != null) {
            this.first = str;
            return;
        }
        throw new NullPointerException("Null backendName");
    }

    /**
     * Gathers every missing required property before throwing; with both absent the message reads
     * "Missing required properties: backendName priority". The byte array in second is optional
     * and may be null.
     */
    public SceneRef build() {
        String missing;
        if (this.first == null) {
            missing = " backendName";
        } else {
            missing = "";
        }
        if (this.third == null) {
            missing = missing.concat(" priority");
        }
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing required properties:".concat(missing));
        }
        return new SceneRef((String) this.first, (byte[]) this.second, (PriorityLevel) this.third);
    }

    /**
     * Each call builds a new ServiceHolder and calls get on both providers again.
     */
    @Override
    public Object get() {
        // The context and the two clocks' providers; the runtime bundle of kind 14 is the
        // transport library's own.
        return new ServiceHolder((Context) ((ContextHolder) this.first).instance, (Limiter) ((Provider) this.second).get(), (Limiter) ((Provider) this.third).get());
    }

    /**
     * Sets the container to i2 by i3 with its minimum size zeroed while the size is applied, then
     * restores the earlier minimums, turning negative ones into 0. Last, it lays out the container
     * stored in third with pass i, which need not be the container passed in.
     */
    public void layoutWidget(ConstraintWidgetContainer container, int i, int i2, int i3) {
        int i4 = container.getMinWidth();
        int i5 = container.getMinHeight();
        container.setMinWidth(0);
        container.setMinHeight(0);
        container.setWidth(i2);
        container.setHeight(i3);
        if (i4 < 0) {
            container.setMinWidth(0);
        } else {
            container.setMinWidth(i4);
        }
        if (i5 < 0) {
            container.setMinHeight(0);
        } else {
            container.setMinHeight(i5);
        }
        ConstraintWidgetContainer target = (ConstraintWidgetContainer) this.third;
        target.setPass(i);
        target.layout();
    }

    /**
     * Returns null when the attribute is not a resource reference or the context is restricted.
     * The TypedValue is created in third on first use and reused by later calls, and i2 is passed
     * to ResourcesCompat.getFont as the style.
     */
    public Typeface loadFont(int i, int i2, FontCallback fontCallback) {
        int resourceId = ((TypedArray) this.second).getResourceId(i, 0);
        Typeface typeface = null;
        if (resourceId == 0) {
            return null;
        }
        if (((TypedValue) this.third) == null) {
            this.third = new TypedValue();
        }
        TypedValue typedValue = (TypedValue) this.third;
        Context context = (Context) this.first;
        if (!context.isRestricted()) {
            typeface = ResourcesCompat.getFont(context, resourceId, typedValue, i2, fontCallback);
        }
        return typeface;
    }

    /**
     * Prefers ContextCompat's lookup by resource id and otherwise falls back to the TypedArray's
     * own value, which also covers non-reference attributes.
     */
    public Drawable resolveDrawable(int i) {
        if (((TypedArray) this.second).hasValue(i)) {
            int resourceId = ((TypedArray) this.second).getResourceId(i, 0);
            if (resourceId != 0) {
                return ContextCompat.getDrawable((Context) this.first, resourceId);
            }
        }
        return ((TypedArray) this.second).getDrawable(i);
    }

    /**
     * Also falls back to the TypedArray when ContextCompat returns null for the resource id.
     */
    public ColorStateList resolveColorStateList(int i) {
        ColorStateList colors;
        if (((TypedArray) this.second).hasValue(i)) {
            int resourceId = ((TypedArray) this.second).getResourceId(i, 0);
            if (resourceId != 0 && (colors = ContextCompat.getColorStateList((Context) this.first, resourceId)) != null) {
                return colors;
            }
        }
        return ((TypedArray) this.second).getColorStateList(i);
    }

    /**
     * Once recycled, the TypedArray in second must not be read again, so this holder's attribute
     * methods can no longer be used.
     */
    public void recycleAttributes() {
        ((TypedArray) this.second).recycle();
    }

    /**
     * Fills the one Measure in second from the widget's current behaviours and size, then runs the
     * measurer and copies the size and baseline back onto the widget. It returns whether the
     * measurer asked for a solver pass. Because the Measure is shared, every field it reads is
     * reset at the start of each call.
     */
    public boolean measureChild(int i, ConstraintWidget widget, BasicMeasure.Measurer measurer) {
        ConstraintWidget.DimensionBehaviour[] dimensionBehaviors = widget.mListDimensionBehaviors;
        BasicMeasure.Measure measure = (BasicMeasure.Measure) this.second;
        measure.horizontalBehavior = dimensionBehaviors[0];
        measure.verticalBehavior = dimensionBehaviors[1];
        measure.horizontalDimension = widget.getWidth();
        measure.verticalDimension = widget.getHeight();
        measure.measuredNeedsSolverPass = false;
        measure.measureStrategy = i;

        boolean z = measure.horizontalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT;
        boolean z2 = measure.verticalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT;
        boolean z3 = z && widget.mDimensionRatio > 0.0f;
        boolean z4 = z2 && widget.mDimensionRatio > 0.0f;
        int[] iArr = widget.mResolvedMatchConstraintDefault;
        // A match-constraint widget with a positive ratio and a resolved ratio constraint (4) is
        // measured as fixed on that axis.
        if (z3 && iArr[0] == 4) {
            measure.horizontalBehavior = ConstraintWidget.DimensionBehaviour.FIXED;
        }
        if (z4 && iArr[1] == 4) {
            measure.verticalBehavior = ConstraintWidget.DimensionBehaviour.FIXED;
        }
        measurer.measure(widget, measure);
        widget.setWidth(measure.measuredWidth);
        widget.setHeight(measure.measuredHeight);
        widget.setHasBaseline(measure.measuredHasBaseline);
        widget.setBaselineDistance(measure.measuredBaseline);
        // Resets the strategy so the shared Measure does not carry it into the next use.
        measure.measureStrategy = 0;
        return measure.measuredNeedsSolverPass;
    }

    /**
     * Normalizes "zh_CN" to "zh-CN" and names it in the activity's primary locale, for example
     * "Chinese" in an English UI. Blank input is returned untouched, and an empty display name
     * falls back to the normalized tag.
     */
    public String getDisplayLanguage2(String str) {
        String replace = str.trim().replace('_', '-');
        if (replace.isEmpty()) {
            return str;
        }
        String displayLanguage = Locale.forLanguageTag(replace).getDisplayLanguage(VoxiUtils.getPrimaryLocale(((NewWordsActivity) this.first).getResources().getConfiguration()));
        return displayLanguage != null && !displayLanguage.trim().isEmpty() ? displayLanguage : replace;
    }

    /**
     * Rebuilds the list from scratch with every child that matches constraints on either axis, then marks
     * the dependency graph for recomputation.
     */
    public void collectBarrierReferences(ConstraintWidgetContainer container) {
        // First must be the list created by the container constructor; it is cleared, so earlier
        // results are lost.
        ArrayList<ConstraintWidget> arrayList = (ArrayList) this.first;
        arrayList.clear();
        int size = container.getChildren().size();
        for (int i = 0; i < size; i++) {
            ConstraintWidget widget = container.getChildren().get(i);
            ConstraintWidget.DimensionBehaviour[] iArr = widget.mListDimensionBehaviors;
            if (iArr[0] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT || iArr[1] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                arrayList.add(widget);
            }
        }
        container.invalidateGraph();
    }

    /**
     * Labels the pair "source→target", using each code's selectorName when findLanguage knows it
     * and resolveCode's result otherwise; both codes are kept raw alongside the label.
     */
    public LanguagePairItem createLanguagePair(String str, String str2) {
        LanguageManager languageManager = (LanguageManager) ((AudioRouteInfo) this.first).languageManager;
        LanguageEntry entry = languageManager.findLanguage(str);
        String str3 = entry != null ? entry.selectorName : languageManager.resolveCode(str);
        LanguageEntry entry2 = languageManager.findLanguage(str2);
        return new LanguagePairItem(((("" + str3) + "→") + (entry2 != null ? entry2.selectorName : languageManager.resolveCode(str2))) + "", str, str2);
    }

    /**
     * Locks on the store, the same lock removeSavedEntries takes, so the read-modify-write cannot
     * interleave with a removal. Only the first matching entry is updated. A blank URL, no match,
     * a JSON error or a failed write all return null. Otherwise it returns a new draft carrying
     * the trimmed URL and leaves the given draft unchanged.
     */
    public TranslationDraft updateImageUrl(TranslationDraft translationDraft, String str) {
        CacheChecker store = (CacheChecker) this.second;
        synchronized (store) {
            String trim = str.trim();
            if (trim.isEmpty()) {
                return null;
            }
            JSONArray entries = store.readEntries();
            int i = 0;
            while (i < entries.length()) {
                JSONObject optJSONObject = entries.optJSONObject(i);
                if (optJSONObject != null && CacheChecker.matchesEntry(optJSONObject, translationDraft)) {
                    try {
                        CacheChecker.writeEntry(optJSONObject, translationDraft);
                        optJSONObject.put("image_url", trim);
                    } catch (JSONException unused) {
                        return null;
                    }
                    if (!store.writeEntries(entries)) {
                        return null;
                    }
                    return new TranslationDraft(translationDraft.sourceCode, translationDraft.targetCode, translationDraft.sourceName, translationDraft.targetName, translationDraft.createdAt, translationDraft.sourceText, translationDraft.translatedText, trim);
                }
                i++;
            }
            return null;
        }
    }

    /**
     * Counts each key in the list, so every listed draft removes at most one stored entry. For
     * example, two equal drafts against three matching entries remove two and keep one. Array
     * items that are not JSON objects are left out of the rewritten array, and the array is
     * written back even when nothing matched.
     */
    public void removeSavedEntries(List list) {
        CacheChecker store = (CacheChecker) this.second;
        synchronized (store) {
            if (list.isEmpty()) {
                return;
            }
            HashMap hashMap = new HashMap();
            for (TranslationDraft translationDraft : (List<TranslationDraft>) list) {
                String key = CacheChecker.entryKey(translationDraft.targetCode, translationDraft.sourceName, translationDraft.targetName, translationDraft.createdAt);
                Integer num = (Integer) hashMap.get(key);
                hashMap.put(key, Integer.valueOf(num == null ? 1 : num.intValue() + 1));
            }
            if (hashMap.isEmpty()) {
                return;
            }
            JSONArray entries = store.readEntries();
            if (entries.length() == 0) {
                return;
            }
            JSONArray jSONArray = new JSONArray();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject optJSONObject = entries.optJSONObject(i);
                if (optJSONObject != null) {
                    // The stored fields text, text_language_code, target_language_code and
                    // selected_at line up with the draft's targetCode, sourceName, targetName and
                    // createdAt used for the keys above.
                    String key2 = CacheChecker.entryKey(optJSONObject.optString("text", ""), optJSONObject.optString("text_language_code", ""), optJSONObject.optString("target_language_code", ""), optJSONObject.optLong("selected_at", 0L));
                    Integer num2 = (Integer) hashMap.get(key2);
                    if (num2 != null && num2.intValue() > 0) {
                        if (num2.intValue() == 1) {
                            hashMap.remove(key2);
                        } else {
                            hashMap.put(key2, Integer.valueOf(num2.intValue() - 1));
                        }
                    } else {
                        jSONArray.put(optJSONObject);
                    }
                }
            }
            store.writeEntries(jSONArray);
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * First is the activity used by toDisplayNames and getDisplayLanguage2, second a new draft
     * store over the application context, and third the activity that refreshWordList updates.
     */
    public TaggedHolder(NewWordsActivity newWordsActivity, NewWordsActivity newWordsActivity2) {
        this.kind = 7;
        this.first = newWordsActivity;
        Context applicationContext = newWordsActivity.getApplicationContext();
        this.second = new CacheChecker(applicationContext, 1);
        this.third = newWordsActivity2;
    }

    public TaggedHolder(Context context, LocationManager locationManager) {
        this.kind = 11;
        // The twilight state stays AppCompat's own (TwilightManager).
        this.first = context;
        this.second = locationManager;
    }

    /**
     * Stores the runnable in first, a CopyOnWriteArrayList in second and a HashMap in third.
     */
    public TaggedHolder(Runnable runnable) {
        this.kind = 2;
        this.second = new CopyOnWriteArrayList();
        this.third = new HashMap();
        this.first = runnable;
    }

    /**
     * First must be assigned before the createLanguagePair calls, since each one reads the
     * language manager through it. The six fixed pairs are kept as an unmodifiable list. The
     * current selection's source and target are resolved with "zh-CN" and "en-US" as defaults.
     */
    public TaggedHolder(AudioRouteInfo audioRouteInfo) {
        this.kind = 8;
        this.first = audioRouteInfo;
        ArrayList arrayList = new ArrayList();
        arrayList.add(createLanguagePair("zh-CN", "en-US"));
        arrayList.add(createLanguagePair("en-US", "zh-CN"));
        arrayList.add(createLanguagePair("en-US", "es-ES"));
        arrayList.add(createLanguagePair("es-ES", "en-US"));
        arrayList.add(createLanguagePair("zh-CN", "es-ES"));
        arrayList.add(createLanguagePair("es-ES", "zh-CN"));
        this.second = Collections.unmodifiableList(arrayList);
        LanguageSelection languageSelection = audioRouteInfo.currentSelection();
        String str = (String) languageSelection.second;
        LanguageManager languageManager = (LanguageManager) audioRouteInfo.languageManager;
        String resolvedSource = languageManager.resolveLanguageCode(str, "zh-CN");
        String resolvedTarget = languageManager.resolveLanguageCode((String) languageSelection.third, "en-US");
        this.third = new LanguageSelection(languageSelection.first, resolvedSource, resolvedTarget);
    }

    /**
     * Passes 0 as the default style resource; the caller owns the returned holder and must call
     * recycleAttributes when done.
     */
    public static TaggedHolder obtainFrom(Context context, AttributeSet attributeSet, int[] iArr, int i) {
        return new TaggedHolder(context, context.obtainStyledAttributes(attributeSet, iArr, i, 0));
    }

    /**
     * Sets up the list filled by collectBarrierReferences, the one Measure reused by measureChild
     * and, in third, the container that layoutWidget lays out.
     */
    public TaggedHolder(ConstraintWidgetContainer container) {
        this.kind = 17;
        this.first = new ArrayList();
        this.second = new BasicMeasure.Measure();
        this.third = container;
    }

    /**
     * Takes each draft's sourceName in list order and maps the names through the activity held in
     * first.
     */
    public List toDisplayNames(List list) {
        ArrayList arrayList = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(((TranslationDraft) it.next()).sourceName);
        }
        return EmojiCompatListener.displayNames((NewWordsActivity) this.first, arrayList);
    }

    /**
     * Rotates its arguments: obj goes to third, obj2 to first and obj3 to second.
     */
    public TaggedHolder(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.third = obj;
        this.first = obj2;
        this.second = obj3;
    }

    /**
     * The cast to the type variable is unchecked and erased, so the original throwable is thrown
     * as is, even when checked. The method never returns; the RuntimeException return type only
     * lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
