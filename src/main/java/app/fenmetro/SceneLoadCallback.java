/*
 * Handles the outcome of a request about one scene id on a FenmeTroActivity. On success it drops
 * the id from pendingIds and marks the matching item in normalState as a favorite by rebuilding
 * it. It raises selectedCount when that item changed and resets favoriteState so that the old
 * favorite items are gone. Every onSuccess path ends with refreshList.
 */
package app.fenmetro;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.fenmetro.FenmeTroActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.network.VoxiUtils;
import app.network.ErrorCallback2;
import app.network.SuccessCallback;

import net.welrolor.request.SceneItem;

/**
 * Callback for a single-scene request. On error, mode 0 (a delete) undoes the selection and shows
 * a delete-failed toast, while other modes only clear the pending id. onSuccess ignores mode and marks
 * the scene as a favorite.
 */
public final class SceneLoadCallback implements ErrorCallback2, SuccessCallback {

    /**
     * Only 0 is tested, so any nonzero value takes the pending-id branch of onError.
     */
    public final int mode;
    public final FenmeTroActivity activity;
    public final int sceneId;

    public SceneLoadCallback(FenmeTroActivity activity, int sceneId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.sceneId = sceneId;
    }

    @Override
    public final void onError(Exception e) {
        switch (mode) {
            case 0:
                FenmeTroActivity activity = this.activity;
                int sceneId = this.sceneId;
                activity.selectedIds.remove(sceneId);
                activity.refreshList();
                // This toast uses scene_toast_play_failed, placed at the offset that VoxiUtils
                // computes for the activity.
                VoxiUtils.showResourceToast(activity, R.string.scene_toast_play_failed, VoxiUtils.getToastOffsetPx(activity), 0);
                break;
            default:
                this.activity.pendingIds.remove(this.sceneId);
                break;
        }
    }

    @Override
    public void onSuccess(Object responseBody) {
        FenmeTroActivity activity = this.activity;
        HashSet<Integer> pendingIds = activity.pendingIds;
        int sceneId = this.sceneId;
        // pendingIds is a HashSet<Integer>, so the int is boxed and removed by value, not by
        // index.
        pendingIds.remove(sceneId);

        boolean updated = false;
        SceneListState normalState = activity.normalState;
        ArrayList<SceneItem> items = normalState.items;
        int i = 0;
        // A linear scan that stops at the first item with this id, so a duplicate further down is
        // left as it was.
        while (i < items.size()) {
            SceneItem item = items.get(i);
            int itemId = item.sceneId;
            if (itemId == sceneId) {
                // An item that is already a favorite is left as it is and does not raise
                // selectedCount.
                boolean changed = !item.favorite;
                updated = changed;
                SceneItem newItem;
                if (changed) {
                    // Rebuild with updated favorite status
                    String title = item.title;
                    int iconRes = item.icon;
                    String description = item.description;
                    List<String> tags = item.tags;
                    int sentenceCount = item.sentenceCount;
                    int vocabCount = item.vocabularyCount;
                    String durationText = item.durationText;
                    int scenePos = item.sceneOrder;
                    String nativeTranslation = item.taskId;
                    String sceneType = item.taskStatus;
                    String imageUrl = item.wordLanguage;
                    String nativeLang = item.createdAt;
                    String targetLang = item.updatedAt;
                    int difficulty = item.durationSeconds;
                    List<String> keywords = item.sceneTags;
                    List<String> mediaAssets = item.sceneWords;

                    // The arguments keep the order that ScenePageCallback uses and copy every
                    // field except favorite, which is forced to true.
                    newItem = new SceneItem(
                            iconRes, title, description, true, tags,
                            sentenceCount, vocabCount, durationText, itemId,
                            scenePos, nativeTranslation, sceneType, imageUrl,
                            nativeLang, targetLang, difficulty, keywords, mediaAssets
                    );
                } else {
                    newItem = item;
                }
                // Only a rebuilt item is written back into the list.
                if (newItem != item) {
                    items.set(i, newItem);
                }
                break;
            }
            i++;
        }

        if (updated) {
            int favoriteCount = activity.selectedCount;
            // A negative count is left alone, while a known count such as 4 becomes 5.
            if (favoriteCount >= 0) {
                activity.selectedCount = favoriteCount + 1;
            }
        }

        SceneListState favoriteState = activity.favoriteState;
        ArrayList<SceneItem> favoriteItems = favoriteState.items;
        // These steps return favoriteState to the values a new SceneListState has, apart from
        // version, so the favorite list no longer holds its old items.
        favoriteItems.clear();
        favoriteState.page = 0;
        favoriteState.hasMore = true;
        favoriteState.loading = false;
        favoriteState.errorFlagA = false;
        favoriteState.errorFlagB = false;
        favoriteState.errorFlagC = false;
        favoriteState.hasError = false;
        // ScenePageCallback compares its stored value with version, so a favorite page still in
        // flight is ignored when it returns.
        favoriteState.version++;

        activity.refreshList();
    }
}
