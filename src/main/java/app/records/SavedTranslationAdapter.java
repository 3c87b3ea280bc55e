/*
 * Shows saved TranslationRecord rows through BaseAdapter and also stores new saved entries.
 * addRecord works under the CacheChecker store's monitor: it reads the stored JSON array, stops on
 * a key matching an existing entry, otherwise appends a new object and writes the array back, then
 * shows a toast for a duplicate and, unless saving failed, passes the text to a DispatchRunnable
 * through the activity's runWhenLoggedIn. getView binds each row from items, using highlightedId
 * and openedId for the icon and swipe state, and treats negative record ids as placeholder rows
 * with most controls hidden.
 */
package app.records;

import app.cache.CacheChecker;
import app.home.listeners.DispatchRunnable;
import history.TranslationRecord;
import app.translation.RecordListener;
import app.ui.viewholders.DispatchClickListener;
import app.network.VoxiUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.home.content.view.HomeTranslationRecordSwipeItemLayout;
import com.dalvetro.VoxiGo.home.content.view.SelectableWordTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SavedTranslationAdapter extends BaseAdapter {

    /**
     * Row backgrounds for rows that show an image; getView picks one by position.
     */
    public static final int[] IMAGE_BACKGROUND_IDS = {
            R.drawable.bg_home_translation_image_cream,
            R.drawable.bg_home_translation_image_sage,
            R.drawable.bg_home_translation_image_blue,
            R.drawable.bg_home_translation_image_mint
    };

    public static final int[] PLAIN_BACKGROUND_IDS = {
            R.drawable.bg_home_translation_plain_cream,
            R.drawable.bg_home_translation_plain_sage,
            R.drawable.bg_home_translation_plain_blue,
            R.drawable.bg_home_translation_plain_mint
    };

    // Outcome codes of addRecord
    private static final int STATUS_SAVED = 1;
    private static final int STATUS_DUPLICATE = 2;
    private static final int STATUS_FAILED = 3;

    public ResultHandler playClickHandler;
    /**
     * Besides word selection, its target supplies the activity that addRecord dispatches through;
     * while null, no dispatch happens.
     */
    public ResultHandler wordSelectionHandler;
    public ResultHandler deleteHandler;
    public final Context context;
    public final LayoutInflater inflater;
    public final CacheChecker translationStore;
    public final ArrayList<TranslationRecord> items = new ArrayList<>();
    /**
     * Record id whose row shows the shared icon; -1 by default.
     */
    public long highlightedId = -1L;
    /**
     * Record id whose swipe layout is drawn open; since negative ids mark placeholders and
     * placeholders are never open, the default -1 opens nothing.
     */
    public long openedId = -1L;

    public SavedTranslationAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.translationStore = new CacheChecker(context, 1);
    }

    /**
     * Blank text, a JSON error or a failed write end silently with no toast and no dispatch; a
     * duplicate shows a toast and is still dispatched, like a new save.
     */
    public final void addRecord(String text, String sourceLanguage, String targetLanguage, String imagePath) {
        CacheChecker store = translationStore;
        int status = STATUS_FAILED;
        // Read, check and write happen in one block on the store, so two addRecord calls on this
        // adapter cannot both save the same key.
        synchronized (store) {
            String trimmedText = text.trim();
            if (!trimmedText.isEmpty()) {
                JSONArray records = store.readEntries();
                // Keys combine the trimmed text with both language codes; a stored entry missing a
                // field is compared with an empty string in its place.
                String key = CacheChecker.buildKey(trimmedText, sourceLanguage, targetLanguage);
                boolean duplicate = false;
                // Linear scan that stops at the first match; array items that are not objects are
                // skipped.
                for (int index = 0; index < records.length(); index++) {
                    JSONObject existing = records.optJSONObject(index);
                    if (existing != null && key.equals(CacheChecker.buildKey(existing.optString("text", ""),
                            existing.optString("text_language_code", ""),
                            existing.optString("target_language_code", "")))) {
                        duplicate = true;
                        break;
                    }
                }
                if (duplicate) {
                    status = STATUS_DUPLICATE;
                } else {
                    JSONObject record = new JSONObject();
                    boolean built = true;
                    try {
                        // Each record gets a fresh random id; translation starts empty, and its
                        // language is set to the target.
                        record.put("id", UUID.randomUUID().toString());
                        record.put("text", trimmedText);
                        record.put("text_language_code", sourceLanguage);
                        record.put("target_language_code", targetLanguage);
                        record.put("selected_at", System.currentTimeMillis());
                        record.put("translation", "");
                        record.put("translation_language_code", targetLanguage);
                        String trimmedImagePath = imagePath == null ? "" : imagePath.trim();
                        // Placeholder markers are not stored as image paths
                        record.put("image_url",
                                !trimmedImagePath.isEmpty() && !"__no_image__".equals(trimmedImagePath)
                                        && !"__pending__".equals(trimmedImagePath) ? trimmedImagePath : "");
                        records.put(record);
                    } catch (JSONException e) {
                        built = false;
                    }
                    if (built) {
                        status = store.writeEntries(records) ? STATUS_SAVED : STATUS_FAILED;
                    }
                }
            }
        }
        // Toast and dispatch run after the monitor is released, so UI work never holds the store.
        if (status == STATUS_DUPLICATE) {
            VoxiUtils.showResourceToast(context, R.string.saved_translation_duplicate, VoxiUtils.getToastOffsetPx(context), 0);
        }
        if (status == STATUS_FAILED) {
            return;
        }
        dispatchTranslationIfNeeded(text, sourceLanguage);
    }

    /**
     * Needs both a word selection handler and an activity on its controller; the DispatchRunnable
     * is handed to runWhenLoggedIn rather than run directly here.
     */
    private void dispatchTranslationIfNeeded(String text, String sourceLanguage) {
        if (wordSelectionHandler == null) {
            return;
        }
        // wordSelectionHandler.target must be a RecordListener, or the cast throws.
        HomeActivity activity = ((RecordListener) wordSelectionHandler.target).controller.activity;
        if (activity == null) {
            return;
        }
        activity.runWhenLoggedIn(new DispatchRunnable(activity, text, sourceLanguage, 0));
    }

    /**
     * Converts dp to px with the display density and applies it as the source text's top margin;
     * layouts without margin params are left alone. Example: 18dp at density 2.75 gives 49.5,
     * rounded to 50px.
     */
    public final void setItemTopMargin(RecordItemHolder holder, int topMarginDp) {
        View view = holder.sourceText;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
        int topMarginPx = Math.round(topMarginDp
                * context.getResources().getDisplayMetrics().density);
        // Skipping an unchanged margin avoids setLayoutParams, which requests a fresh layout on
        // each call.
        if (marginParams.topMargin == topMarginPx) {
            return;
        }
        marginParams.topMargin = topMarginPx;
        view.setLayoutParams(marginParams);
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return items.get(position).recordId;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        RecordItemHolder holder;
        // The holder is created and stored in the view tag only on first inflation; recycled views
        // reuse it.
        if (convertView == null) {
            view = inflater.inflate(R.layout.home_record_item, parent, false);
            holder = new RecordItemHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (RecordItemHolder) convertView.getTag();
        }

        String sourceLanguage;
        String targetLanguage;
        long timestamp;
        TranslationRecord record = items.get(position);
        sourceLanguage = record.sourceLanguageCode;
        targetLanguage = record.translatedLanguageCode;
        timestamp = record.createdAt;
        boolean isHighlighted = record.recordId == highlightedId;
        boolean isPlaceholder = record.recordId < 0L;
        // A placeholder never opens, even if openedId matches its id.
        boolean isOpen = !isPlaceholder && record.recordId == openedId;
        File imageFile = record.hasImageFile() ? new File(record.imageUrl) : null;
        // The image counts only if imageUrl names an existing regular file.
        boolean hasImage = imageFile != null && imageFile.exists() && imageFile.isFile();
        if (hasImage) {
            // decodeFile gives no bitmap for an unreadable file.
            // The row then falls back to the plain layout.
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            if (bitmap != null) {
                holder.icon.setImageBitmap(bitmap);
            } else {
                holder.icon.setImageDrawable(null);
                hasImage = false;
            }
        } else {
            holder.icon.setImageDrawable(null);
        }
        // Icon and translation view are shown only when a bitmap was actually decoded.
        holder.icon.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        holder.translation.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        // Placeholders can't be swiped; the listener is rebuilt on each bind so a recycled row
        // acts on this record.
        holder.swipeLayout.setSwipeEnabled(!isPlaceholder);
        holder.swipeLayout.setOnSwipeStateChangeListener(new RecordAction(this, isPlaceholder, record));
        // Open state is reapplied every bind so a recycled view does not keep a previous row's
        // state.
        holder.swipeLayout.setOpen(isOpen, false);
        holder.title.setVisibility(isPlaceholder ? View.GONE : View.VISIBLE);
        holder.title.setOnClickListener(isPlaceholder ? null : new ClickHandler(this, holder, record, 0));

        holder.card.setCardBackgroundColor(Color.TRANSPARENT);

        int[] backgrounds = hasImage ? IMAGE_BACKGROUND_IDS : PLAIN_BACKGROUND_IDS;
        // Cycles by position: with four drawables, position 5 uses index 1; floorMod keeps the
        // index non-negative and the empty check avoids a modulo by zero.
        int backgroundRes = backgrounds.length == 0
                ? 0
                : backgrounds[Math.floorMod(position, backgrounds.length)];
        holder.divider.setBackgroundResource(backgroundRes);

        String sourceCopy = record.sourceText;
        // Source and target text views each get a TextCallback for this record, constructed with 0
        // and 1 respectively.
        holder.sourceText.setInteractiveText(sourceCopy);
        holder.sourceText.setOnWordSelectionListener(new TextCallback(this, record, 0));
        String targetCopy = record.translatedText;
        holder.targetText.setInteractiveText(targetCopy);
        holder.targetText.setOnWordSelectionListener(new TextCallback(this, record, 1));

        TextView subtitle = holder.subtitle;
        TextView time = holder.time;
        AppCompatImageView deleteIcon = holder.deleteIcon;
        // Placeholder rows hide time, subtitle, target text and delete icon, drop the top margin
        // and return before any language or time text is built.
        if (isPlaceholder) {
            time.setVisibility(View.GONE);
            subtitle.setVisibility(View.GONE);
            holder.targetText.setVisibility(View.GONE);
            setItemTopMargin(holder, 0);
            deleteIcon.setVisibility(View.GONE);
            deleteIcon.setOnClickListener(null);
            return view;
        }

        // These views must be shown again because the recycled row may have been a placeholder.
        time.setVisibility(View.VISIBLE);
        subtitle.setVisibility(View.VISIBLE);
        holder.targetText.setVisibility(View.VISIBLE);
        setItemTopMargin(holder, 18);

        // Builds a label such as "English → French" from codes en and fr shown in an English
        // primary locale; an empty display name falls back to the raw code.
        StringBuilder languageText = new StringBuilder();
        String sourceLanguageName = Locale.forLanguageTag(sourceLanguage)
                .getDisplayLanguage(VoxiUtils.getPrimaryLocale(context.getResources().getConfiguration()));
        if (sourceLanguageName == null || sourceLanguageName.trim().isEmpty()) {
            sourceLanguageName = sourceLanguage;
        }
        languageText.append(sourceLanguageName).append(" \u2192 ");
        String targetLanguageName = Locale.forLanguageTag(targetLanguage)
                .getDisplayLanguage(VoxiUtils.getPrimaryLocale(context.getResources().getConfiguration()));
        if (targetLanguageName == null || targetLanguageName.trim().isEmpty()) {
            targetLanguageName = targetLanguage;
        }
        languageText.append(targetLanguageName);
        time.setText(languageText.toString());
        // Accessibility services read the record's languagePair instead of the displayed names.
        time.setContentDescription(record.languagePair);

        long timeText = timestamp;
        // A timestamp of zero or less shows the unknown-time string without calling
        // formatRelativeTime.
        String relativeTime = timeText <= 0L
                ? context.getString(R.string.home_saved_translation_time_unknown)
                : VoxiUtils.formatRelativeTime(
                context,
                timeText,
                R.string.home_saved_translation_time_unknown,
                R.plurals.saved_translation_minutes_ago,
                R.plurals.saved_translation_hours_ago,
                R.plurals.saved_translation_days_ago);
        subtitle.setText(relativeTime);
        deleteIcon.setVisibility(View.VISIBLE);
        deleteIcon.setContentDescription(context.getString(R.string.home_saved_translation_delete));
        // The highlighted row gets the shared icon, every other row the share icon.
        deleteIcon.setImageResource(isHighlighted
                ? R.drawable.ic_home_translation_shared
                : R.drawable.ic_home_translation_share);
        // A new DispatchClickListener per bind ties the click to this record.
        deleteIcon.setOnClickListener(new DispatchClickListener(this, 1, record));
        return view;
    }
}
