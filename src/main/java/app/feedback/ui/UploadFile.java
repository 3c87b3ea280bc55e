package app.feedback.ui;

/**
 * One file of a feedback upload: its name, type and bytes.
 */
public final class UploadFile {
    public final String fileName;
    public final String mimeType;
    public final byte[] data;

    public UploadFile(String fileName, String mimeType, byte[] data) {
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.data = data;
    }
}
