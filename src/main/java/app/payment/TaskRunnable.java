/*
 * Runs one deferred action picked by taskKind on a single untyped payload, casting the payload to
 * the type that kind needs. Most kinds make a single UI or callback call. Kind 9 is a whole
 * audio-capture loop: it converts each AudioRecord buffer to the recorder's channel count and
 * sample rate, packs it as 16-bit PCM and measures its level. It then posts both the bytes and a
 * kind 10 task to the recorder's executor. Kind 17 reads a cached event file, deletes it and
 * dispatches each event in file order. Kinds 22 to 25 and 28 do nothing, and any other unlisted
 * kind, including a negative one, marks an AnimatorHolder active.
 */
package app.payment;

import app.home.listeners.BleCallbackHolder;
import app.home.listeners.DispatchRunnable;
import app.home.listeners.HomeActionRunnable;
import app.home.listeners.HomeCallbacks;

import app.network.AudioCallbackForwarder;
import app.network.ControllerRunner;
import app.network.DoneNotifier;
import app.network.OpusRecorder;
import app.network.PacketListener;
import app.network.PcmRecorder;
import app.network.SheetStateListener;
import app.network.VoidCallback;
import app.bluetooth.AutoBleConnector;
import app.translation.TranslationRecordController;
import app.membership.adapter.MembershipViewHolder;
import app.fenmetro.task.BluetoothEventListener;
import animation.AnimatorHolder;
import events.CacheFileLoader;
import constants.CacheFileName;

import androidx.activity.ComponentActivity;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.dalvetro.VoxiGo.HomeActivity;
import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;
import com.dalvetro.VoxiGo.controllers.settings.devicemanagement.MyDevicesActivity;
import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;
import com.dalvetro.VoxiGo.home.content.view.HomeContentView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioRecord;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import com.dalvetro.VoxiGo.R;

public final class TaskRunnable implements Runnable {
    public final int taskKind;
    public final Object payload;

    public TaskRunnable(int i, Object obj) {
        this.taskKind = i;
        this.payload = obj;
    }

    public TaskRunnable(Object obj, Exception ex, int i) {
        this.taskKind = i;
        this.payload = obj;
    }

    /**
     * Always builds a kind 10 task around the forwarder; kind 9 creates one of these for each
     * captured buffer, passing that buffer's level.
     */
    public TaskRunnable(AudioCallbackForwarder forwarder, float value) {
        this.taskKind = 10;
        this.payload = forwarder;
    }

