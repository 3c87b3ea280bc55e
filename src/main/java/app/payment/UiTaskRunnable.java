/*
 * A single Runnable type that stores an int kind, a target and a payload; run casts the two
 * objects according to kind and performs the task for that value. Kinds 0 to 28 each have their
 * own branch, and any other value is treated as a map event for a MapListener. The tasks cover the
 * product purchase page (payment-info failure, payment polling, catalog load success and failure),
 * the home screen (list scrolling, tip placement, BLE errors and packets, permission dialogs,
 * region resolution), Opus encoding and decoding, token refresh, WebSocket audio sending, and
 * plain forwarding of a value to a callback interface. Callers post instances to the thread the
 * task needs, such as runOnUiThread. The runnable itself switches threads only where a branch
 * posts a further runnable. The casts are unchecked, so a kind paired with the wrong target or
 * payload type fails with ClassCastException when run.
 */
package app.payment;

import okhttp3.WebSocket;
import okio.ByteString;
import androidx.appcompat.app.AlertDialog;

import app.bluetooth.AudioSink;
import app.bluetooth.AutoBleConnector;
import app.bluetooth.HomeShortcutController;
import app.billing.catalog.CatalogLoadCallback;
import app.billing.catalog.ProductCatalog;
import app.holder.ActivityHolder;
import app.compat.ObjectAdapter;
import app.home.listeners.BackInvokedCallback;
import app.home.listeners.BleCallbackHolder;
import app.home.listeners.DispatchRunnable;
import app.home.listeners.HomeActionRunnable;
import app.home.listeners.HomeCallbacks;
import app.network.ApiClient;
import app.network.ApiTask;
import app.network.AccountManager;
import app.network.BindingCallback;
import app.network.BindingException;
import app.network.CaptureException;
import app.network.ErrorCallback2;
import app.network.ErrorCallback3;
import app.network.ErrorListener;
import app.network.ErrorListener2;
import app.network.MapListener;
import app.network.OpusDecoder;
import app.network.OpusEncoder;
import app.network.OpusRecorder;
import app.network.StringCallback;
import app.network.StringCallback2;
import app.network.SuccessCallback;
import app.network.TokenManager;
import app.network.TranslationSocketClient;
import app.network.UserSessionManager;
import app.network.VoxiUtils;
import app.records.ClickHandler;
import app.records.ResultHandler;
import history.TranslationRecord;
import app.translation.TranslationRecordController;
import app.ui.viewholders.DispatchClickListener;
import ui.dialog.DialogBuilder;
import app.util.UserProfile;
import app.logview.EdgeSlidePanel;
import ble.BleListener;
import ble.BleSessionManager;
import ble.DialogDismissListener;
import ble.ListenerRegistry;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;
import com.dalvetro.VoxiGo.home.content.view.HomeContentView;
import com.dalvetro.VoxiGo.controllers.settings.productpurchase.view.ProductPurchaseListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Runnable that dispatches on kind; target and payload are the objects each task works on.
 */
public final class UiTaskRunnable implements Runnable {
    /**
     * Set by the constructor: the two typed constructors fix it at 23 and 27, and the general
     * constructor accepts any value.
     */
    public final int kind;
    /** The object the task acts on. */
    public final Object target;
    /**
     * Second object of the task, with a runtime type that depends on kind: for example an
     * Exception for 0, a ProductCatalog for 2, and a byte array for 12, 26, 27 and 28.
     */
    public final Object payload;

