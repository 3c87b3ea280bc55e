/*
 * Serves the feedback screen both as the picker's result callback and as the submit callbacks. A
 * picked Uri is probed through the ContentResolver for name, size and MIME type and classified as
 * video or image. A video over 31457280 bytes (30 MiB) is rejected; anything else is added to the
 * activity's attachments and the grid is refreshed. Cancel and error both call onSubmitFailed,
 * while onSuccess judges the reply by a JSON code field and shows a dialog.
 */
package app.feedback.ui;

import app.network.CancelCallback;
import app.network.ErrorCallback2;
import app.network.SuccessCallback;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.dalvetro.VoxiGo.controllers.settings.feedback.FeedbackActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;
import com.dalvetro.VoxiGo.R;

public final class FeedbackAttachmentHandler implements androidx.activity.result.ActivityResultCallback, CancelCallback, SuccessCallback, ErrorCallback2 {
    public final FeedbackActivity activity;

    public FeedbackAttachmentHandler(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        activity.onSubmitFailed();
    }

    @Override
    public void onError(Exception e) {
        activity.onSubmitFailed();
    }

    @Override
    public void onActivityResult(Object object) {
        Uri uri = (Uri) object;
        String displayName = "";
        long sizeBytes = -1L;
        // Nothing happens for a dismissed picker (null Uri) or for an activity that is finishing
        // or destroyed.
        if (uri == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        try {
            // Keeps read access to the Uri; providers that refuse persistable grants throw, and
            // that is ignored so the pick still goes ahead.
            activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
        }
        // Either column may be missing or null, which leaves an empty name and a size of -1,
        // meaning unknown.
        try (Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    displayName = FeedbackActivity.toTrimmedString(cursor.getString(index));
                }
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    sizeBytes = cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception ignored) {
        }
        String mime = FeedbackActivity.toTrimmedString(activity.getContentResolver().getType(uri));
        // The MIME prefix decides first; only a missing or non-video type falls back to the file
        // extension.
        boolean video = mime.toLowerCase(Locale.US).startsWith("video/");
        if (!video) {
            int dot = displayName.lastIndexOf('.');
            // An extension is taken only when a dot exists and is not the last character. For
            // "Trip.MOV", "MOV" passes through sanitizeFileToken and is lowercased before the
            // comparison.
            String extension = dot >= 0 && dot < displayName.length() - 1
                    ? FeedbackActivity.sanitizeFileToken(displayName.substring(dot + 1))
                    : "";
            extension = extension.toLowerCase(Locale.US);
            video = "mp4".equals(extension)
                    || "m4v".equals(extension)
                    || "mov".equals(extension)
                    || "qt".equals(extension);
        }

        // Fallback names and types follow the video decision: an unnamed video becomes QuickTime
        // and anything else JPEG.
        if (displayName.isEmpty()) {
            displayName = video ? "feedback_video.mov" : "feedback_image.jpg";
        }
        if (mime.isEmpty()) {
            mime = video ? "video/quicktime" : "image/jpeg";
        }
        // A known size is compared directly, and only an unknown size (-1) reads the stream. For
        // example, 31457281 bytes is rejected, while exactly 31457280 passes.
        boolean oversizeVideo = video
                && (sizeBytes > 31457280L
                || sizeBytes < 0L && streamExceedsLimit(uri));
        if (oversizeVideo) {
            activity.showMessageDialog(activity.getString(R.string.feedback_error_video_too_large), null);
            return;
        }
        // With five or more held, the entry at index 0 is dropped before the add, so a sixth pick
        // replaces the oldest.
        if (activity.attachments.size() >= 5) {
            activity.attachments.remove(0);
        }
        Bitmap thumbnail = null;
        if (video) {
            // The thumbnail is a sync frame near time 0; any failure leaves it null, and the
            // retriever is released either way.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(activity, uri);
                thumbnail = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (Exception ignored) {
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        activity.attachments.add(new Attachment(uri, displayName, mime, video, thumbnail));
        activity.refreshAttachmentGrid();
    }

    // Reads the content when its size is unknown; an unreadable stream counts as within the limit.
    private boolean streamExceedsLimit(Uri uri) {
        try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
            if (stream == null) {
                return false;
            }
            // The loop returns on the first read that carries the total past 31457280, so a large
            // file is not read to its end.
            byte[] buffer = new byte[8192];
            long total = 0L;
            int read;
            while ((read = stream.read(buffer)) != -1) {
                total += (long) read;
                if (total > 31457280L) {
                    return true;
                }
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    @Override
    public void onSuccess(Object object) {
        // The message comes from "message", or else from "msg"; it stays empty for a reply that is
        // not a JSONObject.
        String message = "";
        if (object instanceof JSONObject) {
            JSONObject json = (JSONObject) object;
            message = FeedbackActivity.toTrimmedString(json.opt("message"));
            if (message.isEmpty()) {
                message = FeedbackActivity.toTrimmedString(json.opt("msg"));
            }
        }

        // A JSONObject without a code, or any non-null reply that is not JSON, counts as success.
        // A code must parse as 0, 1 or 200; "500" or "ok" marks failure.
        boolean succeeded = true;
        if (object instanceof JSONObject) {
            String code = FeedbackActivity.toTrimmedString(((JSONObject) object).opt("code"));
            if (!code.isEmpty()) {
                try {
                    int intCode = Integer.parseInt(code);
                    if (intCode != 0 && intCode != 1 && intCode != 200) {
                        succeeded = false;
                    }
                } catch (NumberFormatException e) {
                    succeeded = false;
                }
            }
        } else if (object == null) {
            succeeded = false;
        }

        activity.setSubmitting(false);
        if (!succeeded) {
            activity.showMessageDialog(message.isEmpty() ? activity.getString(R.string.feedback_submit_error) : message, null);
            return;
        }
        // Only the success dialog carries FeedbackFinishAction kind 0, which finishes the
        // activity.
        activity.showMessageDialog(message.isEmpty() ? activity.getString(R.string.feedback_submit_done) : message,
                new FeedbackFinishAction(activity, 0));
    }
}
