/*
 * Dispatches clicks for many unrelated views through one listener: the constructor's type picks a
 * branch of onClick, and target is cast to the class that branch works on. Each type must
 * therefore be paired with a target of the matching class, or the cast throws ClassCastException.
 * The branches cover several jobs: a title triple-tap that toggles the log overlay, sharing the
 * current log as a text file, and opening the product purchase screen. Others close several
 * settings screens, dismiss a language popup, focus the word search field, and clear or unmask
 * input fields. Any type outside 0 to 10 falls through to the purchase branch.
 */
package app.ui.listeners;

import app.holder.ActivityHolder;
import app.billing.catalog.ProductCatalogLoader;
import app.compat.ObjectAdapter;
import app.home.listeners.WarmUpTask;
import app.logview.LogOverlay;
import app.logview.LogOverlayTask;
import app.network.VoxiUtils;
import popup.LanguagePopupHolder;
import app.records.ResultHandler;
import app.settings.holders.MembershipCenterHolder;
import app.ui.input.AnimatorHolder;
import app.ui.input.ClearableView;
import app.ui.input.PasswordToggleView;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.newwords.view.NewWordsSearchView;
import com.dalvetro.VoxiGo.controllers.settings.SettingsActivity;
import com.dalvetro.VoxiGo.controllers.settings.applanguage.AppLanguageActivity;
import com.dalvetro.VoxiGo.controllers.settings.nativelanguage.NativeLanguagePickerActivity;
import com.dalvetro.VoxiGo.controllers.settings.personal.MembershipCenterActivity;
import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;
import com.dalvetro.VoxiGo.home.view.HomeTopBarView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public final class ClickHandler implements View.OnClickListener {
    /**
     * Chooses the branch taken in onClick and also fixes which class target must be.
     */
    public final int type;
    public final Object target;

    public ClickHandler(final int type, final Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onClick(final View view) {
        switch(this.type) {
            // Reached for every type other than 0 to 10. It asks ProductCatalogLoader to load the
            // catalog with false and no callback, then opens the purchase screen with a plain
            // startActivity, so no result returns to the membership center.
            default: {
                final MembershipCenterHolder holder = (MembershipCenterHolder)this.target;
                ResultHandler actions = holder.resultHandler;
                // The holder's resultHandler.target must be the MembershipCenterActivity itself.
                MembershipCenterActivity activity = (MembershipCenterActivity)actions.target;
                ProductCatalogLoader.instance.loadCatalog(activity, false, null);
                Intent intent = new Intent(activity, ProductPurchaseActivity.class);
                int requestCode = ProductPurchaseActivity.REQUEST_CODE;
                activity.startActivity(intent);
                // Passing 0 for both animations shows the purchase screen with no transition.
                activity.overridePendingTransition(0, 0);
                return;
            }
            case 0: {
                final ActivityHolder holder = (ActivityHolder)this.target;
                int style = HomeTopBarView.DEFAULT_STYLE;
                // holder.value must be an ObjectAdapter wrapping the HomeActivity, which keeps the
                // tap count and time between clicks.
                HomeActivity activity = (HomeActivity)((ObjectAdapter)holder.value).target;
                // Three taps, each within 800 ms of the previous one, toggle the log overlay.
                long uptimeMillis = SystemClock.uptimeMillis();
                // A gap above 800 ms starts a new sequence. For example, taps at uptime 1000, 1500
                // and 2100 ms count 1, 2 and 3 and toggle the overlay, while a later tap at 3000
                // ms resets the count and is counted as 1.
                if (uptimeMillis - activity.lastTitleTapMillis > 800L) {
                    activity.titleTapCount = 0;
                }
                // The time is stored on every tap, so the window runs from the previous tap, not
                // the first one.
                activity.lastTitleTapMillis = uptimeMillis;
                if (++activity.titleTapCount >= 3) {
                    activity.titleTapCount = 0;
                    // Zeroing the stored time puts the next tap outside the window, so it starts a
                    // fresh count.
                    activity.lastTitleTapMillis = 0L;
                    LogOverlay overlay = LogOverlay.INSTANCE;
                    // Only the flag flips here; the change is applied by a LogOverlayTask posted
                    // to the overlay's mainHandler.
                    overlay.visible = !overlay.visible;
                    overlay.mainHandler.post(new LogOverlayTask(overlay, 2));
                }
                return;
            }
            case 1: {
                final LogOverlay logOverlay = (LogOverlay)this.target;

                // With no stored reference, or one whose activity is gone, the click does nothing.
                Activity activity = null;
                if (logOverlay.activityRef != null) {
                    activity = (Activity) logOverlay.activityRef.get();
                }
                if (activity == null) {
                    return;
                }
                File sharedDir = null;
                try {
                    // After file logging starts, get() waits until WarmUpTask(1) finishes on
                    // ioExecutor before the log file is read. A failure of that task arrives as
                    // ExecutionException and ends in the failure toast.
                    logOverlay.startFileLogging(activity.getApplicationContext());
                    logOverlay.ioExecutor.submit(new WarmUpTask(1)).get();
                    File cacheDir = new File(activity.getCacheDir(), "shared-logs");
                    if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                        throw new IOException("Failed to create shared log directory.");
                    }
                    // Locale.US keeps the stamp in ASCII digits. Names are unique only to the
                    // second, and the write below truncates an existing file of the same name.
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
                    String stamp = format.format(new Date());
                    sharedDir = new File(cacheDir, "voxigo-logview-" + stamp + ".txt");
                    // Copies the live log file when there is one; otherwise it writes the text
                    // from getLogText as UTF-8.
                    if (logOverlay.activeLogFile != null && logOverlay.activeLogFile.exists()) {
                        LogOverlay.copyFile(logOverlay.activeLogFile, sharedDir);
                    } else {
                        String logText = logOverlay.getLogText(activity);
                        try (FileOutputStream output = new FileOutputStream(sharedDir, false)) {
                            output.write(logText.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    // The authority must match a FileProvider declared for this package.
                    // getUriForFile throws IllegalArgumentException for a file outside its
                    // configured paths, and the catch turns that into the failure toast.
                    Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", sharedDir);
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.STREAM", fileUri);
                    intent.putExtra("android.intent.extra.SUBJECT", activity.getString(R.string.app_log_share_subject));
                    // Setting ClipData together with flag 1 lets the receiving app read the
                    // content URI.
                    intent.setClipData(ClipData.newUri(activity.getContentResolver(), sharedDir.getName(), fileUri));
                    intent.addFlags(1);
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_log_share_chooser_title)));
                } catch (ActivityNotFoundException | IOException | IllegalArgumentException | InterruptedException | ExecutionException e) {
                    // Restores the interrupt status cleared by the interrupted get() before
                    // reporting the failure.
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    VoxiUtils.showResourceToast(activity, R.string.app_log_share_failed, VoxiUtils.getToastOffsetPx(activity), 0);
                }
                return;
            }
            case 2: {
                NewWordsSearchView searchView = (NewWordsSearchView)this.target;
                searchView.editText.requestFocus();
                return;
            }
            case 3: {
                ((PopupWindow)((LanguagePopupHolder)this.target).popupWindow).dismiss();
                return;
            }
            case 4: {
                final int state = SettingsActivity.DEFAULT_STATE;
                ((SettingsActivity)this.target).finish();
                return;
            }
            case 5: {
                final int index = AppLanguageActivity.DEFAULT_INDEX;
                ((AppLanguageActivity)this.target).finish();
                return;
            }
            case 6: {
                final int requestCode = NativeLanguagePickerActivity.DEFAULT_MODE;
                ((NativeLanguagePickerActivity)this.target).finish();
                return;
            }
            case 7: {
                final AnimatorHolder holder = (AnimatorHolder)this.target;
                EditText field = holder.editText;
                // With no field the click does nothing; otherwise the text is emptied in place and
                // the holder refreshes its state.
                if(field != null) {
                    final Editable text = field.getText();
                    if(text != null) {
                        text.clear();
                    }

                    holder.refreshState();
                }
                return;
            }
            case 8: {
                ClearableView clearable = (ClearableView)this.target;
                clearable.refreshVisibility();
                return;
            }
            case 9: {
                final PasswordToggleView toggle = (PasswordToggleView)this.target;
                TextView left = toggle.passwordField;
                if(left != null) {
                    // Keep the cursor where it was while switching between hidden and plain text.
                    final int cursorPosition = left.getSelectionEnd();
                    left = toggle.passwordField;
                    // A masked field switches to plain text; any other transformation, including
                    // none, switches it back to masked.
                    if(left != null && left.getTransformationMethod() instanceof PasswordTransformationMethod) {
                        toggle.passwordField.setTransformationMethod(null);
                    }
                    else {
                        toggle.passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    // getSelectionEnd returns -1 when the field has no selection, so the cursor is
                    // restored only for a real position.
                    if(cursorPosition >= 0) {
                        toggle.passwordField.setSelection(cursorPosition);
                    }

                    toggle.refreshState();
                }

                return;
            }
            case 10: {
                final int requestCode = MembershipCenterActivity.REQUEST_CODE;
                ((MembershipCenterActivity)this.target).finish();
                return;
            }
        }
    }
}
