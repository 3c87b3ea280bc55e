/*
 * Runs one of five click actions, chosen by the mode fixed at construction, using the three
 * objects passed with it. Mode 0 deletes a saved translation record along with any image or audio
 * files nothing else still uses. Modes 1 and 2 close a dialog and ask for Bluetooth permissions.
 * Mode 3 removes a saved word. Mode 4 disconnects and unbinds a device, and any other mode saves a
 * nickname. Each branch casts first, second and extra to the types it expects, so passing the
 * wrong objects for a mode fails with ClassCastException only when the view is clicked.
 */
package app.records;

import androidx.appcompat.app.AlertDialog;

import app.bluetooth.AudioSink;
import app.newwords.callbacks.EmojiCompatListener;
import app.newwords.callbacks.NewWordListAdapter;
import app.newwords.callbacks.NewWordRowHolder;
import app.newwords.callbacks.NewWordsCallbacks;
import app.network.AccountManager;
import app.network.ApiClient;
import app.network.ApiTask;
import app.network.BindingRepository;
import app.network.DeviceRecord;
import app.network.VoxiUtils;
import app.network.StatusException;
import app.util.UserProfile;
import app.translation.RecordListener;
import app.translation.RecordTarget;
import app.translation.TranslationRecordController;
import history.TranslationDraft;
import history.TranslationRecord;
import app.cache.CacheChecker;
import app.compat.ObjectAdapter;
import app.payment.CallbackHandler;
import androidx.core.app.ActivityCompat;
import app.personal.PersonalCallback;
import app.personal.PersonalRunnable;
import app.settings.holders.EditDialogView;
import app.wrapper.TaggedHolder;
import ble.BleConnection;
import ble.BleSessionManager;
import devices.MyDevicesCallback;
import devices.MyDevicesFailureHandler;

import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.MyDevicesActivity;
import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.dalvetro.VoxiGo.R;

public final class ClickHandler implements View.OnClickListener {
    /**
     * Picks the branch in onClick: 0 to 4 each have their own case, and any other value, negative
     * ones included, runs the nickname branch.
     */
    public final int mode;
    /**
     * The roles of first, second and extra depend on mode; for mode 0 they are the adapter, the
     * row holder and the record to delete.
     */
    public final Object first;
    public final Object second;
    public final Object extra;

