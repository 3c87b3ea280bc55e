/*
 * Collects a contact phone, an issue description, picked image or video attachments and an
 * optional log, and sends them as a feedback report. The attachments list is the single source for
 * the thumbnail grid, which is rebuilt from it on each refresh; long-click listeners address
 * entries by their position. Submission reads each attachment fully into memory under a size cap
 * and gives it a unique upload name, with the log appended last. uploadNextAttachment then uploads
 * one file per step, handing the current index and the accumulated URL list to its completion
 * callback. When the index passes the end, it validates the form text and posts the request body.
 * The submitting flag, the single tracked dialog and a single-thread executor are shared screen
 * state, and the dialog and executor are released in onDestroy.
 */
package com.dalvetro.VoxiGo.controllers.settings.feedback;

import app.home.listeners.WarmUpTask;

import app.network.AccountManager;
import app.network.ApiClient;
import app.network.ApiTask;
import app.network.CosCredentialFetcher;
import app.network.DownloadTask;
import app.network.FeedbackErrorHandler;
import app.network.HttpException;
import app.network.StatusException;
import app.network.VoxiUtils;

import app.feedback.ui.Attachment;
import app.feedback.ui.AttachmentLongClickListener;
import app.feedback.ui.FeedbackAttachmentHandler;
import app.feedback.ui.FeedbackClickListener;
import app.feedback.ui.FeedbackFinishAction;
import app.feedback.ui.FeedbackTextCollector;
import app.feedback.ui.UploadFile;

import app.settings.listeners.DialogClickListener;

import app.logview.LogOverlay;

import ble.DialogDismissListener;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.gesture.BaseSwipeBackActivity;

