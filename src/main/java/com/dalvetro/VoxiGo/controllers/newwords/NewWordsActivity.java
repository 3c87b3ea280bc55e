/*
 * Shows saved words (TranslationDraft entries) filtered by display language and search text,
 * speaks a word through an external audio output, and fetches a picture for each word. onCreate
 * wires the views and a TaggedHolder named manager, then asks manager to refresh the word list;
 * refreshList copies the matching entries of allWords into visibleWords and the adapter's items.
 * Playback is guarded by requestSeq and pendingKey: every start or stop bumps the sequence, so
 * speech and file callbacks carrying an older id are dropped by isCurrentRequest. Audio and images
 * are cached under the app's files directory in new_words_audio and new_words_images with
 * SHA-256-based names, and deleteCachedFile deletes only paths inside those folders. A long
 * leftward swipe starting at the right edge leads back to the home screen, through the side panel
 * when one exists.
 */
package com.dalvetro.VoxiGo.controllers.newwords;

import app.newwords.callbacks.EmojiCompatListener;
import app.newwords.callbacks.NewWordListAdapter;
import app.newwords.callbacks.NewWordsAudioCallback;
import app.newwords.callbacks.NewWordsCallbacks;
import app.newwords.callbacks.NewWordsClickListener;
import app.newwords.callbacks.NewWordsFailureHandler;
import app.newwords.callbacks.NewWordsItemTask;
import app.newwords.callbacks.NewWordsRecordTask;
import app.newwords.callbacks.NewWordsTask;

import app.payment.ResultDispatcher;

import app.wrapper.TaggedHolder;

import app.translation.NamedThreadFactory;

import app.newwords.callbacks.WordSpeechCallback;

import app.logview.EdgeSlidePanel;
import app.logview.Edge;

import app.network.ApiClient;
import app.network.ApiTask;
import app.network.TrackCommandTask;
import app.network.TtsAudioPlayer;
import app.network.VoxiUtils;

import app.home.listeners.VolumeUpdateTask;

import androidx.core.content.ContextCompat;

