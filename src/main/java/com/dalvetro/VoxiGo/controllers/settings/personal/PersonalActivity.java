/*
 * Shows and edits the signed-in account's profile page: user id, name, phone, last login, linked
 * accounts and an avatar, with dialogs for renaming and for confirming actions. onCreate restores
 * login and camera-capture state from the saved bundle, wires views to PersonalClickListener
 * handlers and draws the profile from the adapter's snapshot; onResume settles an X login that was
 * under way and then asks the network for the profile. A set of busy flags (saving, uploading,
 * pickerOpen, cameraOpen, loadingProfile, socialLoginInProgress) is shared by loadProfile, the
 * rename dialog and canInteract, so new work is refused while any is set. Avatars come from
 * memory, then from a hashed cache file, then from a download, and loadSeq tokens let older loads
 * be rejected.
 */
package com.dalvetro.VoxiGo.controllers.settings.personal;

import app.compat.ObjectAdapter;

import app.records.ResultHandler;
import app.records.ClickHandler;

import app.bluetooth.TransportContextWriter;

import app.network.ApiClient;
import app.network.AccountManager;
import app.network.MainThreadHelper;
import app.network.VoxiUtils;

import app.payment.CallbackHandler;

import auth.login.AuthTask;
import auth.login.XLoginManager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.FileProvider;
import androidx.activity.result.contract.ActivityResultContracts;

import com.dalvetro.VoxiGo.MainActivity;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.gesture.BaseSwipeBackActivity;

import app.util.UserProfile;

import app.personal.PersonalCallback;
import app.personal.PersonalClickListener;
import app.personal.PersonalRunnable;
import app.personal.PersonalDismissListener;

import auth.AuthRepository;

import settings.SettingsItem;

import util.ColorUtils;

import ui.dialog.DialogBuilder;

import app.ui.viewholders.DispatchClickListener;

import app.settings.listeners.DialogDismissClickListener;