    @Override
    public final void run() {
        // Only kind 17 uses this, as its dispatch index.
        int i = 0;
        switch (this.taskKind) {
            case 0: {
                ProductPurchaseActivity activity = (ProductPurchaseActivity) this.payload;
                if (activity.isActive()) {
                    ProductPurchaseActivity.logEvent("PAGE_CLOSE_AFTER_PURCHASE",
                            "Close purchase page after successful purchase");
                    activity.finish();
                }
                return;
            }
            case 1: {
                MembershipViewHolder holder = (MembershipViewHolder) this.payload;
                int width = holder.root.getWidth();
                View rootView = holder.root;
                // Worked example at density 1 with a 1000 px root: 952 px available, columns (952
                // - 16) / 2 = 468, subtitle 468 - 42 = 426, action label 468 - 45 = 423. A root
                // not yet laid out has width 0, so no limit is changed.
                int available = width - MembershipViewHolder.dpToPx(rootView, 48.0f);
                if (available > 0) {
                    // Split the free width between the two columns
                    int columnWidth = Math.max(1, (available - MembershipViewHolder.dpToPx(rootView, 16.0f)) / 2);
                    holder.statusText.setMaxWidth(columnWidth);
                    holder.progressLabel.setMaxWidth(columnWidth);
                    int firstSubWidth = Math.max(1, columnWidth - MembershipViewHolder.dpToPx(rootView, 42.0f));
                    holder.subtitleText.setMaxWidth(firstSubWidth);
                    int secondSubWidth = Math.max(1, columnWidth - MembershipViewHolder.dpToPx(rootView, 45.0f));
                    holder.actionLabel.setMaxWidth(secondSubWidth);
                }
                return;
            }
            case 2: {
                TranslationRecordController controller = (TranslationRecordController) this.payload;
                // The more flag is cleared even when every record is already shown.
                controller.view.hasMore = false;
                int shownCount = controller.visibleCount;
                ArrayList records = controller.records;
                if (shownCount < records.size()) {
                    // Show the next page of 20 records
                    controller.visibleCount = Math.min(records.size(), controller.visibleCount + 20);
                    controller.needsRefresh = false;
                    controller.renderRecords();
                }
                return;
            }
            case 3:
                ((NestedScrollView) this.payload).fullScroll(130);
                return;
            case 4: {
                HomeContentView contentView = (HomeContentView) this.payload;
                // Loading more is only triggered for content type 2 while more items remain, and a
                // missing listener is skipped.
                if (contentView.contentType == 2 && contentView.hasMore) {
                    Runnable loadMore = contentView.loadMoreListener;
                    if (loadMore != null) {
                        loadMore.run();
                    }
                }
                return;
            }
            case 5:
                ((AutoBleConnector) this.payload).tryValidateBle();
                return;
            case 6: {
                TextView view = (TextView) this.payload;
                ViewParent parent = view.getParent();
                // A view with no parent, or one whose parent is not a ViewGroup, is left as it is.
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                    return;
                }
                return;
            }
            case 7: {
                BleCallbackHolder holder = (BleCallbackHolder) this.payload;
                holder.getClass();
                HomeActivity activity = holder.activity;
                // The battery view is updated only while the activity reports itself usable.
                if (activity.isUsable()) {
                    activity.updateBatteryView();
                }
                return;
            }
            case 8:
                ((ScrollView) this.payload).fullScroll(130);
                return;
            case 9: {
                PcmRecorder recorder = (PcmRecorder) this.payload;
                recorder.getClass();
                // On Android a negative priority value is more favourable, so the capture thread
                // is favoured over ordinary threads.
                Process.setThreadPriority(-16);
                AudioRecord audioRecord = recorder.audioRecord;
                // Without an AudioRecord there is nothing to read, and the task ends without
                // reporting an error.
                if (audioRecord == null) {
                    return;
                }
                // The buffer holds at least 1024 samples, even when bufferSize is smaller or zero.
                short[] samples = new short[Math.max(recorder.bufferSize, 1024)];
                // The loop ends when recording is cleared, when the thread is interrupted, or on
                // any read failure below.
                while (recorder.recording && !Thread.currentThread().isInterrupted()) {
                    int read;
                    try {
                        read = audioRecord.read(samples, 0, samples.length, 0);
                    } catch (RuntimeException runtimeException) {
                        // The failure is reported only while still recording, so a read broken by
                        // a deliberate stop ends silently.
                        if (recorder.recording) {
                            recorder.reportError(runtimeException);
                            recorder.stopCapture();
                        }
                        return;
                    }
                    // A read of 0 while still recording falls through and the loop reads again.
                    if (read <= 0) {
                        if (!recorder.recording) {
                            return;
                        }
                        if (read == -6) {
                            recorder.reportError(new IllegalStateException("AudioRecord became unavailable."));
                            recorder.stopCapture();
                            return;
                        } else if (read < 0) {
                            recorder.reportError(new IllegalStateException("AudioRecord read failed with code: " + read));
                            recorder.stopCapture();
                            return;
                        }
                    } else {
                        int inputRate = recorder.sampleRate;
                        int inputChannels = recorder.channelCount;
                        // A partial frame is dropped: 1023 samples in stereo give 511 frames, and
                        // the copy keeps 1022 samples.
                        int frames = read / Math.max(inputChannels, 1);
                        if (frames > 0) {
                            int sampleCount = frames * inputChannels;
                            short[] captured = Arrays.copyOf(samples, sampleCount);
                            int outputChannels = recorder.channelCountSetting;
                            // Convert the captured frames to the requested channel count
                            short[] converted;
                            // When any count is zero, the buffer converts to nothing, and the
                            // empty check below skips it.
                            if (frames > 0 && inputChannels > 0 && outputChannels > 0) {
                                if (inputChannels == outputChannels) {
                                    converted = Arrays.copyOf(captured, sampleCount);
                                } else {
                                    converted = new short[frames * outputChannels];
                                    for (int frame = 0; frame < frames; frame++) {
                                        int inBase = frame * inputChannels;
                                        int outBase = frame * outputChannels;
                                        if (outputChannels == 1) {
                                            // Mono: average all input channels
                                            long sum = 0L;
                                            for (int ch = 0; ch < inputChannels; ch++) {
                                                sum += (long) captured[inBase + ch];
                                            }
                                            converted[outBase] = (short) (int) (sum / inputChannels);
                                        } else {
                                            // Extra output channels repeat the last input channel
                                            // (mono to stereo duplicates the sample), and fewer
                                            // output channels keep the first input channels.
                                            for (int ch = 0; ch < outputChannels; ch++) {
                                                converted[outBase + ch] = captured[Math.min(ch, inputChannels - 1) + inBase];
                                            }
                                        }
                                    }
                                }
                            } else {
                                converted = new short[0];
                            }
                            if (converted.length != 0) {
                                int outputRate = (int) recorder.sampleRateHz;
                                // Only differing rates are resampled; equal rates send the
                                // converted buffer unchanged.
                                if (inputRate != outputRate) {
                                    // Resample with linear interpolation
                                    int channels = recorder.channelCountSetting;
                                    if (frames > 0 && inputRate > 0 && outputRate > 0 && channels > 0) {
                                        double outRate = outputRate;
                                        double inRate = inputRate;
                                        // For example, 480 frames from 48000 Hz to 16000 Hz give
                                        // 160 output frames, each read at position outFrame * 3.
                                        int outFrames = Math.max(1, (int) Math.round(frames * outRate / inRate));
                                        short[] resampled = new short[outFrames * channels];
                                        for (int outFrame = 0; outFrame < outFrames; outFrame++) {
                                            double position = outFrame * inRate / outRate;
                                            int lower = (int) Math.floor(position);
                                            int upper = frames - 1;
                                            int next = Math.min(lower + 1, upper);
                                            double fraction = position - lower;
                                            // A position past the last frame is held at the last
                                            // frame; otherwise the upper neighbour is clamped, so
                                            // the last frame interpolates with itself.
                                            if (lower >= frames) {
                                                lower = upper;
                                                fraction = 0.0;
                                            } else {
                                                upper = next;
                                            }
                                            for (int ch = 0; ch < channels; ch++) {
                                                short s = converted[lower * channels + ch];
                                                double value = (converted[upper * channels + ch] - s) * fraction + s;
                                                // The interpolated value is clamped to the signed
                                                // 16-bit range before rounding.
                                                resampled[outFrame * channels + ch] = value > 32767.0 ? (short) 32767
                                                        : value < -32768.0 ? (short) -32768
                                                        : (short) (int) Math.round(value);
                                            }
                                        }
                                        converted = resampled;
                                    } else {
                                        converted = new short[0];
                                    }
                                }
                                if (converted.length != 0) {
                                    // 16-bit little-endian PCM
                                    byte[] bytes = new byte[converted.length * 2];
                                    for (int idx = 0; idx < converted.length; idx++) {
                                        short s = converted[idx];
                                        int offset = idx * 2;
                                        bytes[offset] = (byte) (s & 0xff);
                                        bytes[offset + 1] = (byte) (s >> 8 & 0xff);
                                    }
                                    // RMS level in dBFS
                                    float level = Float.NEGATIVE_INFINITY;
                                    if (converted.length != 0) {
                                        double sumSquares = 0.0;
                                        for (int idx = 0; idx < converted.length; idx++) {
                                            double normalized = converted[idx] / 32768.0;
                                            sumSquares += normalized * normalized;
                                        }
                                        double meanSquare = sumSquares / converted.length;
                                        if (!(meanSquare <= 0.0)) {
                                            level = (float) (Math.log10(Math.sqrt(meanSquare)) * 20.0);
                                        }
                                    }
                                    PacketListener packetListener = recorder.captureHandle;
                                    // A rejected dispatch is ignored, so capture keeps running and
                                    // that buffer's packet is lost.
                                    if (packetListener != null) {
                                        try {
                                            recorder.executor.execute(new DispatchRunnable(recorder, packetListener, bytes, 5));
                                        } catch (RejectedExecutionException e) {
                                        }
                                    }
                                    AudioCallbackForwarder audioCallbackForwarder = recorder.stateListener;
                                    if (audioCallbackForwarder != null) {
                                        try {
                                            // The level task is posted after the packet on the
                                            // same executor; a rejection is ignored the same way.
                                            recorder.executor.execute(new TaskRunnable(audioCallbackForwarder, level));
                                        } catch (RejectedExecutionException e2) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 10:
                ((AudioCallbackForwarder) this.payload).getClass();
                return;
            case 11:
                ((CountDownLatch) this.payload).countDown();
                return;
            case 12:
                ((ControllerRunner) this.payload).run();
                return;
            case 13: {
                HomeCallbacks callbacks = (HomeCallbacks) this.payload;
                callbacks.getClass();
                HomeActivity activity = callbacks.activity;
                if (activity.homeRecordingActive) {
                    // The kind 10 home action is posted to the UI thread only while home recording
                    // is active.
                    activity.runOnUiThread(new HomeActionRunnable(activity, 10));
                }
                return;
            }
            case 14:
                ((OpusRecorder) this.payload).stop();
                return;
            case 15:
                ((VoidCallback) this.payload).onComplete();
                return;
            case 16:
                ((DoneNotifier) this.payload).onDone();
                return;
            case 17: {
                final CacheFileLoader cacheFileLoader = (CacheFileLoader) this.payload;
                cacheFileLoader.getClass();
                final List eventCodes = new ArrayList();
                final List eventFields = new ArrayList();
                Context context = cacheFileLoader.context;
                if (context != null) {
                    // Reads the cache file from the app's external cache directory; a missing file
                    // raises FileNotFoundException, which the IOException branch handles, so no
                    // events result.
                    File file = new File(context.getExternalCacheDir() + File.separator + CacheFileName.FILE_NAME);
                    BufferedReader bufferedReader = null;
                    try {
                        FileInputStream fileInputStream = new FileInputStream(file);
                        bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                        // Each "Event code: " line starts a new event; following "key: value" lines are its fields
                        Map map = new HashMap<Object, Object>();
                        // Field lines before the first event code go into the map and are not
                        // reset, so they end up attached to the first event; an event code that is
                        // empty after the prefix merges its fields into the next event.
                        String eventCode = "";
                        while (true) {
                            final String line = bufferedReader.readLine();
                            if (line == null) {
                                break;
                            }
                            if (line.startsWith("Event code: ")) {
                                if (!eventCode.isEmpty()) {
                                    eventCodes.add(eventCode);
                                    eventFields.add(map);
                                    map = new HashMap<Object, Object>();
                                }
                                // 12 is the length of "Event code: ", so the rest of the line
                                // becomes the code.
                                eventCode = line.substring(12);
                            } else {
                                if (!line.contains(": ")) {
                                    continue;
                                }
                                // Splitting at most once keeps later separators in the value: "x:
                                // y: z" gives key "x" and value "y: z". A repeated key overwrites
                                // the earlier value.
                                final String[] split = line.split(": ", 2);
                                map.put(split[0], split[1]);
                            }
                        }
                        // The last event has no following code line, so it is flushed here.
                        if (!eventCode.isEmpty()) {
                            eventCodes.add(eventCode);
                            eventFields.add(map);
                        }
                        try {
                            bufferedReader.close();
                        } catch (IOException ex) {
                        }
                        // The file is deleted once read, so each cached event is dispatched at
                        // most once.
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (IOException ex) {
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            } catch (IOException ex2) {
                            }
                        }
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    catch (Throwable t) {
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            } catch (IOException ex3) {
                            }
                        }
                        if (file.exists()) {
                            file.delete();
                        }
                        // On any other throwable, the reader is closed and the file deleted before
                        // it propagates, so nothing is dispatched.
                        throw t;
                    }
                }
                // Dispatch runs after the file is closed, in file order, passing each event's
                // fields and code.
                while (i < eventCodes.size()) {
                    final String code = (String) eventCodes.get(i);
                    final Map fields = (Map) eventFields.get(i);
                    cacheFileLoader.dispatchEntry(fields, code);
                    ++i;
                }
                return;
            }
            case 18:
                ((View) this.payload).animate().scaleX(1.0f).scaleY(1.0f).setDuration(120L).start();
                return;
            case 19: {
                BluetoothEventListener listener = (BluetoothEventListener) this.payload;
                listener.getClass();
                SentenceTestActivity sentenceTestActivity = listener.activity;
                // When playback is not active, nothing is shown or stopped.
                if (!sentenceTestActivity.isBlePlaybackActive()) {
                    return;
                }
                sentenceTestActivity.showToast(R.string.recognition_error);
                sentenceTestActivity.stopSession(false, true);
                return;
            }
            case 20:
                ((ComponentActivity) this.payload).invalidateOptionsMenu();
                return;
            case 21:
                // A dialog's back press cancels it when it is cancelable.
                ((Dialog) this.payload).onBackPressed();
                return;
            case 22:
                // The fully-drawn reporter's one-shot step stays the activity library's own.
                return;
            case 23:
                // EmojiCompat's font request loader keeps its fetch and callback private; it runs
                // them itself once EmojiCompat is initialised.
                return;
            case 24:
                // The time picker's own step stays Material's.
                return;
            case 25:
                // The COS SDK's usage report is not part of the stand-in.
                return;
            case 26:
                MyDevicesActivity.renderIfAlive((MyDevicesActivity) this.payload);
                return;
            case 27: {
                final SheetStateListener sheetStateListener = (SheetStateListener) this.payload;
                // The flag is cleared before the state check, so it ends false whether or not the
                // state changes.
                sheetStateListener.attached = false;
                final SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) sheetStateListener.target;
                // The sheet's drag helper keeps its settling private; a sheet still settling (2)
                // is sent to the target state through setState.
                if (sideSheetBehavior.getState() == 2) {
                    sideSheetBehavior.setState(sheetStateListener.lastSlide);
                }
                return;
            }
            case 28:
                // The transport's work initialiser stays the transport library's own.
                return;
            default:
                ((AnimatorHolder) this.payload).setActive(true);
        }
    }
}
