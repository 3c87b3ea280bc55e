/*
 * Handles the two tappable parts of a scene card. The state icon sends a request for the scene,
 * and the card body either collapses a revealed card or starts the sentence test. Both paths check
 * the adapter's shared selection first, so a tap while another card is open only closes that card.
 * The icon path uses the activity's pendingIds and selectedIds to skip duplicate requests.
 */
package fenmetro.ui;

import app.network.ApiClient;
import app.network.ApiTask;
import app.network.StatusException;
import app.fenmetro.SceneLoadCallback;
import net.welrolor.request.SceneItem;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dalvetro.VoxiGo.controllers.fenmetro.FenmeTroActivity;
import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SceneClickListener implements View.OnClickListener {
    public final FenmeTroCardHolder holder;
    public final SceneItem scene;
    // 0: state icon tap, otherwise: card tap
    public final int action;

    public SceneClickListener(FenmeTroCardHolder holder, SceneItem scene, int action) {
        this.action = action;
        this.holder = holder;
        this.scene = scene;
    }

    @Override
    public final void onClick(View view) {
        SceneItem item = scene;
        FenmeTroCardHolder holder = this.holder;
        switch (this.action) {
            case 0: {
                int sceneId = item.sceneId;
                FenmeTroAdapter adapter = holder.adapter;
                int selectedSceneId = adapter.selectedSceneId;
                // A tap while a different card is open only clears that selection. The request is
                // sent only when nothing is selected or this same card is selected.
                if (selectedSceneId > 0 && selectedSceneId != sceneId) {
                    adapter.clearSelection();
                } else {
                    // presenter.activity must be a FenmeTroActivity, or this cast throws.
                    FenmeTroActivity activity = (FenmeTroActivity) holder.presenter.value;
                    int id = item.sceneId;
                    if (id > 0 && !item.favorite) {
                        HashSet<Integer> pending = activity.pendingIds;
                        // Skip scenes whose request is in flight or already handled
                        if (!pending.contains(id) && !activity.selectedIds.contains(id)) {
                            // The id is marked pending before the request goes out, so a second
                            // tap before a reply finds it in pendingIds and does nothing.
                            pending.add(id);
                            ApiClient client = ApiClient.INSTANCE;
                            // Both callbacks carry the activity and the scene id; 1 and 2 select
                            // success or failure handling.
                            SceneLoadCallback onSuccess = new SceneLoadCallback(activity, id, 1);
                            SceneLoadCallback onFailure = new SceneLoadCallback(activity, id, 2);
                            // A negative id is clamped to 0, and any id of 0 or less is reported
                            // to the failure callback with status -1005 instead of being sent.
                            int requestedId = Math.max(0, id);
                            if (requestedId <= 0) {
                                client.postError(onFailure, new StatusException(-1005, "scene_id is required"));
                            } else {
                                // The request body has the single key scene_id. The failure
                                // callback is passed both into the ApiTask and alongside it.
                                Map<String, Object> params = new LinkedHashMap<>();
                                params.put("scene_id", requestedId);
                                client.sendRequest(new ApiTask(client, params, onSuccess, onFailure, 16), onFailure);
                            }
                        }
                    }
                }
                return;
            }
            default: {
                int sceneId = item.sceneId;
                FenmeTroAdapter adapter = holder.adapter;
                int selectedSceneId = adapter.selectedSceneId;
                // Tapping the card that is already open deselects it and collapses its swipe
                // layout directly, without redrawing the list.
                if (selectedSceneId == sceneId) {
                    adapter.selectedSceneId = -1;
                    holder.swipeLayout.setRevealed(false, true, false);
                } else if (selectedSceneId > 0) {
                    adapter.clearSelection();
                } else if (!holder.completed) {
                    Context context = (FenmeTroActivity) holder.presenter.value;
                    Intent intent = new Intent(context, SentenceTestActivity.class);
                    intent.putExtra("sentence_test.scene_id", Math.max(0, item.sceneId));
                    intent.putExtra("sentence_test.scene_title", item.title);
                    context.startActivity(intent);
                }
                return;
            }
        }
    }
}
