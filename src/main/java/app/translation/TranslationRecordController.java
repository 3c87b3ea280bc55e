/*
 * Keeps the in-memory list of translation records for the home view. It loads them once from
 * TranslationHistoryStore and derives a single-word lookup key for each record. Each record's
 * imageUrl field holds either a status value or a file path, and missing entries are requested
 * through ApiClient. Status and text changes replace the record through records.set. renderRecords
 * then binds either a settings panel or the newest records to the view, and persistRecords hands a
 * snapshot to one background thread. inFlight prevents duplicate requests per key, and stopped
 * cuts off rendering, persisting and new requests.
 */
package app.translation;

import app.network.ApiClient;
import app.network.VoxiUtils;
import app.payment.ResultDispatcher;
import app.payment.TaskRunnable;
import app.payment.UiTaskRunnable;
import app.ui.HighlightInfo;
import text.StringUtils;

import ble.BleConnection;

import history.PanelItem;
import history.SettingsSnapshot;
import history.TranslationHistoryStore;
import history.TranslationRecord;

import android.content.Context;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.VoxiGoApplication;
import com.dalvetro.VoxiGo.home.content.view.HomeContentView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;
import com.dalvetro.VoxiGo.R;

public final class TranslationRecordController {

    /**
     * Matches one word: runs of letters or digits joined by single apostrophes, right single
     * quotes or hyphens. "don't" and "well-known" match; "a--b" and "two words" do not.
     */
    public static final Pattern WORD_PATTERN = Pattern.compile(
            "^[\\p{L}\\p{Nd}]+(?:['\u2019\\-][\\p{L}\\p{Nd}]+)*$"
    );

    public final HomeActivity activity;
    public final Context appContext;
    public final HomeContentView view;
    public final HomeActivity hostActivity;
    public final TranslationHistoryStore store;
    /**
     * Rendering shows the tail of this list and index lookups scan from the end, so later entries
     * win when ids or turn ids repeat.
     */
    public final ArrayList<TranslationRecord> records = new ArrayList<>();
    /**
     * A single thread runs persistence tasks in submission order, so an older snapshot is never
     * written after a newer one.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(
            new NamedThreadFactory(0));
    public final HashSet<String> inFlight = new HashSet<>();
    public long nextId = 1L;
    public boolean loaded;
    /**
     * Passed as preserveCurrentPosition on the next list render and then cleared, so only the
     * first render after a load or update sends true.
     */
    public boolean needsRefresh = true;
    /**
     * Number of newest records to render; a load or update resets it to at most 20.
     */
    public int visibleCount;
    public Long activeRecordId;
    /**
     * Rendered after the stored records with a rebuilt label, and keeps the list layout in place
     * even when records is empty.
     */
    public TranslationRecord pendingRecord;
    /**
     * Volatile so that a write on one thread is seen by the callback and executor threads that
     * check it.
     */
    public volatile boolean stopped;

    /**
     * All four listeners are registered here, before loadRecords has run, so the view can call
     * back into an unloaded controller.
     */
    public TranslationRecordController(
            HomeActivity homeActivity,
            HomeContentView view,
            HomeActivity hostActivity
    ) {
        this.activity = homeActivity;
        this.appContext = homeActivity.getApplicationContext();
        this.view = view;
        this.hostActivity = hostActivity;
        this.store = new TranslationHistoryStore(appContext, 0);
        view.setOnTranslationRecordPlayClickListener(new RecordListener(this));
        view.setOnTranslationRecordWordSelectionListener(new RecordListener(this));
        view.setOnTranslationRecordDeleteListener(new RecordListener(this));
        view.setOnLoadMoreTranslationRecordsListener(new TaskRunnable(2, this));
    }