    /**
     * Builds the region-resolution task (kind 23); the hint becomes the payload and the third
     * argument is not stored.
     */
    public UiTaskRunnable(HomeCallbacks callbacks, String hint, String ignored) {
        this.kind = 23;
        this.target = callbacks;
        this.payload = hint;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // WeChat payment-info failure branch
                ProductPurchaseActivity activity = (ProductPurchaseActivity) target;
                activity.getClass();
                Exception error = (Exception) payload;
                ProductPurchaseActivity.logEvent("WECHAT_PAY_INFO_FAIL",
                        "WeChat Pay info request failed: " + error.getClass().getSimpleName() + ": " + error.getMessage());
                // The failure is logged even when the page is gone. The flag reset and the toast
                // happen only while isActive, so a finished activity is left untouched.
                if (activity.isActive()) {
                    activity.setPurchaseInProgress(false);
                    VoxiUtils.showResourceToast(activity, R.string.purchase_wechat_info_failed,
                            VoxiUtils.getToastOffsetPx(activity), 0);
                }
                break;
            }
            case 1: {
                // Both target and payload are ObjectAdapter wrappers. The target wraps the
                // activity, and the payload wraps the String passed to pollWeChatPayResult along
                // with the arguments 4 and 0L.
                ObjectAdapter context = (ObjectAdapter) target;
                context.getClass();
                ProductPurchaseActivity activity = (ProductPurchaseActivity) context.target;
                // only while the page can still update its UI
                if (activity.isActive()) {
                    // The in-progress flag is set again before polling, so tab and purchase clicks
                    // stay blocked while the payment result is checked.
                    activity.setPurchaseInProgress(true);
                    activity.pollWeChatPayResult(
                            (String) ((ObjectAdapter) payload).target,
                            4,
                            0L);
                }
                break;
            }
            case 2: {
                // product catalog loaded
                CatalogLoadCallback loadCallback = (CatalogLoadCallback) target;
                // loading is cleared before the isActive check, so the load state is reset even
                // when the result is dropped.
                loadCallback.loadState.loading = false;
                ActivityHolder holder = loadCallback.holder;
                ProductCatalog catalog = (ProductCatalog) payload;
                ProductPurchaseActivity activity = (ProductPurchaseActivity) holder.value;
                ProductPurchaseActivity.logEvent("PRODUCT_LOAD_SUCCESS",
                        "Product load success: " + activity.describeCatalog(catalog));
                if (!activity.isActive()) {
                    ProductPurchaseActivity.logEvent("PRODUCT_LOAD_SUCCESS_DROP",
                            "Product load success ignored: UI cannot update");
                } else {
                    // The catalog is stored only when the UI can update; a dropped result leaves
                    // the previous catalog in place.
                    activity.catalog = catalog;
                    ProductPurchaseActivity.logEvent("CATALOG_APPLY",
                            "Apply product catalog: " + activity.describeCatalog(activity.catalog));
                    List tabs = catalog.tabs;
                    // An empty tab list shows the no-selected-product empty state and skips tab
                    // rendering.
                    if (tabs.isEmpty()) {
                        activity.showEmptyState(activity.getString(R.string.purchase_no_selected_product));
                    } else {
                        // keep the selected index inside the new tab range
                        activity.selectedTabIndex = Math.max(0, Math.min(activity.selectedTabIndex, tabs.size() - 1));
                        activity.renderTabs();
                        activity.renderCurrentTab();
                    }
                }
                break;
            }
            case 3: {
                // product catalog load failed
                CatalogLoadCallback loadCallback = (CatalogLoadCallback) target;
                loadCallback.loadState.loading = false;
                String message = ((Exception) payload).getMessage();
                String errorMessage;
                // A null or blank exception message falls back to the localized load-failed
                // string, so the toast does not show a blank message taken from the exception.
                if (message != null && !message.trim().isEmpty()) {
                    errorMessage = message.trim();
                } else {
                    errorMessage = loadCallback.context.getString(R.string.purchase_product_load_failed);
                }
                ActivityHolder holder = loadCallback.holder;
                String logMessage = "Product load failed: message=" + errorMessage;
                ProductPurchaseActivity activity = (ProductPurchaseActivity) holder.value;
                activity.getClass();
                ProductPurchaseActivity.logEvent("PRODUCT_LOAD_FAIL", logMessage);
                if (!activity.isActive()) {
                    ProductPurchaseActivity.logEvent("PRODUCT_LOAD_FAIL_DROP",
                            "Product load failure ignored: UI cannot update");
                } else {
                    // On failure the page switches to the empty state first and then toasts the
                    // chosen message.
                    activity.showEmptyState(activity.getString(R.string.purchase_no_selected_product));
                    VoxiUtils.showToastAtOffset(activity, errorMessage, VoxiUtils.getToastOffsetPx(activity));
                }
                break;
            }
            case 4: {
                ((TranslationRecordController) target).store.saveRecords((ArrayList) payload);
                break;
            }
            case 5: {
                // scroll the list to its last row and let the enclosing NestedScrollView follow
                HomeContentView home = (HomeContentView) target;
                // Scrolling applies only to content type 2 with the record adapter attached. With
                // 10 items, setSelection moves to index 9; an empty list gives last = -1 and
                // nothing happens.
                if (home.contentType == 2) {
                    ProductPurchaseListView contactListView = (ProductPurchaseListView) payload;
                    if (contactListView.getAdapter() == home.recordAdapter) {
                        int last = home.recordAdapter.items.size() - 1;
                        if (last >= 0) {
                            contactListView.setSelection(last);
                            NestedScrollView scrollView = null;
                            // Walks up the parent chain to the nearest NestedScrollView. The
                            // follow-up is posted to it as TaskRunnable kind 3, so it runs after
                            // the current pass; no scroll view means no follow-up.
                            for (ViewParent parent = home.getParent(); parent != null; parent = parent.getParent()) {
                                if (parent instanceof NestedScrollView) {
                                    scrollView = (NestedScrollView) parent;
                                    break;
                                }
                            }
                            if (scrollView != null) {
                                scrollView.post(new TaskRunnable(3, scrollView));
                            }
                        }
                    }
                }
                break;
            }
            case 6: {
                // keep the tip view 30dp above the bottom of the container
                HomeShortcutController shortcutController = (HomeShortcutController) target;
                EdgeSlidePanel tipView = shortcutController.rightTip;
                if (tipView != null) {
                    // Worked example: a container height of 800px, a tip height of 100px and
                    // dp(30) returning 90 give a vertical position of 610. A missing tip view is
                    // skipped.
                    tipView.setVerticalPosition(((FrameLayout) payload).getHeight()
                            - tipView.getHeight()
                            - shortcutController.dp(30.0f));
                }
                break;
            }
            case 7: {
                AudioSink audioSynchronizer = (AudioSink) target;
                String audioId = (String) payload;
                int completed = 0;
                // Under the lock, a count above 1 drops by one (for example 2 becomes 1), a count
                // of 1 removes the entry, and a missing entry is left alone. isIdle is read inside
                // the same lock, but notifyIdle is called only after the lock is released.
                synchronized (audioSynchronizer.lock) {
                    Integer count = (Integer) audioSynchronizer.counts.get(audioId);
                    if (count != null) {
                        if (count.intValue() > 1) {
                            audioSynchronizer.counts.put(audioId, count - 1);
                        } else {
                            audioSynchronizer.counts.remove(audioId);
                        }
                    }
                    if (audioSynchronizer.isIdle(audioId)) {
                        completed = 1;
                    }
                }
                if (completed != 0) {
                    audioSynchronizer.notifyIdle();
                }
                break;
            }
            case 8: {
                HomeActivity activity = (HomeActivity) target;
                activity.showBlePermissionDialog((String[]) payload);
                break;
            }
            case 9: {
                // The record is dropped when the home activity has no audio router.
                AudioSink audioRouter = ((HomeActivity) target).audioRouter;
                if (audioRouter != null) {
                    audioRouter.handleRecord((TranslationRecord) payload);
                }
                break;
            }
            case 10: {
                BackInvokedCallback callback = (BackInvokedCallback) payload;
                HomeActivity activity = (HomeActivity) target;
                // OnBackInvokedDispatcher exists from Android 13 (API level 33); this removes the
                // given callback from the activity's dispatcher.
                activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(callback);
                break;
            }
            case 11: {
                HomeActivity activity = ((BleCallbackHolder) target).activity;
                // Nothing happens while the activity is not usable. Otherwise a null message is
                // still passed to showErrorMessage, only the two listed texts are suppressed, and
                // a running BLE recording is stopped in every case.
                if (activity.isUsable()) {
                    String message = (String) payload;
                    // unknown packets and status 8 disconnects are not shown
                    if (message == null
                            || (!message.startsWith("Unknown BLE packet:")
                            && !message.equals("BLE connection state change failed with status: 8"))) {
                        activity.showErrorMessage(message);
                    }
                    if (activity.isBleRecording()) {
                        activity.stopHomeRecording(true);
                    }
                }
                break;
            }
            case 12: {
                // decode an incoming BLE audio packet and forward the result
                byte[] data = (byte[]) payload;
                HomeActivity activity = ((BleCallbackHolder) target).activity;
                // Packets are handled only while BLE recording is on and no audio router is
                // playing. The raw bytes are stored twice, as raw audio and as an Opus frame,
                // before decoding. The decoder is created on first use and kept in
                // activity.activeEncoder for later packets.
                if (activity.isBleRecording()
                        && (activity.audioRouter == null || !activity.audioRouter.isPlaying())) {
                    try {
                        activity.appendRawAudio(data);
                        activity.appendOpusFrame(data);
                        byte[] decodedPacket = null;
                        if (activity.activeEncoder == null) {
                            activity.activeEncoder = new OpusDecoder();
                        }
                        byte[] decoded = activity.activeEncoder.decode(data);
                        // An empty decode result is not forwarded, and the recording state is
                        // checked again before forwarding.
                        if (decoded.length > 0) {
                            decodedPacket = decoded;
                        }
                        if (decodedPacket != null && activity.isBleRecording()) {
                            activity.onAudioData(decodedPacket);
                        }
                    } catch (IOException | RuntimeException error) {
                        // An append or decode error is not rethrown; HomeActionRunnable kind 12 is
                        // posted to the main handler instead.
                        activity.mainHandler.post(new HomeActionRunnable(activity, 12));
                    }
                }
                break;
            }
            case 13: {
                // show the permission dialog unless one is already showing
                BleSessionManager manager = (BleSessionManager) ((ActivityHolder) target).value;
                manager.getClass();
                String[] permissions = (String[]) payload;
                // Each early exit clears scanner.queryPending: an empty permission list, a null or
                // ineligible current activity, or an earlier denial.
                if (permissions.length == 0) {
                    AutoBleConnector scanController = manager.scanner;
                    scanController.queryPending = false;
                    break;
                }

                Activity activity = manager.getCurrentActivity();
                if (!BleSessionManager.isEligibleActivity(activity) || activity == null) {
                    AutoBleConnector scanController = manager.scanner;
                    scanController.queryPending = false;
                    break;
                }
                if (manager.permissionDenied) {
                    AutoBleConnector scanController = manager.scanner;
                    scanController.queryPending = false;
                    break;
                }
                // dialog already showing: only remember the permissions
                Dialog pendingDialog = manager.dialog;
                if (pendingDialog != null && pendingDialog.isShowing()) {
                    // A copy of the array is stored, so later changes to the caller's array do not
                    // alter the pending list; the dialog already showing is kept and no second one
                    // is built.
                    manager.pendingPermissions = permissions.clone();
                    break;
                }

                manager.pendingPermissions = permissions.clone();
                View dialogView = LayoutInflater.from(activity)
                        .inflate(com.dalvetro.VoxiGo.R.layout.layout_permission_dialog, null, false);
                TextView titleView = dialogView.findViewById(com.dalvetro.VoxiGo.R.id.tv_title);
                TextView messageView = dialogView.findViewById(com.dalvetro.VoxiGo.R.id.tv_message);
                TextView confirmButton = dialogView.findViewById(com.dalvetro.VoxiGo.R.id.tv_confirm);
                TextView cancelButton = dialogView.findViewById(com.dalvetro.VoxiGo.R.id.tv_cancel);
                titleView.setText(com.dalvetro.VoxiGo.R.string.permission_dialog_title);
                messageView.setText(com.dalvetro.VoxiGo.R.string.permission_dialog_message);
                confirmButton.setText(com.dalvetro.VoxiGo.R.string.go_settings);
                cancelButton.setText(com.dalvetro.VoxiGo.R.string.cancel);
                DialogBuilder permissionDialogBuilder = new DialogBuilder(activity);
                AlertDialog.Builder alertParams = (AlertDialog.Builder) permissionDialogBuilder.data;
                alertParams.setView(dialogView);
                // The dialog cannot be cancelled, so it closes only through its buttons or code
                // that dismisses it. The dismiss listener and button handlers are attached before
                // show.
                alertParams.setCancelable(false);
                androidx.appcompat.app.AlertDialog alertDialog = permissionDialogBuilder.create();
                alertDialog.setOnDismissListener(new DialogDismissListener(manager, alertDialog, 0));
                confirmButton.setOnClickListener(new DispatchClickListener(manager, 2, alertDialog));
                cancelButton.setOnClickListener(
                        new ClickHandler(manager, alertDialog, activity, 2));
                alertDialog.show();
                Window dialogWindow = alertDialog.getWindow();
                if (dialogWindow != null) {
                    // ColorDrawable(0) is a fully transparent color, so only the inflated layout's
                    // own background is visible.
                    dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
                    // The width is the screen width minus 40dp, capped at 320dp. On a 1080px
                    // screen at density 3 that is min(1080 - 120, 960) = 960px, and -2 is
                    // WRAP_CONTENT for the height.
                    int marginPx = Math.round(40.0f * activity.getResources().getDisplayMetrics().density);
                    int maxWidthPx = Math.round(320.0f * activity.getResources().getDisplayMetrics().density);
                    int dialogWidthPx = Math.min(activity.getResources().getDisplayMetrics().widthPixels - marginPx, maxWidthPx);
                    dialogWindow.setLayout(dialogWidthPx, -2);
                }
                // Storing the dialog on the manager is what the isShowing check above reads on the
                // next request.
                manager.dialog = alertDialog;
                manager.dialogActivity = activity;
                break;
            }
            // This kind, like kinds 15 to 21, 24 and the default, only forwards the payload to a
            // method of the target, so that callback runs on whatever thread runs this task.
            case 14: {
                ((ListenerRegistry) target).addListener((BleListener) payload);
                break;
            }
            case 15: {
                ((BindingCallback) target).onFailure((Exception) payload);
                break;
            }
            case 16: {
                ((BindingCallback) target).onSuccess((DialogBuilder) payload);
                break;
            }
            case 17: {
                ((ErrorCallback2) target).onError((Exception) payload);
                break;
            }
            case 18: {
                File file = (File) payload;
                ((StringCallback2) target).onValue(file.getAbsolutePath());
                break;
            }
            case 19: {
                Object response = payload;
                ((SuccessCallback) target).onSuccess(response);
                break;
            }
            case 20: {
                RuntimeException originalPayload = (RuntimeException) payload;
                ((ErrorCallback3) target).onError(originalPayload);
                break;
            }
            case 21: {
                ((ErrorListener) target).onError((CaptureException) payload);
                break;
            }
            case 22: {
                TokenManager tokenManager = (TokenManager) target;
                ErrorListener2 listener = (ErrorListener2) payload;
                ResultHandler handler;
                boolean missingSession = true;
                // Under the lock, a valid token is dispatched at once, a missing session produces
                // an error, and otherwise the listener joins the waiting list. Only the caller
                // that finds refreshing false starts a refresh, so concurrent callers share one
                // request.
                synchronized (tokenManager.lock) {
                    // a valid token is handed out right away
                    if (tokenManager.isTokenValid()) {
                        String tokenToDispatch = tokenManager.accessToken;
                        tokenManager.handler.post(new DispatchRunnable(listener, tokenToDispatch, null, 7));
                        return;
                    }
                    // Without a session the listener receives a BindingException through the
                    // handler and is not added to the waiting list.
                    if (tokenManager.session == null) {
                        BindingException errorToDispatch = new BindingException("Token refresh handler not set.");
                        tokenManager.handler.post(
                                new DispatchRunnable(listener, null, errorToDispatch, 7));
                        return;
                    }
                    tokenManager.listeners.add(listener);
                    // a refresh is already running; the listener waits for its result
                    if (tokenManager.refreshing) {
                        return;
                    }
                    tokenManager.refreshing = true;
                    handler = tokenManager.session;
                    if (handler != null) {
                        missingSession = false;
                    }
                }
                // The refresh starts outside the lock. refreshHandler (ResultHandler kind 10)
                // receives the outcome, and any exception thrown while starting the login is
                // handed to it as an error instead of propagating.
                ResultHandler refreshHandler = new ResultHandler(10, tokenManager);
                if (missingSession) {
                    synchronized (tokenManager.lock) {}
                    refreshHandler.scheduleEventRecord(null, null, new BindingException("Refresh URL or token missing."));
                } else {
                    try {
                        ApiClient callback = (ApiClient) handler.target;
                        callback.getClass();
                        AccountManager accountManager = AccountManager.instance;
                        accountManager.loadAccount();
                        UserProfile account = accountManager.profile;
                        // The address passed to loginDevice is derived from the account profile
                        // loaded just before.
                        String url = UserSessionManager.resolveCountryCode(account);
                        ApiTask task = new ApiTask(callback, account, url, refreshHandler, 10);
                        ResultHandler taskCallback =
                                new ResultHandler(9, refreshHandler);
                        callback.loginDevice(url, task, taskCallback);
                    } catch (Exception refreshError) {
                        refreshHandler.scheduleEventRecord(null, null, refreshError);
                    }
                }
                break;
            }
            case 23: {
                HomeActivity activity = ((HomeCallbacks) target).activity;
                // Region resolution ends here: the started flag is cleared, resolved is set, and a
                // null hint is stored as an empty string. The login retry tagged
                // home_location_retry runs only while the activity is usable.
                activity.regionResolveStarted = false;
                activity.regionResolved = true;
                String coordinateHint = (String) payload;
                activity.resolvedNation = coordinateHint != null ? coordinateHint : "";
                if (activity.isUsable()) {
                    activity.ensureAccountLogin(null, "home_location_retry");
                }
                break;
            }
            case 24: {
                ((StringCallback) target).accept((String) payload);
                break;
            }
            case 25: {
                OpusRecorder recorder = (OpusRecorder) target;
                CountDownLatch completionLatch = (CountDownLatch) payload;
                // The encoder is detached from the recorder first, so later encode tasks (kind 26)
                // see null and skip their chunk. The remaining output is flushed, errors are
                // reported, and the encoder is released. The latch is counted down in every case,
                // so a waiting caller is not left blocked.
                try {
                    OpusEncoder currentEncoder = recorder.encoder;
                    recorder.encoder = null;
                    if (currentEncoder != null) {
                        try {
                            recorder.dispatchChunks(currentEncoder.finish());
                        } catch (IOException | RuntimeException error) {
                            recorder.notifyError(error);
                        } finally {
                            currentEncoder.release();
                        }
                    }
                } finally {
                    completionLatch.countDown();
                }
                break;
            }
            case 26: {
                OpusRecorder recorder = (OpusRecorder) target;
                byte[] chunk = (byte[]) payload;
                OpusEncoder recorderEncoder = recorder.encoder;
                // Empty chunks and a detached encoder are skipped. On an encode error, the error
                // is reported and TaskRunnable kind 14 is run on the recorder's callback executor.
                if (recorderEncoder != null && chunk.length != 0) {
                    try {
                        recorder.dispatchChunks(recorderEncoder.encode(chunk));
                    } catch (IOException | RuntimeException error) {
                        recorder.notifyError(error);
                        recorder.callbackExecutor.execute(new TaskRunnable(14, recorder));
                    }
                }
                break;
            }
            case 27: {
                // decode an Opus packet and forward the PCM data
                byte[] data = (byte[]) payload;
                HomeActivity activity = ((HomeCallbacks) target).activity;
                // Unlike the BLE packet branch (kind 12), this branch does not store the raw
                // bytes, and it updates the volume level before forwarding the PCM data.
                if (activity.isOpusRecording()) {
                    try {
                        if (activity.activeEncoder == null) {
                            activity.activeEncoder = new OpusDecoder();
                        }
                        byte[] decodedPacket = null;
                        byte[] decoded = activity.activeEncoder.decode(data);
                        if (decoded.length > 0) {
                            decodedPacket = decoded;
                        }
                        if (decodedPacket != null && activity.isOpusRecording()) {
                            activity.updateVolumeLevel(decodedPacket);
                            activity.onAudioData(decodedPacket);
                        }
                    } catch (IOException | RuntimeException error) {
                        // Decode errors are not rethrown; HomeActionRunnable kind 11 is posted to
                        // the main handler instead.
                        activity.mainHandler.post(new HomeActionRunnable(activity, 11));
                    }
                }
                break;
            }
            case 28: {
                // send an audio frame over the WebSocket
                TranslationSocketClient wsClient = (TranslationSocketClient) target;
                byte[] payloadBytes = (byte[]) payload;
                boolean shouldReconnect = false;
                // A frame is sent only when the socket exists, is ready and the init message has
                // been sent; otherwise it is dropped without reconnecting. OkHttp's send returns
                // false when it cannot enqueue the frame, for example while the socket is closing
                // or its outgoing buffer is full, and that triggers handleDisconnect.
                if (wsClient.webSocket != null && wsClient.socketReady && wsClient.initSent) {
                    WebSocket socket = wsClient.webSocket;
                    ByteString data = ByteString.of(payloadBytes, 0, payloadBytes.length);
                    socket.getClass();
                    if (!socket.send(data)) {
                        shouldReconnect = true;
                    }
                }
                if (shouldReconnect) {
                    wsClient.handleDisconnect(true, new IOException("Failed to enqueue WebSocket audio data."));
                }
                break;
            }
            default: {
                // Every kind without a branch above, including negative values, is treated as a
                // map event for a MapListener.
                LinkedHashMap eventData = (LinkedHashMap) payload;
                ((MapListener) target).onEvent(eventData);
                break;
            }
        }
    }

    /**
     * Builds the Opus packet task (kind 27); the two long arguments are not stored.
     */
    public UiTaskRunnable(HomeCallbacks callbacks, byte[] packet, long ignoredFirst, long ignoredSecond) {
        this.kind = 27;
        this.target = callbacks;
        this.payload = packet;
    }

    /**
     * General constructor. The caller must pair kind with the target and payload types that the
     * matching branch of run casts to.
     */
    public UiTaskRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
}
