package app.personal;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.network.VoxiUtils;

import com.dalvetro.VoxiGo.R;

import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;

/**
 * The photo options' buttons: kind 0 picks an image from the gallery, kind 1 takes one with the
 * camera once its permission is granted. Each dismisses the dialog first.
 */
public final class DialogButtonListener implements View.OnClickListener {
    public final PersonalActivity activity;
    public final AlertDialog dialog;
    public final int kind;

    public DialogButtonListener(PersonalActivity activity, AlertDialog dialog, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        if (kind == 0) {
            activity.pickerOpen = true;
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            activity.galleryLauncher.launch(intent);
            return;
        }
        // The camera's purpose shows while the system asks; the answer (PersonalCallback 4) removes it.
        VoxiUtils.showPermissionPurposeOverlay(activity, R.drawable.ic_purpose_camera, R.string.purpose_camera_title, R.string.purpose_camera_detail);
        activity.documentLauncher.launch(Manifest.permission.CAMERA);
    }
}