import app.util.UserProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FeedbackActivity extends BaseSwipeBackActivity {
    /**
     * Zero, used in this class as a starting index and buffer offset.
     */
    public static final int INITIAL_STATE = 0;
    public EditText phoneInput;
    public EditText descriptionInput;
    public GridLayout attachmentGrid;
    public CheckBox includeLogCheckBox;
    public TextView submitButton;
    public AlertDialog dialog;
    public boolean submitting;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so tasks run one at a time in submission order; onDestroy shuts it
     * down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Order matters: item i is drawn as grid child i + 1 after the add tile, and its long-click
     * listener is built with index i.
     */
    public final ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    /**
     * Registered during field initialisation, which satisfies the rule that result launchers be
     * registered before the activity is started. The OpenDocument contract delivers the chosen
     * document Uri, or null when the picker is cancelled.
     */
    public final ActivityResultLauncher pickerLauncher = this.registerForActivityResult(new ActivityResultContracts.OpenDocument(), new FeedbackAttachmentHandler(this));

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_feedback);
        VoxiUtils.setLightStatusBars(this.getWindow(), true);
        VoxiUtils.applyPaddingFlags(this.findViewById(R.id.feedback_root), true, true, true, true);

        ImageButton backButton = (ImageButton) this.findViewById(R.id.button_feedback_back);
        this.phoneInput = (EditText) this.findViewById(R.id.input_contact_phone);
        this.descriptionInput = (EditText) this.findViewById(R.id.input_issue_description);
        this.attachmentGrid = (GridLayout) this.findViewById(R.id.attachment_grid);
        this.includeLogCheckBox = (CheckBox) this.findViewById(R.id.checkbox_include_log);
        this.submitButton = (TextView) this.findViewById(R.id.button_submit_feedback);

        backButton.setImageResource(R.drawable.icon_back);
        backButton.setImageTintList(null);
        // One listener class serves every button; the integer picks the action: 0 for the add
        // tile, 1 for back and 2 for submit.
        backButton.setOnClickListener(new FeedbackClickListener(this, 1));
        // The submit view may be absent from the layout, so it is wired only when found;
        // setSubmitting makes the same check.
        if (this.submitButton != null) {
            this.submitButton.setOnClickListener(new FeedbackClickListener(this, 2));
        }

        // With no attachments yet, this draws only the add tile.
        this.refreshAttachmentGrid();
    }

    @Override
    public final void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed and the reference cleared.
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }

        // shutdownNow interrupts a running task and discards queued ones, so no background work
        // outlives the screen.
        this.executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Converts dp to whole pixels with rounding; at density 2.75, 72 dp becomes 198 px and 12 dp
     * becomes 33 px.
     */
    public final int dpToPx(float value) {
        return Math.round(value * this.getResources().getDisplayMetrics().density);
    }

    /**
     * Each child needs its own LayoutParams instance, so this returns a fresh one per call: a 72
     * dp square with 12 dp of space to the right and below.
     */
    public final GridLayout.LayoutParams createGridParams() {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = this.dpToPx(72.0F);
        params.height = this.dpToPx(72.0F);
        params.setMargins(0, 0, this.dpToPx(12.0F), this.dpToPx(12.0F));
        return params;
    }

    public final void refreshAttachmentGrid() {
        if (this.attachmentGrid == null) {
            return;
        }

        // The grid is rebuilt from scratch each time, so any change to attachments must be
        // followed by a call here or tiles and indices drift apart.
        this.attachmentGrid.removeAllViews();

        TextView addButton = new TextView(this);
        addButton.setBackgroundResource(R.drawable.bg_feedback_tile);
        addButton.setGravity(Gravity.CENTER);
        addButton.setText("+");
        addButton.setTextColor(Color.rgb(153, 163, 181));
        addButton.setTextSize(28.0F);
        addButton.setOnClickListener(new FeedbackClickListener(this, 0));
        addButton.setLayoutParams(this.createGridParams());
        this.attachmentGrid.addView(addButton);

        for (int index = INITIAL_STATE; index < this.attachments.size(); ++index) {
            Attachment attachment = this.attachments.get(index);
            FrameLayout cell = new FrameLayout(this);
            cell.setLayoutParams(this.createGridParams());
            cell.setBackgroundResource(R.drawable.bg_feedback_tile);
            cell.setClipToOutline(true);
            // Video tiles show the stored thumbnail over a placeholder background and add a
            // centred play icon; image tiles load straight from the Uri.
            if (attachment.isVideo) {
                ImageView thumbnail = new ImageView(this);
                thumbnail.setBackgroundResource(R.drawable.bg_feedback_video);
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (attachment.thumbnail != null) {
                    thumbnail.setImageBitmap(attachment.thumbnail);
                }

                // -1 is MATCH_PARENT, so the thumbnail fills the whole tile.
                cell.addView(thumbnail, new FrameLayout.LayoutParams(-1, -1));
                ImageView playIcon = new ImageView(this);
                playIcon.setImageResource(R.drawable.play);
                // A colour of -1 is opaque white, which tints the play icon white.
                playIcon.setColorFilter(-1);
                cell.addView(playIcon, new FrameLayout.LayoutParams(this.dpToPx(26.0F), this.dpToPx(26.0F), Gravity.CENTER));
            } else {
                ImageView imageView = new ImageView(this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageURI(attachment.uri);
                cell.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
            }

            // The border is added last so it draws above the image, giving a 1 dp outline with 14
            // dp corners.
            View border = new View(this);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.TRANSPARENT);
            drawable.setCornerRadius(this.dpToPx(14.0F));
            drawable.setStroke(this.dpToPx(1.0F), Color.rgb(209, 214, 224));
            border.setBackground(drawable);
            cell.addView(border, new FrameLayout.LayoutParams(-1, -1));
            // The index is captured now; after an item is removed, the old listeners point at
            // shifted positions until the grid is refreshed.
            cell.setOnLongClickListener(new AttachmentLongClickListener(this, index));
            this.attachmentGrid.addView(cell);
        }
    }

    /**
     * While submitting, the button is disabled, dimmed to 72% opacity and relabelled; the flag is
     * stored even when the button is missing.
     */
    public final void setSubmitting(boolean submitting) {
        this.submitting = submitting;
        if (this.submitButton == null) {
            return;
        }

        this.submitButton.setEnabled(!submitting);
        this.submitButton.setAlpha(submitting ? 0.72F : 1.0F);
        this.submitButton.setText(submitting ? R.string.feedback_submitting : R.string.feedback_submit);
    }

    /**
     * Shows nothing once the activity is finishing or destroyed. A blank message skips the dialog
     * and runs finishAction straight away, if one is given.
     */
    public final void showMessageDialog(String message, FeedbackFinishAction finishAction) {
        if (!this.isFinishing() && !this.isDestroyed()) {
            String normalized = toTrimmedString(message);
            if (normalized.isEmpty()) {
                if (finishAction != null) {
                    finishAction.run();
                }

            } else {
                // Only one dialog is tracked at a time, so a dialog already showing is closed
                // before its replacement is stored.
                if (this.dialog != null) {
                    this.dialog.dismiss();
                }

                AlertDialog newDialog = (new AlertDialog.Builder(this)).setTitle(R.string.feedback_dialog_title).setMessage(normalized).setPositiveButton(R.string.common_ok, new DialogClickListener(1, finishAction)).create();
                this.dialog = newDialog;
                newDialog.setOnDismissListener(new DialogDismissListener(this, newDialog, 4));
                newDialog.show();
            }
        }
    }

    /**
     * Re-enables the submit button before reporting the failure, and passes no finish action so
     * the screen stays open.
     */
    public final void onSubmitFailed() {
        if (!this.isFinishing() && !this.isDestroyed()) {
            this.setSubmitting(false);
            this.showMessageDialog(this.getString(R.string.feedback_submit_failed), null);
        }
    }

    /**
     * Blocks on content, file and executor I/O, so it belongs off the UI thread. It returns the
     * attachments in list order and then the log, if requested. It throws IOException for an
     * attachment over the cap, empty data or an empty log, and in those cases no payloads are
     * returned.
     */
    public final ArrayList<UploadFile> buildUploadPayloads(ArrayList<Attachment> attachments, boolean includeLog) throws IOException {
        ArrayList<UploadFile> payloads = new ArrayList<UploadFile>();

        Iterator<Attachment> attachmentIterator = attachments.iterator();
        while (attachmentIterator.hasNext()) {
            Attachment attachment = attachmentIterator.next();
            Uri uri = attachment.uri;

            byte[] data;
            // try-with-resources closes both streams even when the size-limit exception is thrown
            // mid-read.
            try (InputStream inputStream = this.getContentResolver().openInputStream(uri);
                 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                if (inputStream != null) {
                    byte[] buffer = new byte[8192];
                    long totalBytes = 0L;

                    while (true) {
                        int bytesRead = inputStream.read(buffer);
                        if (bytesRead == -1) {
                            break;
                        }

                        totalBytes += (long) bytesRead;
                        // The cap is 36,700,160 bytes (35 MiB). It is checked before writing, so a
                        // file of exactly that size passes and one more byte aborts the whole
                        // build.
                        if (totalBytes > 35L * 1024L * 1024L) {
                            throw new IOException("Attachment exceeds read limit.");
                        }

                        outputStream.write(buffer, INITIAL_STATE, bytesRead);
                    }

                    data = outputStream.toByteArray();
                } else {
                    // A null stream from the resolver counts as empty data and is rejected just
                    // below.
                    data = new byte[0];
                }
            }

            if (data.length == 0) {
                throw new IOException("Attachment data is empty.");
            }

            String fileName = attachment.fileName;
            // 46 is '.'. For "clip.MP4" the extension is "MP4". For "noext", or a name ending in a
            // dot, no extension is taken and the suffix falls back to "dat".
            int dotIndex = fileName.lastIndexOf(46);
            String extension = "";
            if (dotIndex >= INITIAL_STATE && dotIndex < fileName.length() - 1) {
                extension = sanitizeFileToken(fileName.substring(dotIndex + 1));
            }

            String suffix = extension.isEmpty() ? "dat" : extension;
            // The second-resolution timestamp alone could collide within one submission, so the
            // random UUID keeps each name unique, e.g. feedback_<14 digits>_<uuid>.jpg.
            String dateToken = (new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)).format(new Date());
            String uuidToken = UUID.randomUUID().toString().toLowerCase(Locale.US);
            String uploadName = "feedback_" + dateToken + "_" + uuidToken + "." + suffix;
            payloads.add(new UploadFile(uploadName, attachment.mimeType, data));
        }

        if (includeLog) {
            LogOverlay logOverlay = LogOverlay.INSTANCE;
            String logText = null;
            // Prefer the log file on disk; fall back to the in-memory log when it is missing, empty or unreadable.
            try {
                // Waiting on the submitted task's future blocks until it has run on the log's I/O
                // executor, and the active log file is read only after that.
                logOverlay.startFileLogging(this.getApplicationContext());
                logOverlay.ioExecutor.submit(new WarmUpTask(1)).get();
                File logFile = logOverlay.activeLogFile;
                if (logFile != null && logFile.exists()) {
                    String content;
                    try (FileInputStream fileStream = new FileInputStream(logFile);
                         ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192];
                        while (true) {
                            int bytesRead = fileStream.read(buffer);
                            if (bytesRead == -1) {
                                break;
                            }

                            outputStream.write(buffer, 0, bytesRead);
                        }

                        content = outputStream.toString(StandardCharsets.UTF_8.name());
                    }

                    // A whitespace-only file is treated like a missing one, so the in-memory log
                    // is used instead.
                    if (!content.trim().isEmpty()) {
                        logText = content;
                    }
                }
            } catch (IOException | InterruptedException | ExecutionException exception) {
                // Any read or wait failure only leaves logText null. An interrupt is re-flagged on
                // the thread so callers still see it.
                if (exception instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }

            if (logText == null) {
                logText = logOverlay.getLogText(this).toString();
            }

            byte[] data = logText.getBytes(StandardCharsets.UTF_8);

            // An empty log aborts the whole build, including the attachments already read.
            if (data.length == 0) {
                throw new IOException("Log data is empty.");
            }

            AccountManager.instance.loadAccount();
            UserProfile userProfile = AccountManager.instance.profile;
            String accountName = userProfile != null ? toTrimmedString((String) userProfile.displayName) : "";
            // A missing or blank display name gives "user". Otherwise "Ana Lee" becomes "Ana_Lee"
            // and the file is named Ana_Lee_<12 digits>.txt, so the name changes only once a
            // minute.
            String userToken = accountName.isEmpty() ? "user" : sanitizeFileToken(accountName);
            String timestamp = (new SimpleDateFormat("yyyyMMddHHmm", Locale.US)).format(new Date());
            String uploadName = userToken + "_" + timestamp + ".txt";
            payloads.add(new UploadFile(uploadName, "text/plain", data));
        }

        return payloads;
    }

    /**
     * Processes one step of the upload chain. The callback built here carries index, uploads and
     * the URL list so the chain can continue. With an empty uploads list, the first call goes
     * straight to posting the report.
     */
    public final void uploadNextAttachment(ArrayList<UploadFile> uploads,
            int index,
            ArrayList<String> attachmentUrls,
            String phone,
            String issueDescription) {
        if (index >= uploads.size()) {
            ApiClient apiClient = ApiClient.INSTANCE;
            FeedbackAttachmentHandler onSuccess = new FeedbackAttachmentHandler(this);
            FeedbackAttachmentHandler onError = new FeedbackAttachmentHandler(this);
            String normalizedPhone = ApiClient.asTrimmedString(phone);
            if (normalizedPhone.isEmpty()) {
                // Validation failures are delivered through the error callback rather than thrown,
                // so callers always get their result through a handler.
                apiClient.postError(onError, new StatusException(-1038, "contact_phone is required"));
            } else {
                String normalizedDescription = ApiClient.asTrimmedString(issueDescription);
                if (normalizedDescription.isEmpty()) {
                    apiClient.postError(onError, new StatusException(-1039, "issue_description is required"));
                } else {
                    ArrayList<String> normalizedUrls = new ArrayList<String>();
                    // Blank or null URLs are dropped rather than sent.
                    for (String attachmentUrl : attachmentUrls) {
                        String normalizedUrl = ApiClient.asTrimmedString(attachmentUrl);
                        if (!normalizedUrl.isEmpty()) {
                            normalizedUrls.add(normalizedUrl);
                        }
                    }

                    // LinkedHashMap keeps the keys in insertion order: phone, description, then
                    // attachments.
                    Map<String, Object> body = new LinkedHashMap<String, Object>();
                    body.put("contact_phone", normalizedPhone);
                    body.put("issue_description", normalizedDescription);
                    body.put("attachments", normalizedUrls);
                    apiClient.sendRequest(new ApiTask(apiClient, body, onSuccess, onError, 13),
                            new FeedbackErrorHandler(apiClient, onError, 0));
                }
            }
        } else {
            UploadFile uploadFile = uploads.get(index);
            CosCredentialFetcher uploader = CosCredentialFetcher.instance;
            byte[] data = uploadFile.data;
            // The handling after a successful upload lives in this callback, built with the
            // current index, the lists and the form text.
            FeedbackTextCollector onUploaded = new FeedbackTextCollector(this,
                    attachmentUrls,
                    uploads,
                    index,
                    phone,
                    issueDescription);
            FeedbackAttachmentHandler onError = new FeedbackAttachmentHandler(this);
            // Empty data or a blank name are reported through the error callback without starting
            // an upload.
            if (data.length == 0) {
                uploader.notifyFailure(onError, new HttpException("Invalid upload data."));
            } else {
                String fileName = CosCredentialFetcher.toTrimmedString(uploadFile.fileName);
                if (fileName.isEmpty()) {
                    uploader.notifyFailure(onError, new HttpException("Upload file name is required."));
                } else {
                    // The upload runs on the uploader's own executor, not on this activity's, so
                    // shutting down the activity executor does not cancel it.
                    uploader.executor.execute(new DownloadTask(uploader, data, fileName, uploadFile.mimeType, onUploaded, onError));
                }
            }
        }
    }

    /**
     * Keeps ASCII letters, digits, '-' and '_' and turns each run of other characters into one
     * underscore. Leading runs are dropped, but a trailing one stays: "Ana  Lee!" gives
     * "Ana_Lee_". Blank input, or input with no kept characters, gives "user".
     */
    public static String sanitizeFileToken(String value) {
        String trimmed = toTrimmedString(value);
        if (trimmed.isEmpty()) {
            return "user";
        } else {
            StringBuilder builder = new StringBuilder();
            boolean lastUnderscore = false;

            for (int index = INITIAL_STATE; index < trimmed.length(); ++index) {
                char current = trimmed.charAt(index);
                if ((current < 'a' || current > 'z') && (current < 'A' || current > 'Z') && (current < '0' || current > '9') && current != '-' && current != '_') {
                    if (!lastUnderscore && builder.length() > 0) {
                        builder.append('_');
                        lastUnderscore = true;
                    }
                } else {
                    builder.append(current);
                    lastUnderscore = false;
                }
            }

            String sanitized = builder.toString();
            return sanitized.isEmpty() ? "user" : sanitized;
        }
    }

    /**
     * Null becomes "", and any other value is converted with String.valueOf and then trimmed.
     */
    public static String toTrimmedString(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