import app.settings.holders.EditDialogView;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class PersonalActivity extends BaseSwipeBackActivity {
    public static final int DEFAULT_STATE = 0;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so an in-flight social
     * or X login and a pending camera capture survive recreation of the page.
     */
    private static final String STATE_SOCIAL_LOGIN_IN_PROGRESS = "personal.social_login_in_progress";
    private static final String STATE_X_LOGIN_IN_PROGRESS = "personal.x_login_in_progress";
    private static final String STATE_CAPTURE_PATH = "personal.capture_path";
    private static final String STATE_CAPTURE_URI = "personal.capture_uri";
    /**
     * Avatar files live in this folder under getCacheDir(); if the folder can't be made,
     * avatarCacheFile puts them straight into getCacheDir() with the prefix below instead.
     */
    private static final String AVATAR_CACHE_DIR = "personal_avatar";
    private static final String AVATAR_FILE_PREFIX = "personal_avatar_";
    /**
     * Camera captures go into this cache subfolder and are named prefix plus current millis plus
     * ".jpg", e.g. avatar_capture_<millis>.jpg.
     */
    private static final String CAMERA_DIR = "personal-avatar";
    private static final String CAMERA_PREFIX = "avatar_capture_";

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so tasks submitted to it run one after another; onDestroy calls
     * shutdownNow on it.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * registerForActivityResult must be called before the activity is started, which is why the
     * launchers are field initializers; each routes its result to a PersonalCallback bound to this
     * page.
     */
    public final ActivityResultLauncher galleryLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PersonalCallback(this, 1));
    /**
     * Uses the RequestPermission contract: it is launched with a permission name and its callback
     * receives whether the permission was granted.
     */
    public final ActivityResultLauncher documentLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new PersonalCallback(this, 4));
    /**
     * TakePicture writes the photo to the Uri given to launch and reports success as a Boolean;
     * launchCamera supplies that Uri for captureFile.
     */
    public final ActivityResultLauncher cameraLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), new PersonalCallback(this, 7));

    /**
     * View references from activity_personal; findViewById returns null for ids missing from the
     * layout, which is why most uses check for null first.
     */
    public TextView userIdView;
    public View avatarPlaceholder;
    public AppCompatImageView avatarImage;
    public View actionButton;
    public View nicknameRow;
    public TextView displayNameView;
    public TextView phoneView;
    public LinearLayout linkedAccountsContainer;
    public View emailRow;
    public TextView lastLoginView;
    public View logoutRow;
    public TextView extraView;

    public ObjectAdapter adapter;
    public AuthRepository authRepository;
    public AuthTask authTask;
    public XLoginManager loginManager;

    /**
     * Held so onDestroy can dismiss each one; pendingDialog and editDialog also stop a second copy
     * opening while one is showing.
     */
    public AlertDialog pendingDialog;
    public AlertDialog editDialog;
    public AlertDialog confirmDialog;
    public AlertDialog messageDialog;

    /**
     * While any of these six is true (saving, uploading, pickerOpen, cameraOpen, loadingProfile,
     * socialLoginInProgress), loadProfile, the rename dialog and canInteract refuse to start work.
     */
    public boolean loadingProfile;
    public boolean saving;
    public boolean profileRequested;
    public boolean uploading;
    public boolean pickerOpen;
    public boolean cameraOpen;
    public boolean socialLoginInProgress;
    public boolean xLoginInProgress;
    public boolean cropping;
    public boolean deleting;
    public boolean uploadFailed;
    // Set once a sign-out is under way; the page's actions stay closed until it leaves.
    public boolean finishingUp;
    public boolean voiceSyncPending;

    // incremented on each refresh so stale avatar loads are ignored
    public long loadSeq;
    /**
     * When non-blank, refreshProfile uses this instead of the snapshot's email field as the avatar
     * address.
     */
    public String pendingName;
    /**
     * Last decoded avatar and the trimmed address it came from; refreshProfile reuses the bitmap
     * only on an exact address match.
     */
    public String cachedAvatarUrl;
    public Bitmap cachedAvatar;
    /**
     * Camera target file and its content Uri; kept across recreation and removed by
     * clearCaptureFile.
     */
    public Uri captureUri;
    public File captureFile;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);

        VoxiUtils.setLightStatusBars(getWindow(), true);
        VoxiUtils.applyPaddingFlags(findViewById(R.id.personal_root), true, true, true, true);

        // Created before anything reads the profile; loadProfile and refreshProfile return early
        // while it is null.
        adapter = new ObjectAdapter(28, this);
        authRepository = new AuthRepository(this);
        authTask = new AuthTask(this);
        loginManager = new XLoginManager(this);
        // The login manager is handed the bundle even on a first start, when it is null.
        loginManager.restoreFromBundle(savedInstanceState);
        // Both flags default to false on a fresh start; after recreation they come back as saved.
        socialLoginInProgress = savedInstanceState != null && savedInstanceState.getBoolean(STATE_SOCIAL_LOGIN_IN_PROGRESS, false);
        xLoginInProgress = savedInstanceState != null && savedInstanceState.getBoolean(STATE_X_LOGIN_IN_PROGRESS, false);
        if (savedInstanceState != null) {
            // The capture file is rebuilt from its saved path string, while the Uri is restored as
            // a Parcelable.
            String capturePath = savedInstanceState.getString(STATE_CAPTURE_PATH);
            if (capturePath != null) captureFile = new File(capturePath);
            captureUri = savedInstanceState.getParcelable(STATE_CAPTURE_URI);
        }

        ImageButton backButton = findViewById(R.id.back_button);
        userIdView = findViewById(R.id.user_id_text);
        avatarPlaceholder = findViewById(R.id.avatar_placeholder);
        avatarImage = findViewById(R.id.avatar_image);
        actionButton = findViewById(R.id.logout_button);
        nicknameRow = findViewById(R.id.nickname_row);
        displayNameView = findViewById(R.id.display_name_text);
        phoneView = findViewById(R.id.phone_text);
        linkedAccountsContainer = findViewById(R.id.linked_accounts_container);
        emailRow = findViewById(R.id.email_row);
        lastLoginView = findViewById(R.id.last_login_text);
        logoutRow = findViewById(R.id.logout_row);
        extraView = findViewById(R.id.danger_zone_text);
        View linkedAccountsRow = findViewById(R.id.linked_accounts_row);

        // The icon is set in code and its tint cleared so the drawable keeps its own colours.
        backButton.setImageResource(R.drawable.ic_keyboard_hide);
        backButton.setImageTintList(null);
        // Each clickable view gets a PersonalClickListener with its own number; the optional views
        // are only wired when the layout has them.
        backButton.setOnClickListener(new PersonalClickListener(this, 5));

        if (actionButton != null) {
            // Clips the button's drawing to its background outline, so a rounded background also
            // rounds the content.
            actionButton.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            actionButton.setClipToOutline(true);
        }
        if (actionButton != null) {
            actionButton.setOnClickListener(new PersonalClickListener(this, 6));
        }
        if (nicknameRow != null) {
            nicknameRow.setOnClickListener(new PersonalClickListener(this, 0));
        }
        if (displayNameView != null) {
            displayNameView.setOnClickListener(new PersonalClickListener(this, 1));
        }
        if (linkedAccountsRow != null) {
            linkedAccountsRow.setOnClickListener(new PersonalClickListener(this, 2));
        }
        if (emailRow != null) {
            emailRow.setOnClickListener(new PersonalClickListener(this, 3));
        }
        if (logoutRow != null) {
            logoutRow.setOnClickListener(new PersonalClickListener(this, 4));
        }

        // The first draw uses only the adapter's snapshot; the network load is started from
        // onResume.
        updateLogoutButton();
        refreshProfile();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // On return from the X login flow, its state is read back from the manager before
        // deciding.
        if (loginManager != null && xLoginInProgress) {
            loginManager.restoreState();
            loginManager.restoreState();
            // A finished, successful login clears the manager's state and both flags, which lets
            // loads and dialogs run again.
            if (loginManager.loginFinished && loginManager.loginSucceeded) {
                loginManager.clearState();
                xLoginInProgress = false;
                socialLoginInProgress = false;
                isAlive();
            } else if (!getApplicationContext().getSharedPreferences("x_login_manager", 0)
                    .getBoolean("x_login_manager.login_in_progress", false)) {
                // When the shared preferences no longer mark a login in progress, the flags are
                // dropped even without success, so the page is not left refusing work.
                xLoginInProgress = false;
                socialLoginInProgress = false;
            }
        }
        // loadProfile itself returns early while any busy flag is set.
        if (!profileRequested) {
            loadProfile();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SOCIAL_LOGIN_IN_PROGRESS, socialLoginInProgress);
        outState.putBoolean(STATE_X_LOGIN_IN_PROGRESS, xLoginInProgress);
        // Capture values are saved only when set, so after a plain restart onCreate finds no keys
        // and leaves them null.
        if (captureFile != null) outState.putString(STATE_CAPTURE_PATH, captureFile.getAbsolutePath());
        if (captureUri != null) outState.putParcelable(STATE_CAPTURE_URI, captureUri);
        if (loginManager != null) {
            loginManager.saveToBundle(outState);
        }
    }

    public final void loadProfile() {
        if (adapter == null) return;
        // A second load is not started while one is pending or while another operation is running.
        if (loadingProfile || saving || uploading || pickerOpen || cameraOpen || socialLoginInProgress) return;
        // Set before the request so calls made while it is pending return at the check above.
        loadingProfile = true;
        PersonalRunnable loader = new PersonalRunnable(this, 13);
        PersonalCallback callback = new PersonalCallback(this, 8);
        // The account is loaded into the manager first so its profile can travel with the loader
        // runnable into the benefits request.
        AccountManager manager = AccountManager.instance;
        manager.loadAccount();
        UserProfile profile = manager.profile;
        ApiClient.INSTANCE.fetchAllBenefits(new CallbackHandler(profile, loader), new ResultHandler(26, callback));
    }

    public final void refreshProfile() {
        if (adapter == null) return;
        // Works from the adapter's snapshot alone, so it needs no network result to run.
        UserProfile snapshot = adapter.buildAccountSettings();
        if (userIdView != null) userIdView.setText((String) snapshot.userId);
        if (displayNameView != null) displayNameView.setText((String) snapshot.displayName);
        if (phoneView != null) phoneView.setText((String) snapshot.phone);
        if (lastLoginView != null) lastLoginView.setText((String) snapshot.lastLoginAt);
        if (extraView != null) extraView.setText((String) snapshot.extra);
        // In this snapshot the avatarURL field holds the linked-account list, and the email field
        // supplies the avatar address below.
        renderLinkedAccounts((List<SettingsItem>) snapshot.avatarURL);

        // A blank pendingName falls back to the snapshot: pendingName "  " trims to empty, so the
        // email field is used.
        String avatarUrl = pendingName != null && !pendingName.trim().isEmpty() ? pendingName : (String) snapshot.email;
        // Bumping loadSeq first gives this call the newest token; a load from an earlier call
        // carries a smaller one and fails the token check in applyCachedAvatar.
        long token = ++loadSeq;
        String normalized = avatarUrl == null ? "" : avatarUrl.trim();

        // The placeholder is shown and the image cleared up front, so an empty address or a failed
        // load leaves the placeholder visible.
        if (avatarPlaceholder != null) avatarPlaceholder.setVisibility(View.VISIBLE);
        if (avatarImage != null) {
            avatarImage.setImageDrawable(null);
            avatarImage.setVisibility(View.GONE);
        }

        // A memory hit needs a non-empty address equal to cachedAvatarUrl and a stored bitmap.
        Bitmap memoryAvatar = !normalized.isEmpty() && cachedAvatarUrl != null && cachedAvatar != null && normalized.equals(cachedAvatarUrl)
                ? cachedAvatar
                : null;
        if (memoryAvatar != null) {
            showAvatar(memoryAvatar);
        } else {
            if (avatarImage != null) {
                avatarImage.setImageDrawable(null);
                avatarImage.setVisibility(View.GONE);
            }
        }

        if (normalized.isEmpty()) return;
        File cacheFile = avatarCacheFile(normalized);
        // If applyCachedAvatar returns false (page closing, stale token, no image view or an
        // undecodable file) the file is deleted before the download below.
        if (cacheFile.exists() && cacheFile.isFile()) {
            if (applyCachedAvatar(cacheFile, token)) return;
            if (!cacheFile.delete()) {
                cacheFile.exists();
            }
        }
        // A memory hit skips the download; otherwise the download writes to cacheFile's path and
        // is given the token and this page.
        if (avatarImage == null || memoryAvatar != null) return;
        ApiClient.INSTANCE.fetchText(normalized, cacheFile.getAbsolutePath(), new TransportContextWriter(token, this), new ResultHandler(22, cacheFile));
    }

    /**
     * Names the file by the hex of String.hashCode: "abc" hashes to 96354, giving "17862";
     * negative hashes print as eight unsigned hex digits.
     */
    public final File avatarCacheFile(String url) {
        File cacheDir = new File(getCacheDir(), AVATAR_CACHE_DIR);
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            return new File(getCacheDir(), AVATAR_FILE_PREFIX + Integer.toHexString(url.hashCode()));
        }
        return new File(cacheDir, Integer.toHexString(url.hashCode()));
    }

    public final boolean applyCachedAvatar(File cacheFile, long token) {
        // Returns false without decoding when the page is closing, the token is no longer the
        // newest, or there is no image view; decodeFile returns null for missing or unreadable
        // images.
        if (!isAlive() || token != loadSeq || avatarImage == null) return false;
        Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
        if (bitmap == null) return false;
        showAvatar(bitmap);
        return true;
    }

    public final void showAvatar(Bitmap bitmap) {
        // Swaps the placeholder for the image; used for both memory and cache-file hits.
        if (avatarPlaceholder != null) avatarPlaceholder.setVisibility(View.GONE);
        if (avatarImage != null) {
            avatarImage.setVisibility(View.VISIBLE);
            avatarImage.setImageBitmap(bitmap);
        }
    }
    // Заполнение данным
    private void renderLinkedAccounts(List<SettingsItem> accounts) {
        // Rebuilds every row on each call, so calling it again replaces the rows rather than
        // appending.
        if (linkedAccountsContainer == null) return;
        linkedAccountsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        // The list must not be null, or the loop throws; an empty list leaves the container empty.
        for (SettingsItem entry : accounts) {
            View row = inflater.inflate(R.layout.item_personal_linked_account, linkedAccountsContainer, false);
            AppCompatImageView iconView = row.findViewById(R.id.linked_account_icon);
            TextView nameView = row.findViewById(R.id.linked_account_name);
            TextView statusView = row.findViewById(R.id.linked_account_status);
            View loadingView = row.findViewById(R.id.linked_account_loading);
            iconView.setImageResource(entry.iconRes);
            nameView.setText(entry.name);
            statusView.setText(entry.status);
            loadingView.setVisibility(entry.loading ? View.VISIBLE : View.GONE);
            // The row click goes to a DispatchClickListener that carries this entry.
            row.setOnClickListener(new DispatchClickListener(this, 17, entry));
            linkedAccountsContainer.addView(row);
        }
    }

    public final void showEditNicknameDialog() {
        // Refuses while any operation is running or the page is closing, and while the edit dialog
        // is already showing, so repeated taps open one dialog.
        if (!isAlive() || saving || uploading || pickerOpen || cameraOpen || loadingProfile || socialLoginInProgress || adapter == null) return;
        if (editDialog != null && editDialog.isShowing()) return;

        // The field is prefilled from ObjectAdapter.getAccessToken; a value isMeaningful rejects
        // becomes an empty field.
        String currentName = ObjectAdapter.getAccessToken();
        if (!ObjectAdapter.isMeaningful(currentName)) {
            currentName = "";
        }

        // Strings are read through the adapter's target, cast to this activity type.
        Context context = (PersonalActivity) adapter.target;
        String title = context.getString(R.string.account_settings_edit_name);
        String hint = context.getString(R.string.account_settings_name_hint);
        String saveText = context.getString(R.string.account_settings_name_save);
        String cancelText = context.getString(R.string.request_cancel);

        EditDialogView view = new EditDialogView(this);
        view.titleText.setText(title);
        view.inputField.setHint(hint);
        view.inputField.setText(currentName);
        // Puts the cursor after the existing text.
        if (!currentName.isEmpty()) {
            view.inputField.setSelection(currentName.length());
        }
        view.saveButton.setText(saveText);
        view.cancelButton.setText(cancelText);

        DialogBuilder builder = new DialogBuilder(this);
        ((AlertDialog.Builder) builder.data).setView(view);
        AlertDialog dialog = builder.create();
        // Dismissal goes to a PersonalDismissListener bound to this dialog; save goes to
        // ClickHandler with the dialog and view, cancel only dismisses.
        dialog.setOnDismissListener(new PersonalDismissListener(this, dialog, 1));
        view.setOnSaveClickListener(new ClickHandler(this, dialog, view, 5));
        view.setOnCancelClickListener(new DialogDismissClickListener(dialog, 4));

        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            // Width is screen width minus 40dp, capped at 320dp: 1080px at density 3 gives
            // min(1080 - 120, 960) = 960px.
            int dialogWidth = Math.min(getResources().getDisplayMetrics().widthPixels - dp(40f), dp(320f));
            window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Asks for the soft keyboard to be shown with the dialog.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Focus and cursor are set again after show so typing starts at the end of the name.
        view.inputField.requestFocus();
        if (view.inputField.getText() != null) {
            view.inputField.setSelection(view.inputField.getText().length());
        }
        // Stored last; the isShowing check at the top reads it.
        editDialog = dialog;
    }

    public final void updateLogoutButton() {
        if (actionButton == null) return;
        // Disabled and at 70% opacity while saving.
        actionButton.setEnabled(!saving);
        actionButton.setAlpha(saving ? 0.7f : 1f);
    }

    /**
     * The same busy set that loadProfile checks, plus the page still being alive.
     */
    public final boolean canInteract() {
        return isAlive()
                && !saving
                && !uploading
                && !pickerOpen
                && !cameraOpen
                && !loadingProfile
                && !socialLoginInProgress;
    }

    public final boolean isAlive() {
        return !isFinishing() && !isDestroyed();
    }

    public final void onImagePickFailed() {
        // The picker closed without an image: the page takes input again.
        pickerOpen = false;
        updateLogoutButton();
    }

    public final void hideLoading() {
        // The camera step is over: its capture file is no longer needed.
        cameraOpen = false;
        clearCaptureFile();
    }

    public final boolean isLoggedIn() {
        // A signed-in account has a user id.
        return ObjectAdapter.isMeaningful(MainThreadHelper.getUserId());
    }

    public final void clearCaptureFile() {
        // The fields are cleared before the delete, so later code sees no capture even if the
        // delete fails; its result is not checked.
        File file = captureFile;
        captureFile = null;
        captureUri = null;
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public final int dp(float value) {
        // Rounds dp to pixels, e.g. 40dp at density 2.75 is 110px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Accepts a JSON string, a JSONObject or a Map; a string is parsed first, and when parsing
     * throws it retries from the first '{'. A parse result that is not an object, or any other
     * input, gives null.
     */
    public static Object getJsonField(Object json, String field) {
        Object payload = json;
        if (payload instanceof String) {
            String text = ((String) payload).trim();
            if (text.isEmpty()) {
                // Blank text becomes "", which matches neither type below and so yields null.
                payload = "";
            } else {
                try {
                    payload = new JSONTokener(text).nextValue();
                } catch (Exception ignored) {
                    int start = text.indexOf('{');
                    if (start >= 0 && start < text.length()) {
                        String cropped = text.substring(start);
                        try {
                            payload = new JSONTokener(cropped).nextValue();
                        } catch (Exception ignored2) {
                        }
                    }
                }
            }
        }
        if (payload instanceof JSONObject) {
            // opt returns null for an absent key; a JSON null comes back as JSONObject.NULL, which
            // getTrimmedField treats as missing.
            return ((JSONObject) payload).opt(field);
        }
        if (payload instanceof Map) {
            return ((Map<?, ?>) payload).get(field);
        }
        return null;
    }

    public final String extractErrorMessage(Object json) {
        // Prefers "message", then "msg"; a found text is formatted into app_request_failed,
        // otherwise the generic toast string is returned.
        String message = getTrimmedField(json, "message");
        if (message.isEmpty()) {
            message = getTrimmedField(json, "msg");
        }
        if (!message.isEmpty()) {
            return getString(R.string.app_request_failed, message);
        }
        return getString(R.string.app_request_failed_toast);
    }

    private String getTrimmedField(Object json, String field) {
        Object value = getJsonField(json, field);
        if (value == null) return "";
        String text = String.valueOf(value).trim();
        // String.valueOf turns JSONObject.NULL into "null", so that text in any letter case counts
        // as missing.
        if ("null".equalsIgnoreCase(text)) return "";
        return text;
    }

    /**
     * Builds any confirmation from the delete-confirm layout using the caller's title, message,
     * button text, title colour and button background resources; the confirm button runs the
     * action.
     */
    public final void showConfirmDialog(int titleRes, int messageRes, int confirmTextRes, int titleColorRes, int confirmBackgroundRes, Runnable action) {
        // Only one confirmation at a time: a showing pendingDialog makes this return.
        if (pendingDialog != null && pendingDialog.isShowing()) return;
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_pw_delete_confirm, null, false);
        TextView titleView = view.findViewById(R.id.pw_delete_confirm_title);
        TextView messageView = view.findViewById(R.id.pw_delete_confirm_message);
        TextView confirmView = view.findViewById(R.id.pw_delete_confirm_delete);
        TextView cancelView = view.findViewById(R.id.pw_delete_confirm_cancel);
        titleView.setText(titleRes);
        titleView.setTextColor(ColorUtils.getColor(this, titleColorRes));
        messageView.setText(messageRes);
        confirmView.setText(confirmTextRes);
        confirmView.setBackgroundResource(confirmBackgroundRes);
        cancelView.setText(R.string.request_cancel);

        DialogBuilder builder = new DialogBuilder(this);
        ((AlertDialog.Builder) builder.data).setView(view);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new PersonalDismissListener(this, dialog, 2));
        // The confirm button gets the dialog and the action through a DispatchClickListener;
        // cancel only dismisses.
        confirmView.setOnClickListener(new DispatchClickListener(dialog, 15, action));
        cancelView.setOnClickListener(new DialogDismissClickListener(dialog, 5));

        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            // Same width rule as the rename dialog, but no soft-input setting.
            int dialogWidth = Math.min(getResources().getDisplayMetrics().widthPixels - dp(40f), dp(320f));
            window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        pendingDialog = dialog;
    }

    public final void launchCamera() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // resolveActivity is null when no installed app handles the capture intent.
        if (intent.resolveActivity(getPackageManager()) == null) {
            VoxiUtils.showResourceToast(this, R.string.select_image_camera_failed, VoxiUtils.getToastOffsetPx(this), 0);
            return;
        }
        File photoFile = null;
        File cameraDir = new File(getCacheDir(), CAMERA_DIR);
        // The file is only named here, not created; the camera app writes it through the Uri.
        if (cameraDir.exists() || cameraDir.mkdirs()) {
            photoFile = new File(cameraDir, CAMERA_PREFIX + System.currentTimeMillis() + ".jpg");
        }
        if (photoFile == null) {
            VoxiUtils.showResourceToast(this, R.string.select_image_camera_no_storage, VoxiUtils.getToastOffsetPx(this), 0);
            return;
        }
        Uri photoUri;
        try {
            // The authority is the package name plus ".fileprovider"; getUriForFile throws
            // IllegalArgumentException for a file outside the provider's configured paths, and any
            // file at that path is then removed.
            photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
        } catch (IllegalArgumentException ignored) {
            if (photoFile.exists()) photoFile.delete();
            VoxiUtils.showResourceToast(this, R.string.select_image_camera_no_storage, VoxiUtils.getToastOffsetPx(this), 0);
            return;
        }
        // Stored before launching so onSaveInstanceState can keep them if the page is recreated
        // while the camera app is open.
        captureFile = photoFile;
        captureUri = photoUri;
        try {
            cameraLauncher.launch(photoUri);
        } catch (ActivityNotFoundException ignored) {
            // On launch failure the stored file and Uri are dropped again.
            clearCaptureFile();
            VoxiUtils.showResourceToast(this, R.string.select_image_camera_failed, VoxiUtils.getToastOffsetPx(this), 0);
        }
    }

    public static void returnToMain(PersonalActivity activity) {
        // The picker and camera flags are cleared even when the page is already closing; only a
        // live page starts MainActivity with the added flags, no transition, and finishes.
        activity.pickerOpen = false;
        activity.cameraOpen = false;
        if (!activity.isAlive()) return;
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(268468224);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
        activity.finish();
    }

    @Override
    public final void finish() {
        // Every finish of this page suppresses the exit animation.
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onDestroy() {
        // Each dialog is dismissed and its field cleared before the activity goes away, so none
        // outlives the window it belongs to.
        if (pendingDialog != null) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }
        if (editDialog != null) {
            editDialog.dismiss();
            editDialog = null;
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
        VoxiUtils.removePermissionOverlay(this);
        // On recreation the capture file is kept so the new page can read the camera result.
        if (isFinishing()) {
            clearCaptureFile();
        }
        if (authTask != null) {
            // The auth task's stored exception and pending flag are reset.
            authTask.exception = null;
            authTask.pending = false;
        }
        // Login state is cleared only when the page is finishing for good, so a recreation keeps
        // an X login that is under way.
        if (loginManager != null && isFinishing()) {
            loginManager.clearState();
        }
        // shutdownNow interrupts running work and drops any queued tasks.
        executor.shutdownNow();
        super.onDestroy();
    }
}