    /**
     * Prefers the source text and uses the translation only when the source gives no target. A
     * Chinese source "你好" with the English translation "hello" resolves to the key "en|hello".
     */
    public static RecordTarget resolveTarget(TranslationRecord rec) {
        RecordTarget target = buildTarget(rec.sourceText, rec.sourceLanguageCode);
        return target != null ? target : buildTarget(rec.translatedText, rec.translatedLanguageCode);
    }

    /**
     * Null text counts as empty. Leading and trailing runs of non-letters and non-digits are
     * stripped, so "\"Hello!\"" becomes "Hello". Returns null for empty text, for zh, ja or ko, or
     * when the result is not a single word.
     */
    public static RecordTarget buildTarget(String text, String lang) {
        String trimmed = text != null ? text.trim() : "";
        trimmed = trimmed.replaceAll("^[^\\p{L}\\p{Nd}]+|[^\\p{L}\\p{Nd}]+$", "");
        if (trimmed.isEmpty()) return null;

        String normalized = normalizeLanguage(lang);
        String primaryLang = Locale.forLanguageTag(normalized).getLanguage();
        // The language key is the lowercased primary subtag, e.g. "EN_us" becomes "EN-us" and then
        // "en". When Locale finds no language in the tag, the whole normalized tag is used
        // instead.
        String langKey = (primaryLang != null && !primaryLang.trim().isEmpty())
                ? primaryLang.toLowerCase(Locale.ROOT)
                : normalized.toLowerCase(Locale.ROOT);
        if (langKey.isEmpty()) return null;
        // Chinese, Japanese and Korean are skipped.
        if ("zh".equals(langKey) || "ja".equals(langKey) || "ko".equals(langKey)) return null;
        // Only single words (no spaces); allow letters, digits, and inner apostrophes/hyphens.
        if (!WORD_PATTERN.matcher(trimmed).matches()) return null;

        return new RecordTarget(trimmed, langKey);
    }

    /**
     * Tells a stored file path from a status value: it returns true only for an existing regular
     * file, not for a directory.
     */
    public static boolean isExistingFile(String path) {
        if (path == null || path.trim().isEmpty()) return false;
        File file = new File(path);
        return file.exists() && file.isFile();
    }

