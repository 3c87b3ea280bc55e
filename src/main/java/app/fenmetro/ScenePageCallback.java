/*
 * Applies the response of one scene page request to a SceneListState. Both outcomes first check
 * that the stored request value still equals the state's version, so a reply that arrives after a
 * reset changes nothing. onError clears the busy flags, marks hasError for load mode 3, and shows
 * a toast for other modes while that list is on screen. onSuccess updates the activity's counters,
 * parses the items into SceneItem objects, replaces or appends them, and sets page, hasMore and
 * loading before redrawing.
 */
package app.fenmetro;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.fenmetro.FenmeTroActivity;

import app.compat.ObjectAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.network.VoxiUtils;
import app.network.ErrorCallback2;
import app.network.SuccessCallback;

import org.json.JSONArray;

import net.welrolor.request.SceneItem;

public final class ScenePageCallback implements ErrorCallback2, SuccessCallback {

    public final SceneListState state;
    public final FenmeTroActivity activity;
    /**
     * Holds the version the request was made under; both callbacks compare it with state.version.
     */
    public final int page;
    /**
     * Modes 0 and 1 replace the list on success and higher modes append to it. Mode 3 is the only
     * one that sets hasError on failure.
     */
    public final int loadMode;

    public ScenePageCallback(FenmeTroActivity activity, int page, SceneListState state, int loadMode) {
        this.activity = activity;
        this.page = page;
        this.state = state;
        this.loadMode = loadMode;
    }

    @Override
    public void onError(Exception e) {
        int defaultIndex = FenmeTroActivity.DEFAULT_INDEX;
        FenmeTroActivity activity = this.activity;

        SceneListState state = this.state;
        int currentVersion = state.version;
        int requestVersion = this.page;
        if (requestVersion == currentVersion) {
            state.errorFlagA = false;
            state.errorFlagB = false;
            state.errorFlagC = false;

            int mode = this.loadMode;
            boolean isFirstLoad = mode == 3;
            // With hasError set, SceneScrollListener stops asking for more pages, so a failed
            // load-more is not retried on every scroll event.
            state.hasError = isFirstLoad;

            activity.refreshList();

            if (!isFirstLoad) {
                SceneListState currentState = activity.currentState();
                // The toast shows only if the failed list is the one the activity currently
                // displays.
                if (state == currentState) {
                    int offset = VoxiUtils.getToastOffsetPx(activity);
                    VoxiUtils.showResourceToast(activity, R.string.scene_toast_load_failed, offset, 0);
                }
            }
        }
    }