import history.TranslationDraft;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.newwords.view.NewWordsSearchView;
import com.dalvetro.VoxiGo.gesture.BaseSwipeBackActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NewWordsActivity extends BaseSwipeBackActivity {
    /**
     * Built with this activity passed twice; supplies language display names and image URL
     * updates, and is null-checked before refreshList, updateLanguageLabel and
     * applyDownloadedImage use it.
     */
    public TaggedHolder manager;
    public NewWordListAdapter adapter;
    public View emptyView;
    public TextView statusText;
    public TextView countText;
    public View languageButton;
    public TextView languageLabel;
    public NewWordsSearchView searchView;
    public View actionButton;
    public EdgeSlidePanel sidePanel;
    /**
     * Set once the edge swipe fires so the gesture cannot fire twice; only onStart clears it
     * again.
     */
    public boolean backTriggered;
    /**
     * True while the current gesture began inside the zone accepted by inSafeArea; cleared on up
     * or cancel.
     */
    public boolean edgeTouch;
    public float touchDownX;
    public float touchDownY;

    /**
     * Full unfiltered word list; refreshList filters it, and currentEntry and replaceEntry look
     * entries up in it by adapter key.
     */
    public final ArrayList allWords = new ArrayList();
    /**
     * Subset kept by the last refreshList, holding the same entries as the adapter's items.
     */
    public final ArrayList visibleWords = new ArrayList();

    public final HashSet seenKeys = new HashSet();
    /**
     * Keys with an image fetch in flight; a failed add stops a duplicate request, and the key is
     * removed once the image is applied or when no request can be made.
     */
    public final HashSet pendingImageKeys = new HashSet();
    /**
     * While true, updateActionButton disables and dims the action button.
     */
    public boolean loading;
    /**
     * While empty, refreshList shows no words at all and the language button is disabled.
     */
    public List languageChoices = Collections.emptyList();
    /**
     * Overwritten in onCreate from saved state or the default locale.
     */
    public String languageCode = "zh";
    public String searchQuery = "";
    /**
     * One worker thread with a one-slot queue and DiscardOldestPolicy: while a task runs and
     * another waits, a new submit evicts the waiting one. With three quick plays, the first runs,
     * the second is queued, then the third replaces the second, so at most one playback is
     * pending.
     */
    public final ThreadPoolExecutor imageExecutor = new ThreadPoolExecutor(
           1, 1, 0L, TimeUnit.MILLISECONDS,
           new ArrayBlockingQueue(Math.max(1, 1)),
            new NamedThreadFactory(3),
            new ThreadPoolExecutor.DiscardOldestPolicy()
    );

    /**
     * Shared player; onStart installs this activity's listener and releaseAudio removes it.
     */
    public final TtsAudioPlayer audioPlayer = TtsAudioPlayer.INSTANCE;
    /**
     * Incremented by every stopPlayback and every new playWord request, so each request id is used
     * only once.
     */
    public long requestSeq;

    public boolean flagPending;

    /**
     * Uptime in milliseconds of the last "no audio output" toast, used to keep toasts at least
     * 2000 ms apart.
     */
    public long lastToastTime;

    /**
     * Adapter key of the word whose audio is loading or playing, null when idle;
     * refreshPlayingState mirrors it into the adapter's selectedKey.
     */
    public String pendingKey;
    /**
     * Removed from the side panel in openHome and onDestroy so it does not run after the screen is
     * left.
     */
    public final NewWordsTask dismissRunnable = new NewWordsTask(this,2);
    /**
     * Registered as a field initializer because androidx requires registerForActivityResult to be
     * called before the activity reaches STARTED.
     */
    public final androidx.activity.result.ActivityResultLauncher permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new NewWordsCallbacks(this));


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_words);
        VoxiUtils.setLightStatusBars(getWindow(), true);
        VoxiUtils.applyPaddingFlags(findViewById(R.id.root), true, true, true, true);

        manager = new TaggedHolder(this, this);
        // A restored state keeps the user's chosen language; otherwise the default locale's tag is
        // used, falling back to its bare language when the tag is blank.
        if (savedInstanceState != null) {
            languageCode = EmojiCompatListener.normalizeLanguageCode(savedInstanceState.getString("display_language_code"));
        } else {
            Locale locale = Locale.getDefault();
            String tag = locale.toLanguageTag();
            languageCode = EmojiCompatListener.normalizeLanguageCode(
                    tag == null || tag.trim().isEmpty() ? locale.getLanguage() : tag);
        }
        String savedQuery = savedInstanceState != null ? savedInstanceState.getString("search_query") : null;
        // Defaults to an empty string so later trim and contains calls never see null.
        searchQuery = savedQuery != null ? savedQuery : "";

        ImageButton backButton = findViewById(R.id.backButton);
        emptyView = findViewById(R.id.emptyView);
        statusText = findViewById(R.id.statusText);
        countText = findViewById(R.id.countText);
        languageButton = findViewById(R.id.languageButton);
        languageLabel = findViewById(R.id.languageLabel);
        searchView = findViewById(R.id.searchView);
        actionButton = findViewById(R.id.actionButton);

        backButton.setImageResource(R.drawable.ic_scene_back);
        backButton.setImageTintList(null);
        backButton.setOnClickListener(new NewWordsClickListener(this,0) );
        if (actionButton != null)
        {
            actionButton.setOnClickListener(new NewWordsClickListener(this,1) );
        }
        if (languageButton != null)
        {
            languageButton.setOnClickListener(new NewWordsClickListener(this,2) );
        }
        if (searchView != null) {
            searchView.setOnQueryChangedListener(new NewWordsCallbacks(this));
            searchView.setQuery(searchQuery);
        }

        // Initial state before any words arrive: zero count, idle status, action button matching
        // loading.
        updateLanguageLabel();
        if (countText != null) {
            countText.setText(getString(R.string.new_words_count, 0));
        }
        if (statusText != null) {
            statusText.setText(R.string.new_words_status_idle);
        }
        updateActionButton();

        // 创建侧边面板
        if (sidePanel == null) {
            // The panel is built only when the peek drawable resolves; otherwise sidePanel stays
            // null and the edge swipe calls openHome directly.
            Drawable peekIcon = ContextCompat.getDrawable(this, R.drawable.ic_side_panel_peek);
            if (peekIcon != null) {
                sidePanel = new EdgeSlidePanel(this,
                        this.getString(R.string.side_panel_drag_hint), peekIcon);
                sidePanel.setEdge(Edge.RIGHT);
                sidePanel.setVerticalSlideEnabled(true);
                // 设置委托
                sidePanel.setDelegate(new NewWordsCallbacks(this));
                // 将面板添加到内容视图的右侧垂直居中位置
                ViewGroup rootView = findViewById(android.R.id.content);
                // Added only when the content root is a FrameLayout, where END with
                // CENTER_VERTICAL pins it to the right edge, centered vertically.
                if (rootView instanceof FrameLayout) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    ((FrameLayout) rootView).addView(sidePanel, params);
                }
            }
        }

        // The three callbacks are attached right after construction, before the list can show
        // rows.
        adapter = new NewWordListAdapter(getLayoutInflater(),manager);

        adapter.swipeCallback = new NewWordsCallbacks(this);
        adapter.itemCallback = new NewWordsCallbacks(this);
        adapter.actionCallback = new NewWordsCallbacks(this);

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        if (emptyView != null) {
            listView.setEmptyView(emptyView);
        }
        // Called last because refreshList returns early while adapter or manager is still null.
        manager.refreshWordList();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read back in onCreate.
        outState.putString("display_language_code", languageCode);
        outState.putString("search_query", searchQuery);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Re-arms the edge swipe when the user comes back to this screen.
        backTriggered = false;
        audioPlayer.listener = new NewWordsCallbacks(this);
        // Queued on the player's own executor; volume is raised to 1.35 and output routed to the
        // preferred external device, which releaseAudio later undoes with 1.0 and a null route.
        audioPlayer.executor.execute(new TrackCommandTask(audioPlayer, 0));
        audioPlayer.executor.execute(new VolumeUpdateTask(audioPlayer, 1.35f, 1));
        audioPlayer.routeToDeviceAsync(findPreferredDevice(),true,2);

        EdgeSlidePanel p= sidePanel;
        if (p != null) {
            p.reset();
        }
    }

    @Override
    public final void onStop() {
        // Stopping first bumps requestSeq, so speech answers arriving after the screen stops are
        // dropped.
        stopPlayback();
        releaseAudio();
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        stopPlayback();
        releaseAudio();
        if (sidePanel != null) {
            sidePanel.removeCallbacks(dismissRunnable);
        }
        // 移除侧边面板
        EdgeSlidePanel p= sidePanel;
        if (p != null) {
            if (p.getParent() instanceof ViewGroup) {
                ((ViewGroup) p.getParent()).removeView(p);
            }
            sidePanel = null;
        }
        // shutdownNow interrupts a running playback task and drops a queued one, so none outlives
        // the activity.
        imageExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Toggles a word's audio: tapping the word already pending stops it; otherwise any current
     * audio is stopped, the text and a language tag (source name, then target name, then zh-CN)
     * are chosen, and an external output is required or a throttled toast shows instead. A new
     * request id is taken, a cached mp3 is played directly, and otherwise speech is requested and
     * handed to WordSpeechCallback together with the destination file.
     */
    public final void playWord(TranslationDraft draft) {
        // 切换到主线程执行
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread the call is handed to the UI thread through NewWordsItemTask and
            // returns, since the fields used below are read on the UI thread.
            runOnUiThread(new NewWordsItemTask(this, draft,1) );
            return;
        }
        String key = NewWordListAdapter.keyOf(draft);
        // Same key as the word in progress means a second tap, which only stops.
        if (key.equals(pendingKey)) {
            stopPlayback();
            return;
        }
        stopPlayback();
        String text = draft.targetCode.trim();
        String lang = normalizeLangTag(draft.sourceName);
        if (lang.isEmpty()) lang = normalizeLangTag(draft.targetName);
        if (lang.isEmpty()) lang = "zh-CN";
        if (text.isEmpty() || lang.isEmpty()) return;
        if (findPreferredDevice() == null) {
            showToastThrottled();
            return;
        }
        // For example requestSeq 4 becomes 5; any answer still tagged 4 then fails
        // isCurrentRequest and is ignored.
        long requestId = ++requestSeq;
        pendingKey = key;
        refreshPlayingState();

        // The same text and language always map to the same file, so a word spoken once plays
        // later without a network call.
        File localFile = audioFileFor(text, lang);
        if (localFile.exists() && localFile.isFile()) {
            playIfCurrent(key, localFile, requestId);
            return;
        }
        ApiClient.INSTANCE.textToSpeech(
                text,
                lang,
                new WordSpeechCallback(this, requestId, key, ApiClient.INSTANCE, localFile),
                new NewWordsAudioCallback(this, requestId, key)
        );
    }

    /**
     * Bumping the sequence invalidates every outstanding request id, including one for the same
     * word that could otherwise match pendingKey again.
     */
    public final void stopPlayback() {
        requestSeq++;
        audioPlayer.stop();
        pendingKey = null;
        refreshPlayingState();
    }

    /**
     * Runs the play task only if this request is still the newest; a missing file just clears the
     * pending state.
     */
    public final void playIfCurrent(String key, File audioFile, long requestId) {
        if (!isCurrentRequest(requestId, key)) return;
        if (!audioFile.exists() || !audioFile.isFile()) {
            clearPendingIfCurrent(requestId, key);
            return;
        }
        imageExecutor.execute(new NewWordsRecordTask(this,key, audioFile, requestId) );
    }

    /**
     * Both must match: the key alone is not enough, because replaying the same word issues a new
     * id.
     */
    public final boolean isCurrentRequest(long requestId, String key) {
        return requestId == requestSeq && key.equals(pendingKey);
    }

    /**
     * Ignores stale requests so a late failure cannot clear the state of a newer request.
     */
    public final void clearPendingIfCurrent(long requestId, String key) {
        if (!isCurrentRequest(requestId, key)) return;
        pendingKey = null;
        refreshPlayingState();
    }


    /**
     * With no language choices the label comes from manager, or is "ZH" while manager is null;
     * otherwise it is the language's name in its own language, so for "fr" the display name is the
     * French word for French. The button is then disabled and dimmed to 0.45 alpha when there is
     * nothing to choose.
     */
    public final void updateLanguageLabel() {
        if (languageLabel == null) return;
        String label;
        if (languageChoices.isEmpty()) {
            label = manager == null
                    ? "zh".toUpperCase(Locale.US)
                    : manager.getDisplayLanguage2(languageCode);
        } else {
            String normalized = EmojiCompatListener.normalizeLanguageCode(languageCode);
            Locale locale = Locale.forLanguageTag(normalized);
            label = EmojiCompatListener.toLanguageLabel(locale.getDisplayLanguage(locale), normalized);
        }
        languageLabel.setText(label);
        if (languageButton != null) {
            languageButton.setEnabled(!languageChoices.isEmpty());
            languageButton.setAlpha(languageChoices.isEmpty() ? 0.45f : 1f);
            languageButton.setContentDescription(getString(R.string.new_words_language_description, label));
        }
    }

    public final void updateActionButton() {
        if (actionButton == null) return;
        actionButton.setEnabled(!loading);
        actionButton.setAlpha(loading ? 0.6f : 1f);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity in the task and finishes the
     * activities above it; the zero transitions suppress the animation.
     */
    public final void openHome() {
        if (sidePanel!= null) {
            sidePanel.removeCallbacks(dismissRunnable);
        }
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Tracks a gesture from ACTION_DOWN inside the edge zone to ACTION_UP; it fires when the
     * finger moved left at least 96 dp and more than 1.2 times its vertical distance. At density
     * 2.75 that is 264 px, so dx = -300 with dy = 200 fires (300 > 240), while dy = 260 does not
     * (300 < 312). The event always reaches super; the return is true if either handled it.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // 从右侧边缘向左滑动时返回首页，事件仍交给系统分发
        boolean handled = false;
        // After firing, only up or cancel are tracked, to clear the edge flag.
        if (backTriggered) {
            if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL || ev.getActionMasked() == MotionEvent.ACTION_UP) {
                edgeTouch = false;
            }
        } else {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = ev.getRawX();
                    touchDownY = ev.getRawY();
                    edgeTouch = inSafeArea(touchDownX, touchDownY);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    edgeTouch = false;
                    break;
                case MotionEvent.ACTION_UP:
                    if (edgeTouch) {
                        edgeTouch = false;
                        float dx = ev.getRawX() - touchDownX;
                        float dy = ev.getRawY() - touchDownY;
                        if (dx <= -Math.round(96.0f * getResources().getDisplayMetrics().density) && Math.abs(dx) > Math.abs(dy) * 1.2f) {
                            handled = true;
                            if (!backTriggered) {
                                backTriggered = true;
                                if (sidePanel == null) {
                                    openHome();
                                } else {
                                    // With a panel, it expands first and a NewWordsTask is given
                                    // to run when it finishes.
                                    sidePanel.expand(new NewWordsTask(this,0) );
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        boolean consumed = super.dispatchTouchEvent(ev);
        return handled || consumed;
    }

   /**
    * True when the touch lands on the shown side panel, or within the rightmost 72 dp of the
    * window and not on a visible list row. At density 3 with the decor at x 0 and 1080 px wide,
    * rawX must lie between 864 and 1080.
    */
   private boolean inSafeArea(float rawX, float rawY) {
        // 面板激活优先判断
        View p = sidePanel;
        if (p != null && p.isShown() && isPointInView(p, rawX, rawY)) {
            return true;
        }
        // 根布局判断
        View root = getWindow().getDecorView();
        // Before the window is laid out no edge zone exists, so no swipe can start.
        if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0) return false;
        int edgeWidth = Math.round(72.0f * getResources().getDisplayMetrics().density);
        int[] rootLoc = new int[2];
        root.getLocationOnScreen(rootLoc);
        if ( (rawX < rootLoc[0] + root.getWidth() - edgeWidth) || rawX > rootLoc[0] + root.getWidth() || rawY < rootLoc[1] || rawY > rootLoc[1] + root.getHeight() )
        {
            return false;
        }
        // 如果ListView可见
        ListView lvView = findViewById(R.id.listView);
        // With no visible list there are no rows to exclude.
        if(lvView==null || lvView.isShown()==false)
            return true;
        // 排除ListView内部的item
        for (int i = 0; i < lvView.getChildCount(); i++) {
            View child = lvView.getChildAt(i);
            if (child != null && isPointInView(child, rawX, rawY)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Bounds are inclusive on every side; a view with zero width or height never contains a point.
     */
    public static boolean isPointInView(View v,float x, float y) {
        if (v.getWidth() <= 0 || v.getHeight() <= 0) {
            return false;
        }
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return x >= loc[0] && x <= loc[0] + v.getWidth() && y >= loc[1] && y <= loc[1] + v.getHeight();
    }

    /**
     * Keeps an entry when its normalized source name equals the normalized display language and,
     * for a non-empty query, the query appears in its target code, source text or either
     * language's display name. A query " Cat " becomes "cat" and matches the target code
     * "Wildcat". Results go to visibleWords and the adapter, then the count, status and buttons
     * are refreshed.
     */
    public final void refreshList() {
        if (adapter == null || this.manager==null)
            return;
        ArrayList source = allWords;
        List filtered;
        if (languageChoices.isEmpty()){
            filtered = Collections.emptyList();
        }else{
            String displayLanguage = languageCode;
            String query = searchQuery;

            String normalizedLanguage = EmojiCompatListener.normalizeLanguageCode(displayLanguage);
            String normalizedQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
            filtered= new ArrayList();
            for (TranslationDraft draft : (List<TranslationDraft>)source) {
                if (!normalizedLanguage.equals(EmojiCompatListener.normalizeLanguageCode(draft.sourceName))) continue;
                if (!normalizedQuery.isEmpty()
                        && !draft.targetCode.toLowerCase(Locale.ROOT).contains(normalizedQuery)
                        && ! draft.sourceText.toLowerCase(Locale.ROOT).contains(normalizedQuery)
                        && !manager.getDisplayLanguage2(draft.sourceName).toLowerCase(Locale.ROOT).contains(normalizedQuery)
                        && !manager.getDisplayLanguage2(draft.targetName).toLowerCase(Locale.ROOT).contains(normalizedQuery)) continue;

                filtered.add(draft);
            }
        }
        // 获取更新的lists
        visibleWords.clear();
        visibleWords.addAll(filtered);
        NewWordListAdapter listAdapter = adapter;
        ArrayList drafts = listAdapter.items;
        drafts.clear();
        drafts.addAll(filtered);
        // 已展开的条目不在新列表中时清除
        if (!listAdapter.swipedKey.isEmpty()) {
            String openedKey = listAdapter.swipedKey;
            Iterator iterator = drafts.iterator();
            boolean found = false;
            while (iterator.hasNext()) {
                if (openedKey.equals(NewWordListAdapter.keyOf((TranslationDraft) iterator.next()))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                listAdapter.swipedKey = "";
            }
        }
        listAdapter.notifyDataSetChanged();

        // Re-applies the playing highlight to the rebuilt rows.
        refreshPlayingState();
        int count = filtered.size();
        if (countText != null) {
            countText.setText(getString(R.string.new_words_count, count));
        }
        if (statusText != null) {
            statusText.setText(R.string.new_words_status_idle);
        }
        updateActionButton();
    }

    /**
     * Notifies the adapter only when the selected key actually changes, avoiding redundant
     * redraws; null maps to the empty key.
     */
    public final void refreshPlayingState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new NewWordsTask(this,3) );
            return;
        }
        NewWordListAdapter listAdapter = adapter;
        if (listAdapter != null) {
            String key = pendingKey;
            if (key == null) {
                key = "";
            }
            if (!listAdapter.selectedKey.equals(key)) {
                listAdapter.selectedKey = key;
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Skips the no-image marker and a local image file that exists; an http or https URL is
     * downloaded, and anything else triggers an image request for the word and its language.
     * pendingImageKeys ensures one request per key at a time.
     */
    public final void fetchImageIfNeeded(TranslationDraft draft) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new NewWordsItemTask(this, draft,0) );
            return;
        }
        String imageUrl = draft.imageUrl;
        if ("__no_image__".equals(imageUrl)) {
            return;
        }
        // 本地图片文件已存在时无需获取
        String trimmed = imageUrl == null ? "" : imageUrl.trim();
        if (!trimmed.isEmpty() && !"__no_image__".equals(trimmed) && !isHttpUrl(trimmed)) {
            File localFile = new File(trimmed);
            if (localFile.exists() && localFile.isFile()) {
                return;
            }
        }
        String key = NewWordListAdapter.keyOf(draft);
        if (!pendingImageKeys.add(key)) {
            return;
        }
        imageUrl = imageUrl.trim();
        if (isHttpUrl(imageUrl)) {
            downloadImage(draft, key, imageUrl);
            return;
        }
        // 如果URL为空或者本地文件不存在
        String target = draft.targetCode.trim();
        String language = normalizeLangTag(draft.sourceName);
        // The key is released at once so a later call can retry when text or language become
        // available.
        if (target.isEmpty() || language.isEmpty()) {
            pendingImageKeys.remove(key);
            return;
        }
        ApiClient.INSTANCE.requestWordImage(
                target,
                language,
                new ApiTask(this, ApiClient.INSTANCE,  draft, key),
                new NewWordsFailureHandler(this, key, 0)
        );
    }

    /**
     * Case-insensitive check after trimming; null counts as not a URL.
     */
    public static boolean isHttpUrl(String value) {
        String trimmed = value == null ? "" : value.trim().toLowerCase(Locale.US);
        return trimmed.startsWith("https://") || trimmed.startsWith("http://");
    }

    /**
     * The file name is the SHA-256 of key and URL plus a suffix, so the same draft and URL always
     * map to one file and an existing copy is applied without downloading.
     */
    public final void downloadImage(TranslationDraft draft, String key, String url) {
        File dir = new File(getFilesDir(), "new_words_images");
        String filename = sha256Hex(NewWordListAdapter.keyOf(draft) + "|" + url);
        filename += imageSuffixFor(url);
        File imageFile = new File(dir, filename);
        if (imageFile.exists() && imageFile.isFile()) {
            applyDownloadedImage(draft, key, imageFile.getAbsolutePath());
            return;
        }
        ApiClient.INSTANCE.fetchText(
                url,
                imageFile.getAbsolutePath(),
                new ResultDispatcher(this,draft, key,11), new ResultDispatcher(this,key,  imageFile,12));
    }

    private static String imageSuffixFor(String url) {
        String name = url.trim();
        int q = name.indexOf('?');
        if (q >= 0) name = name.substring(0, q);
        q = name.indexOf('#');
        if (q >= 0) name = name.substring(0, q);
        int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String suffix = name.substring(dot).toLowerCase(Locale.US);
            switch (suffix) {
                case ".jpg":
                case ".jpeg":
                case ".png":
                case ".webp":
                    return suffix;
            }
        }
        return ".jpg";
    }

    public final void applyDownloadedImage(TranslationDraft draft, String key, String imagePath) {
        // Removed first so that every early return below still frees the key.
        pendingImageKeys.remove(key);
        if (manager == null || imagePath.trim().isEmpty()) return;
        // Uses the newest copy of the entry, since another answer may have replaced it while the
        // download ran; a null result drops the file from the cache.
        TranslationDraft updated = manager.updateImageUrl(currentEntry(draft, key), imagePath);
        if (updated == null) {
            deleteCachedFile(new File(imagePath), "new_words_images");
            return;
        }
        replaceEntry(updated, key);
        refreshList();
    }

    /** The row's draft as it stands now: an answer that came in meanwhile may have changed it. */
    public final TranslationDraft currentEntry(TranslationDraft draft, String key) {
        for (Object entry : allWords) {
            if (key.equals(NewWordListAdapter.keyOf((TranslationDraft) entry))) {
                return (TranslationDraft) entry;
            }
        }
        // Falls back to the passed draft when the key is no longer in allWords.
        return draft;
    }

    /**
     * Replaces only the first entry with this key; does nothing if the entry was removed
     * meanwhile.
     */
    public final void replaceEntry(TranslationDraft updated, String key) {
        for (int i = 0; i < allWords.size(); i++) {
            if (key.equals(NewWordListAdapter.keyOf((TranslationDraft)allWords.get(i)))) {
                allWords.set(i, updated);
                return;
            }
        }
    }

    /**
     * For each draft, removes its cached image and mp3; the text and language tag must be derived
     * exactly as in playWord, or audioFileFor yields another name and the audio file stays behind.
     */
    public final void deleteCachedMedia(List drafts) {
        for (TranslationDraft draft : (List<TranslationDraft>)drafts) {
            deleteCachedFile(new File(draft.imageUrl), "new_words_images");

            String lang = draft.targetCode.trim();
            String langCode = normalizeLangTag(draft.sourceName);
            if (langCode.isEmpty()) langCode = normalizeLangTag(draft.targetName);
            if (langCode.isEmpty()) langCode = "zh-CN";
            if (!lang.isEmpty() && !langCode.isEmpty()) {
                deleteCachedFile(audioFileFor(lang, langCode), "new_words_audio");
            }
        }
    }

    public final void deleteCachedFile(File file, String subdir) {
        try {
            File root = new File(getFilesDir(), subdir);
            // Canonical paths resolve ".." and symlinks, and the trailing separator keeps a
            // sibling such as "new_words_images2" from passing the prefix test; on IOException the
            // file is kept.
            String rootPath = root.getCanonicalPath() + File.separator;
            String targetPath = file.getCanonicalPath();
            if (targetPath.startsWith(rootPath) && file.exists() && file.isFile()) {
                file.delete();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * The readable prefix replaces path-unsafe characters and collapses runs of whitespace: "What?
     * is  it" becomes "What_ is it", capped at 60 characters. The hash covers language and text,
     * so the same text in two languages gets two files.
     */
    public final File audioFileFor(String text, String lang) {
        File dir = new File(getFilesDir(), "new_words_audio");
        String titled = text.trim().replaceAll("[/\\\\?%*|\"<>:\\n\\r\\t]+", "_").replaceAll("\\s{2,}", " ");
        if (titled.isEmpty()) titled = "audio";
        if (titled.length() > 60) titled = titled.substring(0, 60).trim();
        if (titled.isEmpty()) titled = "audio";
        return new File(dir, titled + "_" + sha256Hex(lang + "|" + text) + ".mp3");
    }

    /**
     * Among the listed outputs the highest score wins; the strict comparison keeps the first
     * device seen among equal scores, and null comes back when only outputs outside the list
     * exist, which playWord answers with a toast.
     */
    public final AudioDeviceInfo findPreferredDevice() {
        AudioManager manager = getSystemService(AudioManager.class);
        if (manager == null) return null;
        AudioDeviceInfo[] outputs = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        AudioDeviceInfo best = null;
        int bestScore = Integer.MIN_VALUE;
        for (AudioDeviceInfo device : outputs) {
            // 蓝牙 A2DP 优先，其次 BLE，再次有线与 USB，其余外接输出最低；内置扬声器不参与
            int deviceScore;
            switch (device.getType())
            {
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    deviceScore = 5;
                    break;
                case AudioDeviceInfo.TYPE_BLE_HEADSET:
                case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                    deviceScore = 4;
                    break;
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_DEVICE:
                case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    deviceScore = 3;
                    break;
                case AudioDeviceInfo.TYPE_LINE_ANALOG:
                case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                case AudioDeviceInfo.TYPE_HDMI:
                case AudioDeviceInfo.TYPE_HDMI_ARC:
                case AudioDeviceInfo.TYPE_AUX_LINE:
                case AudioDeviceInfo.TYPE_BUS:
                case AudioDeviceInfo.TYPE_HEARING_AID:
                case AudioDeviceInfo.TYPE_HDMI_EARC:
                    deviceScore = 2;
                    break;
                default:
                    continue;
            }
            if (best == null || deviceScore > bestScore) {
                best = device;
                bestScore = deviceScore;
            }
        }
        return best;
    }

    /**
     * On the main thread a second call within 2000 ms is dropped: after a toast at 10000, a call
     * at 11500 is skipped and one at 12000 shows. Other threads hand off to the UI thread through
     * NewWordsTask.
     */
    public final void showToastThrottled() {
        // 优先 UI 线程
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            long now = SystemClock.uptimeMillis();
            if (now - lastToastTime < 2000L) return;
            lastToastTime = now;
            VoxiUtils.showResourceToast(this, R.string.audio_output_unavailable, VoxiUtils.getToastOffsetPx(this), 0);
        }
        else {
            runOnUiThread(new NewWordsTask(this,1) );
        }
    }

    /**
     * Clears the listener so the shared player no longer calls into this activity, and restores
     * the volume and routing set in onStart.
     */
    public final void releaseAudio() {
        audioPlayer.stop();
        audioPlayer.listener = null;
        audioPlayer.executor.execute(new TrackCommandTask(audioPlayer, 0));
        audioPlayer.executor.execute(new VolumeUpdateTask(audioPlayer, 1.0f, 1));
        audioPlayer.routeToDeviceAsync(null,false,2);
    }

    /**
     * "en_US" becomes "en-US"; null becomes an empty string, which callers treat as no language.
     */
    public static String normalizeLangTag(String value) {
        return value == null ? "" : value.trim().replace('_', '-');
    }

    /**
     * Writes each of the 32 digest bytes as two lowercase hex digits taken from its high and low
     * nibble, giving 64 characters; masking with 0xf keeps negative bytes correct. Without SHA-256
     * the shorter hex hashCode is used instead.
     */
    public static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(value.hashCode());
        }
    }

    public static final int DEFAULT_INDEX;

    static {
        DEFAULT_INDEX = 0;
    }
}