    /**
     * Turns underscores into hyphens and fixes the case of two common tags. A blank tag becomes
     * "zh-CN", " en_us " becomes "en-US", and "fr_FR" becomes "fr-FR" with its case unchanged.
     */
    public static String normalizeLanguage(String languageTag) {
        String normalized = languageTag.trim().replace('_', '-');
        if (normalized.isEmpty()) return "zh-CN";
        if ("zh-cn".equalsIgnoreCase(normalized)) return "zh-CN";
        if ("en-us".equalsIgnoreCase(normalized)) return "en-US";
        return normalized;
    }

    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Matches only these two exact directions, ignoring case; any other pair, including "zh-TW",
     * gets the other-direction color.
     */
    public static int languagePairLabelRes(String sourceLang, String targetLang) {
        if ("zh-CN".equalsIgnoreCase(sourceLang) && "en-US".equalsIgnoreCase(targetLang)) {
            return R.color.direction_zh_to_en_label;
        }
        if ("en-US".equalsIgnoreCase(sourceLang) && "zh-CN".equalsIgnoreCase(targetLang)) {
            return R.color.direction_en_to_zh_label;
        }
        return R.color.direction_other_label;
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first, giving 64 characters. The
     * 0x0F mask removes sign extension, so byte -1 gives "ff". Without SHA-256, the shorter
     * hashCode hex is used, which gives different names.
     */
    public static String sha256Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte item : bytes) {
                builder.append(Character.forDigit((item >> 4) & 0x0F, 16));
                builder.append(Character.forDigit(item & 0x0F, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            return Integer.toHexString(value.hashCode());
        }
    }

    /**
     * Stores the value as the status of every record whose resolved key matches, since several
     * records can share one word. Renders and persists once, and only if at least one record
     * actually changed.
     */
    public final void onAudioReady(String audioKey, String filePath) {
        if (stopped) return;
        boolean changed = false;
        for (int i = 0; i < records.size(); i++) {
            RecordTarget rt = resolveTarget(records.get(i));
            if (rt != null && audioKey.equals(rt.key)) {
                changed |= applyStatus(i, filePath);
            }
        }
        if (!changed) return;
        renderRecords();
        persistRecords();
    }

    /**
     * Uses display names in the configuration's primary locale and falls back to the normalized
     * tag when a name is blank. In an English UI, "en_us" and "zh-CN" give "English (United
     * States) → Chinese (China)".
     */
    public final String buildLanguageLabel(String sourceLang, String targetLang) {
        StringBuilder label = new StringBuilder();
        String normalized = normalizeLanguage(sourceLang);
        String sourceName = Locale.forLanguageTag(normalized)
                .getDisplayName(VoxiUtils.getPrimaryLocale(
                        activity.getResources().getConfiguration()));
        label.append(sourceName != null && !sourceName.trim().isEmpty() ? sourceName : normalized);
        label.append(" → ");
        String normalizedTargetLang = normalizeLanguage(targetLang);
        String targetName = Locale.forLanguageTag(normalizedTargetLang)
                .getDisplayName(VoxiUtils.getPrimaryLocale(
                        activity.getResources().getConfiguration()));
        label.append(targetName != null && !targetName.trim().isEmpty()
                ? targetName
                : normalizedTargetLang);
        return label.toString();
    }

    /**
     * One more than the largest id present, or 1 when the list is empty; ids do not have to be
     * contiguous.
     */
    public final long nextRecordId() {
        long id = 0L;
        for (TranslationRecord record : records) {
            if (record.recordId > id) {
                id = record.recordId;
            }
        }
        return id + 1L;
    }

    /**
     * Uses the translation when it is not blank, otherwise the source, together with that text's
     * language. The name is the SHA-256 hex of the language, "|" and the text, so the same text
     * and language always map to the same file. Returns null when the chosen text or the language
     * is blank.
     */
    public final File audioFileFor(TranslationRecord record) {
        String text = record.translatedText != null ? record.translatedText.trim() : null;
        if (text == null || text.isEmpty()) {
            text = record.sourceText != null ? record.sourceText.trim() : null;
        }
        if ((text == null || text.isEmpty())) {
            return null;
        }
        String lang = (record.translatedText != null && !record.translatedText.trim().isEmpty()
                ? record.translatedLanguageCode : record.sourceLanguageCode).trim().replace('_', '-');
        if (lang.isEmpty()) {
            return null;
        }
        File root = new File(appContext.getFilesDir(), "home_translation_record_audio");
        String key = StringUtils.concat(lang, "|", text);
        return new File(root, sha256Hex(key) + ".tts");
    }

    /**
     * Runs only once. Each stored record gets a rebuilt label, and visibleCount starts at no more
     * than the newest 20. loaded is set before the loop, so calls made from inside prepareAudio
     * return early. The loop walks a copy because prepareAudio replaces entries.
     */
    public final void loadRecords() {
        if (loaded) return;
        records.clear();
        for (TranslationRecord record : store.loadRecords()) {
            records.add(refreshLabel(record));
        }
        nextId = nextRecordId();
        visibleCount = Math.min(records.size(), 20);
        needsRefresh = true;
        loaded = true;
        for (TranslationRecord record : new java.util.ArrayList<>(records)) {
            prepareAudio(record.recordId, false);
        }
    }

    /**
     * Scans from the end, so the last record with this id wins; returns -1 when the id is absent.
     */
    public final int indexOfRecordId(long recordId) {
        for (int i = records.size() - 1; i >= 0; i--) {
            if (recordId == records.get(i).recordId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares the argument with turnId, not with either text field; returns the last match or -1.
     */
    public final int indexOfText(String text) {
        for (int i = records.size() - 1; i >= 0; i--) {
            if (text.equals(records.get(i).turnId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The added separator
     * stops "audio2" from counting as inside "audio", and the directory itself does not count. An
     * IOException gives false.
     */
    public final boolean isInsideDir(File file, String dirName) {
        try {
            String root = new File(appContext.getFilesDir(), dirName).getCanonicalFile().getPath();
            String path = file.getCanonicalFile().getPath();
            return path.startsWith(root + File.separator);
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * The list is copied on the calling thread, so the background task works on a fixed snapshot.
     * If the executor rejects the task, it is dropped without notice.
     */
    public final void persistRecords() {
        if (stopped) return;
        ArrayList<TranslationRecord> snapshot = new ArrayList<>(records);
        try {
            executor.execute(new UiTaskRunnable(this, 4, snapshot));
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Returns a copy where only the language label is rebuilt; every other field, including the
     * status, is kept.
     */
    public final TranslationRecord refreshLabel(TranslationRecord record) {
        return new TranslationRecord(
                record.recordId,
                record.turnId,
                record.sourceLanguageCode,
                record.translatedLanguageCode,
                buildLanguageLabel(record.sourceLanguageCode, record.translatedLanguageCode),
                record.createdAt,
                record.sourceText,
                record.translatedText,
                record.backgroundColorResId,
                record.imageUrl
        );
    }

    /**
     * With no records and no pending record, binds a settings panel made of three items with ids
     * 101 to 103 and a device-connection highlight, and clears the playing record. Otherwise it
     * binds the newest visibleCount records, followed by the pending one.
     */
    public final void renderRecords() {
        if (stopped) return;
        if (records.isEmpty() && pendingRecord == null) {
            visibleCount = 0;
            needsRefresh = true;
            boolean connected = false;
            // The BLE manager is queried only when the application context is the app's own
            // Application subclass; otherwise the panel shows the device as disconnected.
            Context context = appContext.getApplicationContext();
            if (context instanceof VoxiGoApplication) {
                BleConnection bleManager = ((VoxiGoApplication) context).getBleManager();
                bleManager.checkGattState();
                connected = bleManager.isConnected();
            }
            final List<PanelItem> localList = Arrays
                    .asList(
                            new PanelItem(
                                    101,
                                    R.drawable.ic_panel_tts,
                                    activity.getString(R.string.settings_panel_tts_title),
                                    activity.getString(R.string.settings_panel_tts_summary),
                                    activity.getString(R.string.settings_panel_tts_action)
                            ),
                            new PanelItem(
                                    102,
                                    R.drawable.ic_panel_language,
                                    activity.getString(R.string.settings_panel_language_title),
                                    activity.getString(R.string.settings_panel_language_summary),
                                    activity.getString(R.string.settings_panel_language_action)
                            ),
                            new PanelItem(
                                    103,
                                    R.drawable.ic_panel_theme,
                                    activity.getString(R.string.settings_panel_theme_title),
                                    activity.getString(R.string.settings_panel_theme_summary),
                                    activity.getString(R.string.settings_panel_theme_action)
                            )
                    );
            final HighlightInfo highlightInfo = new HighlightInfo(
                    activity.getString(connected ? R.string.settings_panel_device_connected : R.string.settings_panel_device_disconnected),
                    connected
            );
            final String title = activity.getString(R.string.settings_panel_title);
            final String subtitle = activity.getString(R.string.settings_panel_subtitle);
            view.bind(new SettingsSnapshot(1, R.drawable.ic_panel_header, title, subtitle, localList, highlightInfo,
                    Collections.emptyList(), false, false));
            view.setActivePlayingRecordId(null);
            return;
        }

        ArrayList<TranslationRecord> items = new ArrayList<>();
        if (!records.isEmpty()) {
            // With 50 records and visibleCount 20, from is 30 and items 30 to 49 are shown, with
            // hasMoreRecords true. With visibleCount 0, nothing from records is shown.
            int count = Math.max(0, Math.min(visibleCount, records.size()));
            int from = Math.max(0, records.size() - count);
            items.addAll(records.subList(from, records.size()));
        }
        if (pendingRecord != null) {
            items.add(refreshLabel(pendingRecord));
        }
        boolean hasMoreRecords = visibleCount < records.size();
        boolean preserveCurrentPosition = needsRefresh;
        view.bind(new SettingsSnapshot(2, 0, "", "", Collections.<PanelItem>emptyList(),
                null, items, hasMoreRecords, preserveCurrentPosition));
        needsRefresh = false;
        view.setActivePlayingRecordId(activeRecordId);
    }

    /**
     * Settles one record's status. An existing image file ends the call. A record with no usable
     * word is marked "__no_image__" if it has a translation. A result already held by another
     * record with the same key is copied. Otherwise the record is marked "__pending__" and one
     * request per key is sent.
     */
    public final void prepareAudio(long recordId, boolean render) {
        int idx = indexOfRecordId(recordId);
        if (idx < 0) return;
        TranslationRecord record = records.get(idx);

        if (record.hasImageFile()) {
            if (isExistingFile(record.imageUrl)) return;
            // A status change replaces the record object, so its index and value are read again.
            if (markRecordStatus(recordId, "__pending__", render)) {
                idx = indexOfRecordId(recordId);
                if (idx < 0) return;
                record = records.get(idx);
            }
        }

        RecordTarget rt = resolveTarget(record);
        if (rt == null) {
            // No usable word: a record with a translation is marked as having no image.
            if (!record.translatedText.trim().isEmpty()) {
                markRecordStatus(recordId, "__no_image__", render);
            }
            return;
        }

        String audioKey = rt.key;
        String terminalStatus = "";
        // Stops at the first matching record with an existing file. "__no_image__" is remembered
        // but the scan goes on, so a file found later still wins over it.
        for (TranslationRecord other : records) {
            if (other.recordId == recordId) continue;
            RecordTarget otherTarget = resolveTarget(other);
            if (otherTarget == null || !audioKey.equals(otherTarget.key)) continue;
            if (other.hasImageFile() && isExistingFile(other.imageUrl)) {
                terminalStatus = other.imageUrl;
                break;
            }
            if ("__no_image__".equals(other.imageUrl)) {
                terminalStatus = "__no_image__";
            }
        }
        if (!terminalStatus.isEmpty()) {
            markRecordStatus(recordId, terminalStatus, render);
            return;
        }

        // A record already marked as having no image is not requested again.
        if ("__no_image__".equals(record.imageUrl)) {
            return;
        }
        if (!"__pending__".equals(record.imageUrl)) {
            if (!markRecordStatus(recordId, "__pending__", render)) return;
            idx = indexOfRecordId(recordId);
            if (idx < 0) return;
            record = records.get(idx);
        }
        // Checked again after marking, since markRecordStatus returns false when nothing changed.
        if (!"__pending__".equals(record.imageUrl)) return;
        // add returns false when another record with the same key already has a request out; that
        // response updates every matching record through onAudioReady.
        if (!inFlight.add(rt.key)) return;
        // Checked after the key is reserved, and the key is released here so it does not stay
        // reserved after stopping.
        if (stopped) {
            inFlight.remove(rt.key);
            return;
        }

        ApiClient client = ApiClient.INSTANCE;
        // AudioTaskCallback mode 0 releases the key on success or failure.
        client.requestWordImage(
                rt.text,
                rt.lang,
                new ResultDispatcher(this, rt, client, 2),
                new AudioTaskCallback(this, rt, 0)
        );
    }

    /**
     * Tells the view only when the id changes; the null-safe comparison treats two nulls as no
     * change.
     */
    public final void setActiveRecordId(Long recordId) {
        Long current = activeRecordId;
        boolean changed = current == null ? recordId != null : !current.equals(recordId);
        if (changed) {
            activeRecordId = recordId;
            view.setActivePlayingRecordId(recordId);
        }
    }

    /**
     * Returns false when the id is gone or the status is already equal. Otherwise it persists and
     * optionally renders; callers use the result to decide whether to read the record again.
     */
    public final boolean markRecordStatus(long recordId, String status, boolean render) {
        int idx = indexOfRecordId(recordId);
        if (idx < 0) return false;
        if (!applyStatus(idx, status)) return false;
        persistRecords();
        if (render) {
            renderRecords();
        }
        return true;
    }

    /**
     * A null or blank status is stored as "__pending__", and other values are trimmed, so " /a.png
     * " is stored as "/a.png". The label is rebuilt as well.
     */
    public final boolean applyStatus(int index, String status) {
        TranslationRecord record = records.get(index);
        String value = status != null && !status.trim().isEmpty()
                ? status.trim()
                : "__pending__";
        if (value.equals(record.imageUrl)) {
            return false;
        }
        records.set(index, new TranslationRecord(
                record.recordId,
                record.turnId,
                record.sourceLanguageCode,
                record.translatedLanguageCode,
                buildLanguageLabel(record.sourceLanguageCode, record.translatedLanguageCode),
                record.createdAt,
                record.sourceText,
                record.translatedText,
                record.backgroundColorResId,
                value
        ));
        return true;
    }

    /**
     * Finds the record whose turnId equals the trimmed text and replaces its translated text. The
     * status is kept only when the lookup key is unchanged; otherwise it becomes "__pending__".
     * Paging is then reset, the list is rendered and persisted, and prepareAudio runs with
     * rendering on.
     */
    public final boolean updateRecord(String text, String targetText) {
        loadRecords();
        String trimmedText = trimToNull(text);
        if (trimmedText == null || records.isEmpty()) {
            return false;
        }
        // targetText is trimmed without a null check, so callers must pass a non-null value.
        String trim = targetText.trim();
        int indexOfText = indexOfText(trimmedText);
        if (indexOfText < 0) {
            return false;
        }
        TranslationRecord record = records.get(indexOfText);
        RecordTarget resolveTarget = resolveTarget(record);
        String sourceLang = record.sourceLanguageCode;
        String targetLang = record.translatedLanguageCode;
        String buildLanguageLabel = buildLanguageLabel(sourceLang, targetLang);
        String status = record.imageUrl;
        boolean sameTarget = false;
        if (status != null) {
            status.trim().isEmpty();
        }
        // The new key is taken from the source first and then from the new translation, in the
        // same order as resolveTarget. With source "你好" in zh, translation "hi" changing to
        // "hello" gives "en|hi" against "en|hello", so the status becomes "__pending__".
        RecordTarget buildTarget = buildTarget(record.sourceText, sourceLang);
        if (buildTarget == null) {
            buildTarget = buildTarget(trim, targetLang);
        }
        if (resolveTarget != null && buildTarget != null) {
            sameTarget = resolveTarget.key.equals(buildTarget.key);
        } else if (resolveTarget == null && buildTarget == null) {
            // When neither the old nor the new text gives a single word, nothing can be looked up,
            // and the existing status is kept.
            sameTarget = true;
        }
        String newStatus = sameTarget ? status : "__pending__";
        records.set(
                indexOfText,
                new TranslationRecord(
                        record.recordId,
                        record.turnId,
                        sourceLang,
                        targetLang,
                        buildLanguageLabel(sourceLang, targetLang),
                        record.createdAt,
                        record.sourceText,
                        trim,
                        record.backgroundColorResId,
                        newStatus
                )
        );
        // Any paging done earlier is reset to the newest 20 records.
        visibleCount = Math.min(records.size(), 20);
        needsRefresh = true;
        renderRecords();
        persistRecords();
        prepareAudio(record.recordId, true);
        return true;
    }
}