    @Override
    public void onSuccess(Object responseBody) {
        int defaultIndex = FenmeTroActivity.DEFAULT_INDEX;
        FenmeTroActivity activity = this.activity;

        SceneListState state = this.state;
        int currentVersion = state.version;
        int requestVersion = this.page;
        if (requestVersion == currentVersion) {
            state.errorFlagA = false;
            state.errorFlagB = false;
            state.errorFlagC = false;

            ObjectAdapter helper = activity.helper;
            // Without helper the items are not parsed: the flags are cleared and the list is only
            // redrawn.
            if (helper == null) {
                activity.refreshList();
                return;
            }

            int total = ObjectAdapter.getIntField(responseBody, "total");
            SceneListState normalState = activity.normalState;
            // totalCount follows only the normal list's total, and only when that total is not
            // negative.
            if (state == normalState && total >= 0) {
                activity.totalCount = total;
            }

            int favoriteTotal = ObjectAdapter.getIntField(responseBody, "favorite_total");
            SceneListState favoriteState = activity.favoriteState;
            // favorite_total wins when it is not negative, and the favorite list falls back to
            // total otherwise. For example, favoriteState with total 7 and favorite_total -1 sets
            // selectedCount to 7, while normalState with favorite_total -1 leaves selectedCount
            // unchanged.
            if (favoriteTotal >= 0 || state != favoriteState) {
                total = favoriteTotal;
            }
            if (total >= 0) {
                activity.selectedCount = total;
            }

            Object data = ObjectAdapter.getMapOrJsonValue(responseBody, "data");
            // Items are read from a nested data object when one is present, and from the top level
            // of the response otherwise.
            Object root = data == null ? responseBody : data;
            Object rawItems = ObjectAdapter.getMapOrJsonValue(root, "items");

            int count;
            if (rawItems instanceof JSONArray) {
                count = ((JSONArray) rawItems).length();
            } else if (rawItems instanceof List) {
                count = ((List<?>) rawItems).size();
            } else {
                // Any other value, including null, counts as an empty page.
                count = 0;
            }

            List<SceneItem> newItems;
            if (count <= 0) {
                // An empty page still runs the steps below, so it can clear the list and update
                // page and hasMore.
                newItems = Collections.emptyList();
            } else {
                ArrayList<SceneItem> results = new ArrayList<>();
                for (int index = 0; index < count; index++) {
                    Object rawItem = ObjectAdapter.getElementAt(index, rawItems);
                    Object titleValue = ObjectAdapter.getMapOrJsonValue(rawItem, "scene_title");
                    String title = ObjectAdapter.toNonNullString(titleValue);
                    // Entries without a title are skipped, but index still counts them, so icons
                    // follow the raw position in the response.
                    if (!title.isEmpty()) {
                        Object tagsRaw = ObjectAdapter.getMapOrJsonValue(rawItem, "scene_tags");
                        List<String> tags = ObjectAdapter.toStringList(tagsRaw);

                        Object wordsRaw = ObjectAdapter.getMapOrJsonValue(rawItem, "scene_words");
                        List<String> words = ObjectAdapter.toStringList(wordsRaw);

                        Object vocabRaw = ObjectAdapter.getMapOrJsonValue(rawItem, "vocabulary_count");
                        int vocabCount = Math.max(0, ObjectAdapter.toInt(vocabRaw));

                        Object durationRaw = ObjectAdapter.getMapOrJsonValue(rawItem, "estimated_duration_seconds");
                        int duration = Math.max(0, ObjectAdapter.toInt(durationRaw));

                        Object descRaw = ObjectAdapter.getMapOrJsonValue(rawItem, "scene_description");
                        String description = ObjectAdapter.toNonNullString(descRaw);

                        Object sentenceRaw = ObjectAdapter.getMapOrJsonValue(rawItem, "sentence_count");
                        int sentenceCount = Math.max(0, ObjectAdapter.toInt(sentenceRaw));
                        // When sentence_count reads as null, the number of scene words stands in;
                        // for example, five words give 5.
                        if (sentenceRaw == null) {
                            sentenceCount = words.size();
                        }

                        // Icons cycle through five variants by list position
                        int colorIndex = Math.floorMod(index, 5);
                        int icon;
                        switch (colorIndex) {
                            case 1:
                                icon = R.drawable.scene_icon_orange;
                                break;
                            case 2:
                                icon = R.drawable.scene_icon_yellow;
                                break;
                            case 3:
                                icon = R.drawable.scene_icon_green;
                                break;
                            case 4:
                                icon = R.drawable.scene_icon_purple;
                                break;
                            default:
                                icon = R.drawable.scene_card_bg;
                                break;
                        }

                        Object favRaw = ObjectAdapter.getMapOrJsonValue(rawItem, "is_favorite");
                        boolean isFavorite = ObjectAdapter.toBoolean(favRaw);

                        // The format argument is the clamped duration value as read from the
                        // response.
                        Object[] durationArgs = new Object[]{duration};
                        // helper.target is cast to FenmeTroActivity to format the string.
                        String durationStr = ((FenmeTroActivity) helper.target).getString(R.string.scene_duration_minutes_format, durationArgs);

                        Object idRaw = ObjectAdapter.getMapOrJsonValue(rawItem, "scene_id");
                        int sceneId = Math.max(0, ObjectAdapter.toInt(idRaw));

                        Object orderRaw = ObjectAdapter.getMapOrJsonValue(rawItem, "scene_order");
                        int order = Math.max(0, ObjectAdapter.toInt(orderRaw));

                        Object taskRaw = ObjectAdapter.getMapOrJsonValue(rawItem, "task_id");
                        String taskId = ObjectAdapter.toNullableString(taskRaw);

                        Object statusRaw = ObjectAdapter.getMapOrJsonValue(rawItem, "task_status");
                        String status = ObjectAdapter.toNullableString(statusRaw);

                        Object langRaw = ObjectAdapter.getMapOrJsonValue(rawItem, "word_language");
                        String lang = ObjectAdapter.toNullableString(langRaw);

                        Object createdRaw = ObjectAdapter.getMapOrJsonValue(rawItem, "created_at");
                        String createdAt = ObjectAdapter.toNullableString(createdRaw);

                        Object updatedRaw = ObjectAdapter.getMapOrJsonValue(rawItem, "updated_at");
                        String updatedAt = ObjectAdapter.toNullableString(updatedRaw);

                        // tags is passed twice, so it fills both the tag list and the scene-tag
                        // list of the item.
                        results.add(new SceneItem(
                                icon, title, description, isFavorite, tags,
                                sentenceCount, vocabCount, durationStr, sceneId,
                                order, taskId, status, lang, createdAt,
                                updatedAt, duration, tags, words
                        ));
                    }
                }
                newItems = results;
            }

            ArrayList<SceneItem> allItems = state.items;
            if (this.loadMode <= 1) {
                // Load modes 0 and 1 discard the old items, while higher load modes add to them.
                allItems.clear();
            }
            allItems.addAll(newItems);

            int responsePage = ObjectAdapter.getIntField(responseBody, "page");
            // The stored page is the larger of the load mode and the response page: load mode 3
            // with page 1 stores 3, and load mode 2 with page 5 stores 5.
            state.page = Math.max(this.loadMode, responsePage);

            Object nestedData = ObjectAdapter.getMapOrJsonValue(responseBody, "data");
            Object dataRoot = nestedData == null ? responseBody : nestedData;
            Object hasMoreRaw = ObjectAdapter.getMapOrJsonValue(dataRoot, "has_more");
            if (hasMoreRaw == null) {
                hasMoreRaw = ObjectAdapter.getMapOrJsonValue(responseBody, "has_more");
            }
            // A has_more that is null in both places counts as false, which stops further scroll
            // loading.
            state.hasMore = hasMoreRaw != null && ObjectAdapter.toBoolean(hasMoreRaw);

            // Setting loading true marks the list as loaded, which SceneScrollListener requires
            // before it asks for another page.
            state.loading = true;
            state.hasError = false;
            activity.refreshList();
        }
    }
}
