/*
 * Holds the views of one scene card, found once when the layout is inflated, together with the
 * adapter, context and presenter that getView and the click listeners reach through it. getView
 * overwrites the mutable scene and completed fields on every bind, so listeners holding this
 * holder see the scene currently shown. Field names do not follow the layout ids: dateText is the
 * view the adapter fills with the scene title, and titleText is the view with the item date id.
 */
package fenmetro.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.card.MaterialCardView;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.fenmetro.view.FenmeTroSwipeRevealLayout;

import app.ui.viewholders.DispatchClickListener;
import net.welrolor.request.SceneItem;

import app.holder.ActivityHolder;

public final class FenmeTroCardHolder {
    public final AppCompatImageView coverIcon;
    public final AppCompatImageView stateIcon;
    public final TextView dateText;
    public final TextView titleText;
    public final TextView subtitleText;
    public final LinearLayout tagContainer;
    public final AppCompatImageView firstIcon;
    public final TextView firstText;
    public final AppCompatImageView secondIcon;
    public final TextView secondText;
    public final AppCompatImageView thirdIcon;
    public final TextView thirdText;
    public final FenmeTroAdapter adapter;
    public final FenmeTroSwipeRevealLayout swipeLayout;
    public final Context context;
    public final ActivityHolder presenter;
    public final MaterialCardView card;
    public final View actionPanel;
    /**
     * Mirrors whether the bound scene's id is in the adapter's lockedIds; getView sets it before
     * attaching any listener.
     */
    public boolean completed;
    public SceneItem scene;

    public FenmeTroCardHolder(FenmeTroAdapter adapter, View view, ActivityHolder presenter) {
        this.adapter = adapter;
        context = view.getContext();
        this.presenter = presenter;

        swipeLayout = view.findViewById(R.id.scene_train_item_swipe_layout);
        card = view.findViewById(R.id.scene_train_item_card);
        titleText = view.findViewById(R.id.scene_train_item_date);
        actionPanel = view.findViewById(R.id.scene_train_item_action_panel);
        coverIcon = view.findViewById(R.id.sentence_test_action_book);
        dateText = view.findViewById(R.id.scene_train_item_scene_title);
        stateIcon = view.findViewById(R.id.sentence_test_action_edit);
        subtitleText = view.findViewById(R.id.scene_train_item_date_text);
        tagContainer = view.findViewById(R.id.tag_list);
        firstIcon = view.findViewById(R.id.scene_train_item_new_icon);
        firstText = view.findViewById(R.id.scene_train_item_new_text);
        secondIcon = view.findViewById(R.id.scene_train_item_review_icon);
        secondText = view.findViewById(R.id.scene_train_item_review_text);
        thirdIcon = view.findViewById(R.id.scene_train_item_learned_icon);
        thirdText = view.findViewById(R.id.scene_train_item_learned_text);

        // Set once here rather than on each bind. The listener receives this holder and code 6
        // rather than a scene, so it is not rebuilt when the row is rebound.
        titleText.setOnClickListener(new DispatchClickListener(this, 6, presenter));
    }
}
