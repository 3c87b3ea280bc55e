package app.feedback.ui;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * A picture or video picked for the feedback form, with its name, type and preview.
 */
public final class Attachment {
    public final Uri uri;
    public final String fileName;
    public final String mimeType;
    public final boolean isVideo;
    public final Bitmap thumbnail;

    public Attachment(Uri uri, String fileName, String mimeType, boolean isVideo, Bitmap thumbnail) {
        this.uri = uri;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.isVideo = isVideo;
        this.thumbnail = thumbnail;
    }
}
