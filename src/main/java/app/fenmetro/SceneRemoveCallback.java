/*
 * A two-role callback around scene removal. execute hands the scene reference to the repository's
 * dispatcher. onSuccess updates the FenmeTroActivity after a removal: it drops the position from
 * selectedIds, removes the scene from both lists by id, lowers the counters and redraws.
 */
package app.fenmetro;

import com.dalvetro.VoxiGo.controllers.fenmetro.FenmeTroActivity;

import data.SceneRepository;

import model.SceneRef;

import app.network.SuccessCallback;

import net.welrolor.request.SceneItem;

import util.TaskCallback;

/**
 * The two constructors store different types in the same Object fields. execute() casts to
 * SceneRepository and SceneRef, and onSuccess() casts to FenmeTroActivity and SceneItem, so each
 * method only works on an instance built by the matching constructor.
 */
public final class SceneRemoveCallback implements SuccessCallback, TaskCallback {

    public final Object activity;
    public final int position;
    public final Object item;

    public SceneRemoveCallback(FenmeTroActivity activity, int position, SceneItem item) {
        this.activity = activity;
        this.position = position;
        this.item = item;
    }

    @Override
    public Object execute() {
        int pos = position;
        // The dispatcher receives a position one higher, so position 0 is dispatched as 1.
        int adjustedPos = pos + 1;
        SceneRef sceneRef = (SceneRef) item;
        SceneRepository repository = ((SceneRepository) activity);
        repository.dispatcher.dispatch(sceneRef, adjustedPos, false);
        return null;
    }

    @Override
    public void onSuccess(Object result) {
        FenmeTroActivity activity = (FenmeTroActivity) this.activity;
        activity.selectedIds.remove(position);
        SceneItem item = (SceneItem) this.item;
        int sceneId = item.sceneId;
        SceneListState normalState = activity.normalState;
        // Removing from both states keeps the favorite list in step with the main list.
        FenmeTroActivity.removeItem(normalState, sceneId);

        SceneListState favoriteState = activity.favoriteState;
        FenmeTroActivity.removeItem(favoriteState, sceneId);
        int totalCount = activity.totalCount;
        // A negative total is left alone. Otherwise it drops by one but never below zero, so 3
        // becomes 2 and 0 stays 0.
        if (totalCount >= 0) {
            totalCount -= 1;
            activity.totalCount = Math.max(0, totalCount);
        }
        // Only a favorite scene lowers selectedCount, with the same clamp at zero.
        if (item.favorite) {
            int favoriteCount = activity.selectedCount;
            if (favoriteCount >= 0) {
                favoriteCount -= 1;
                int clamped = Math.max(0, favoriteCount);
                activity.selectedCount = clamped;
            }
        }

        activity.refreshList();
    }

    public SceneRemoveCallback(SceneRepository repository, SceneRef sceneRef, int position) {
        this.activity = repository;
        this.item = sceneRef;
        this.position = position;
    }
}