    /**
     * Stores the arguments unchecked; no type or null check happens until onClick casts them.
     */
    public ClickHandler(Object first, Object second, Object extra, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.extra = extra;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View clickedView) {
        switch (this.mode) {
            case 0: {
                SavedTranslationAdapter adapter = (SavedTranslationAdapter) this.first;
                // Setting openedId to -1 leaves the adapter tracking no open row, and the row's
                // swipe layout is then closed before anything is deleted.
                adapter.openedId = -1L;
                ((RecordItemHolder) this.second).swipeLayout.setOpen(false, true);
                ResultHandler callback = adapter.deleteHandler;
                // Without a delete handler the tap only closes the row and removes nothing.
                if (callback != null) {
                    TranslationRecord record = (TranslationRecord) this.extra;
                    TranslationRecordController controller = ((RecordListener) callback.target).controller;
                    // Records are loaded before the lookup so the index found below refers to the
                    // controller's current list.
                    controller.loadRecords();
                    long id = record.recordId;
                    // A negative record id is never looked up, so such a record is not deleted.
                    if (id >= 0) {
                        int index = controller.indexOfRecordId(id);
                        if (index >= 0) {
                            ArrayList list = controller.records;
                            // The record leaves the list before any sharing check, so every later
                            // scan of list sees only the records that remain.
                            TranslationRecord toDelete = (TranslationRecord) list.remove(index);
                            RecordTarget target = TranslationRecordController.resolveTarget(toDelete);
                            if (target != null) {
                                // the key stays in flight while another record still uses it
                                boolean shared = false;
                                Iterator it = list.iterator();
                                while (it.hasNext()) {
                                    RecordTarget other = TranslationRecordController.resolveTarget((TranslationRecord) it.next());
                                    if (other != null && target.key.equals(other.key)) {
                                        shared = true;
                                        break;
                                    }
                                }
                                if (!shared) {
                                    controller.inFlight.remove(target.key);
                                }
                            }
                            // If the deleted record is the one playing, the active id is cleared
                            // in the controller and in the view so neither points at a removed
                            // record.
                            Long activeId = controller.activeRecordId;
                            if (activeId != null && activeId.longValue() == toDelete.recordId) {
                                controller.activeRecordId = null;
                                controller.view.setActivePlayingRecordId(null);
                            }
                            // Caps visibleCount at the new size; for example 20 visible with 19
                            // records left gives 19.
                            controller.visibleCount = Math.min(controller.visibleCount, list.size());
                            // If records remain but none would show, up to 20 are shown again; 5
                            // left gives 5, and 30 left gives 20.
                            if (!list.isEmpty() && controller.visibleCount <= 0) {
                                controller.visibleCount = Math.min(list.size(), 20);
                            }
                            controller.needsRefresh = false;
                            // the image file is deleted only when no other record or saved draft points to it
                            String imagePath = toDelete.imageUrl;
                            // A null, empty or whitespace-only image path skips the image cleanup.
                            if (imagePath != null && !imagePath.trim().isEmpty()) {
                                File file = new File(imagePath);
                                // Only files inside home_translation_record_images are ever
                                // deleted; an image path anywhere else is left untouched.
                                if (controller.isInsideDir(file, "home_translation_record_images")) {
                                    Iterator it2 = list.iterator();
                                    boolean found = false;
                                    while (it2.hasNext()) {
                                        TranslationRecord other = (TranslationRecord) it2.next();
                                        if (other.hasImageFile()) {
                                            File f = new File(other.imageUrl);
                                            String canonicalPath;
                                            // Canonical paths resolve "." and ".." segments and
                                            // symbolic links, so two different strings naming the
                                            // same file still compare equal; on IOException the
                                            // absolute path is used.
                                            try { canonicalPath = file.getCanonicalPath(); } catch (IOException e) { canonicalPath = file.getAbsolutePath(); }
                                            String path2;
                                            try { path2 = f.getCanonicalPath(); } catch (IOException e) { path2 = f.getAbsolutePath(); }
                                            if (canonicalPath.equals(path2)) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        // Saved drafts are checked too, so an image that a draft
                                        // still references survives the deletion of the record.
                                        List entries = new CacheChecker(controller.appContext, 1).loadDrafts();
                                        Iterator it3 = entries.iterator();
                                        boolean found2 = false;
                                        while (it3.hasNext()) {
                                            TranslationDraft item = (TranslationDraft) it3.next();
                                            // Drafts with an empty image URL or the "__no_image__"
                                            // marker have no file and are skipped.
                                            if (!item.imageUrl.isEmpty() && !"__no_image__".equals(item.imageUrl)) {
                                                File f = new File(item.imageUrl);
                                                String canonicalPath;
                                                try { canonicalPath = file.getCanonicalPath(); } catch (IOException e) { canonicalPath = file.getAbsolutePath(); }
                                                String path2;
                                                try { path2 = f.getCanonicalPath(); } catch (IOException e) { path2 = f.getAbsolutePath(); }
                                                if (canonicalPath.equals(path2)) {
                                                    found2 = true;
                                                    break;
                                                }
                                            }
                                        }
                                        // Deletion happens only when the path still exists as a
                                        // regular file, and the boolean result of delete is
                                        // ignored.
                                        if (!found2 && file.exists() && file.isFile()) {
                                            file.delete();
                                        }
                                    }
                                }
                            }
                            // Audio follows the same rules as images inside
                            // home_translation_record_audio, but only the remaining records are
                            // checked, not drafts.
                            File audioFile = controller.audioFileFor(toDelete);
                            if (audioFile != null && controller.isInsideDir(audioFile, "home_translation_record_audio")) {
                                boolean found = false;
                                Iterator it4 = list.iterator();
                                while (it4.hasNext()) {
                                    File f = controller.audioFileFor((TranslationRecord) it4.next());
                                    if (f != null) {
                                        String canonicalPath;
                                        try { canonicalPath = audioFile.getCanonicalPath(); } catch (IOException e) { canonicalPath = audioFile.getAbsolutePath(); }
                                        String path2;
                                        try { path2 = f.getCanonicalPath(); } catch (IOException e) { path2 = f.getAbsolutePath(); }
                                        if (canonicalPath.equals(path2)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                                if (!found && audioFile.exists() && audioFile.isFile()) {
                                    audioFile.delete();
                                }
                            }
                            // The list is redrawn and then saved only after all files are handled,
                            // so both see the list without the deleted record.
                            controller.renderRecords();
                            controller.persistRecords();
                            // If a host activity and its audio sink exist, the sink also drops the
                            // deleted record.
                            HomeActivity activity = controller.hostActivity;
                            if (activity != null) {
                                AudioSink sink = activity.audioRouter;
                                if (sink != null) {
                                    sink.removeRecord(toDelete);
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 1: {
                // In this mode first is the activity, second the dialog and extra the permission
                // names to request.
                HomeActivity activity = (HomeActivity) this.first;
                ((androidx.appcompat.app.AlertDialog) this.second).dismiss();
                // The flags are set before the request is launched; its answer reruns the check.
                activity.permissionFlowDone = true;
                activity.blePermissionPromptSuppressed = true;
                activity.bleDeviceListPromptBlocked = true;
                // The purpose overlay is shown before the launcher starts the system permission
                // request.
                VoxiUtils.showPermissionPurposeOverlay(activity, R.drawable.ic_purpose_bluetooth, R.string.purpose_bluetooth_title, R.string.purpose_bluetooth_detail);
                String[] permissions = (String[]) this.extra;
                activity.blePermissionLauncher.launch(permissions);
                return;
            }
            case 2: {
                BleSessionManager sessionManager = (BleSessionManager) this.first;
                ((androidx.appcompat.app.AlertDialog) this.second).dismiss();
                // Reading and then clearing pendingPermissions means a later click finds null and
                // takes the else branch instead of asking again.
                String[] pending = sessionManager.pendingPermissions;
                sessionManager.pendingPermissions = null;
                if (pending != null && pending.length != 0) {
                    Activity activity = (Activity) this.extra;
                    VoxiUtils.showPermissionPurposeOverlay(activity, R.drawable.ic_purpose_bluetooth, R.string.purpose_bluetooth_title, R.string.purpose_bluetooth_detail);
                    // ActivityCompat reports the user's answer to the activity's permission result
                    // callback with request code 2846.
                    ActivityCompat.requestPermissions(activity, pending, 2846);
                } else {
                    // With nothing left to request, the scanner's queryPending flag is cleared
                    // instead.
                    sessionManager.scanner.queryPending = false;
                }
                return;
            }
            case 3: {
                NewWordListAdapter adapter2 = (NewWordListAdapter) this.first;
                // Clearing swipedKey and closing the row happens even when no callback is set.
                adapter2.swipedKey = "";
                ((NewWordRowHolder) this.second).swipeLayout.animateOpen(false, true);
                NewWordsCallbacks callback2 = adapter2.actionCallback;
                if (callback2 != null) {
                    NewWordsActivity activity2 = callback2.activity;
                    TranslationDraft word = (TranslationDraft) this.extra;
                    // keyOf gives the identity used to match the word in every collection below.
                    String key = NewWordListAdapter.keyOf(word);
                    // Playback is stopped only when the removed word is the one marked as pending.
                    if (key.equals(activity2.pendingKey)) activity2.stopPlayback();
                    activity2.seenKeys.remove(key);
                    activity2.pendingImageKeys.remove(key);
                    // Cached media is deleted first, and then the manager, if present, drops the
                    // saved entry.
                    activity2.deleteCachedMedia(Collections.singletonList(word));
                    TaggedHolder manager = activity2.manager;
                    if (manager != null) manager.removeSavedEntries(Collections.singletonList(word));
                    // Only the first entry in allWords with the same key is removed.
                    for (int i = 0; i < activity2.allWords.size(); i++) {
                        if (key.equals(NewWordListAdapter.keyOf((TranslationDraft) activity2.allWords.get(i)))) {
                            activity2.allWords.remove(i);
                            break;
                        }
                    }
                    // Language choices are rebuilt from the remaining words, or become empty when
                    // there is no manager.
                    if (manager != null) activity2.languageChoices = manager.toDisplayNames(activity2.allWords);
                    else activity2.languageChoices = Collections.emptyList();
                    // Any row still swiped open in the activity's adapter is closed, and the whole
                    // list is redrawn.
                    if (activity2.adapter != null && !activity2.adapter.swipedKey.isEmpty()) {
                        activity2.adapter.swipedKey = "";
                        activity2.adapter.notifyDataSetChanged();
                    }
                    // The selected language is re-resolved against the new choices before the
                    // label and list are refreshed.
                    activity2.languageCode = EmojiCompatListener.resolveSelectedCode(activity2.languageCode, activity2.languageChoices);
                    activity2.updateLanguageLabel();
                    activity2.refreshList();
                }
                return;
            }
            case 4: {
                MyDevicesActivity activity = (MyDevicesActivity) this.first;
                ((androidx.appcompat.app.AlertDialog) this.second).dismiss();
                DeviceRecord device = (DeviceRecord) this.extra;
                // nonBlankOr turns blank fields into "", so the checks below can rely on isEmpty.
                String safeMac = MyDevicesActivity.nonBlankOr(device.mac, "");
                String safeKey = MyDevicesActivity.nonBlankOr(device.key, "");
                String safeName = MyDevicesActivity.nonBlankOr(device.name, "");
                BleConnection ble = activity.bleManager;
                // The live connection is dropped only when a device is connected and its address
                // matches this record after normalizeAddress on both sides.
                if (ble != null && ble.isConnected() && ble.device != null) {
                    String connectedMac = MyDevicesActivity.nonBlankOr(ble.macAddress, "");
                    if (!safeMac.isEmpty() && MyDevicesActivity.normalizeAddress(safeMac).equals(MyDevicesActivity.normalizeAddress(connectedMac))) {
                        String connectedName = "";
                        BluetoothDevice cbDevice = ble.device;
                        if (cbDevice != null) {
                            // prefer the device name, fall back to its address
                            boolean named = false;
                            // On Android, reading a BluetoothDevice's name or address can throw
                            // SecurityException when Bluetooth permission is missing; the
                            // exception is swallowed so the next fallback runs.
                            try {
                                String name = cbDevice.getName();
                                if (name != null && !name.trim().isEmpty()) {
                                    connectedName = name.trim();
                                    named = true;
                                }
                            } catch (SecurityException ignored) {}
                            if (!named) {
                                try {
                                    String addr = cbDevice.getAddress();
                                    if (addr != null) {
                                        connectedName = addr.trim();
                                    }
                                } catch (SecurityException ignored) {}
                            }
                        }
                        // blockMac gets the record's name, or the connected device's name or
                        // address when the record's name is blank, and only then is the device
                        // disconnected.
                        ble.blockMac(MyDevicesActivity.nonBlankOr(safeName, connectedName));
                        ble.disconnect();
                    }
                }
                // The server unbind needs both the address and the key; if either is blank, the
                // bindings are requested again instead.
                if (!safeMac.isEmpty() && !safeKey.isEmpty()) {
                    ApiClient.INSTANCE.unbindMacAddress(safeMac, safeKey, safeName, new MyDevicesCallback(activity, 3), new MyDevicesCallback(activity, 4));
                } else {
                    BindingRepository.INSTANCE.requestBindings(new MyDevicesFailureHandler(activity, 1));
                }
                return;
            }
            default: {
                PersonalActivity activity = (PersonalActivity) this.first;
                androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) this.second;
                EditDialogView dialogView = (EditDialogView) this.extra;
                // The saving flag lets only one save run at a time; while it is set, or without an
                // adapter, the tap does nothing and the dialog stays open.
                if (activity.adapter != null && !activity.saving) {
                    dialog.dismiss();
                    activity.saving = true;
                    ObjectAdapter handler = activity.adapter;
                    CharSequence text = dialogView.inputField.getText();
                    // A null text gives "", and the text is trimmed so input made only of spaces
                    // counts as empty.
                    String nickname = text != null ? text.toString().trim() : "";
                    PersonalRunnable success = new PersonalRunnable(activity, 7);
                    PersonalCallback failure = new PersonalCallback(activity, 5);
                    final String cleaned = nickname != null ? nickname.trim() : "";
                    // An empty nickname goes to the failure callback with the empty-nickname
                    // message, and no request is sent.
                    if (cleaned.isEmpty()) {
                        failure.showMessage(((PersonalActivity) handler.target).getString(R.string.personal_nickname_empty));
                    } else {
                        AccountManager manager = AccountManager.instance;
                        manager.loadAccount();
                        UserProfile cachedLogout = manager.profile;
                        // When no profile is cached, a new UserProfile is made from "" and the
                        // cleaned nickname.
                        UserProfile user = cachedLogout == null ? new UserProfile("", cleaned) : cachedLogout;
                        ApiClient api = ApiClient.INSTANCE;
                        // onUpdated holds the user and the success callback so the step after the
                        // request can use both.
                        ApiTask onUpdated = new ApiTask(handler, failure, user, success, 22);
                        CallbackHandler onFailed = new CallbackHandler(handler, 20, failure);
                        String normalized = ApiClient.asTrimmedString(cleaned);
                        // Text that asTrimmedString turns into "" is reported through onFailed as
                        // StatusException -1022 instead of being sent.
                        if (normalized.isEmpty()) {
                            api.postError(onFailed, new StatusException(-1022, "nickname is required"));
                        } else {
                            // The request body is an ordered map with the single key "nickname".
                            Map map = new LinkedHashMap<>();
                            map.put("nickname", normalized);
                            api.sendRequest(new ApiTask(api, map, onUpdated, onFailed, 12), onFailed);
                        }
                    }
                }
                return;
            }
        }
    }
}
