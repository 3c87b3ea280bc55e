/*
 * Runs one of several jobs posted for later, each with a target object and a single int whose
 * meaning depends on the job. The two session-bound jobs first compare that int with the target's
 * current counter, so a job queued for an earlier session does nothing once a new session has
 * begun. The audio job drains queued frames under the service's lock and sends them after
 * releasing it.
 */
package app.recognition.ui;

import androidx.core.content.res.ResourcesCompat;

import android.widget.AbsListView;
import android.widget.ListView;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.dalvetro.VoxiGo.ble.voice.BleVoiceForegroundService;
import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;
import com.dalvetro.VoxiGo.controllers.settings.applanguage.AppLanguageActivity;

import popup.LanguagePopupHolder;
import app.fenmetro.model.RecognitionSession;
import app.ui.scroll.ScrollAction;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One Runnable for several deferred jobs. kind selects the job and fixes target's type: 0 popup
 * holder, 1 SentenceTestActivity, 2 BleVoiceForegroundService, 3 AppLanguageActivity, 4
 * SideSheetBehavior, and any other value a font callback that is told of a failed request. A mismatched target fails its cast.
 */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * Its meaning depends on kind: a list position for kinds 0 and 3, a session count for 1, a
     * session epoch for 2, a sheet state for 4, and a failure reason for the font callback.
     */
    public final int argument;

    /**
     * Parameters come in the order target, argument, kind, which differs from the order of the
     * fields.
     */
    public DeferredAction(Object target, int argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ((ListView) ((LanguagePopupHolder) target).listView).setSelectionFromTop(argument, 0);
                break;
            case 1: {
                SentenceTestActivity sentenceTestActivity = (SentenceTestActivity) target;
                // Acts only if the session this job was queued for is still current, the test is
                // running and the stream's socket is ready; with a session count of 3 queued but 4
                // current, nothing happens.
                if (argument == sentenceTestActivity.sessionCount && sentenceTestActivity.running && sentenceTestActivity.speechStreamer.socketReady) {
                    sentenceTestActivity.hasAudioBuffered = true;
                    RecognitionSession recognitionSession = sentenceTestActivity.sessionRecorderState;
                    if ( recognitionSession != null ) {
                        recognitionSession.listening = true;
                    }
                    sentenceTestActivity.refreshControls();
                    // startedFlag makes the playback step below run at most once per session.
                    if (!sentenceTestActivity.startedFlag) {
                        sentenceTestActivity.startedFlag = true;
                        recognitionSession = sentenceTestActivity.sessionRecorderState;
                        if ( recognitionSession != null && recognitionSession.autoPlay && sentenceTestActivity.isSessionReady() && recognitionSession.currentItem() != null) {
                            sentenceTestActivity.playCurrentAudio();
                        }
                    }
                }
            }
            break;
            case 2: {
                BleVoiceForegroundService bleVoiceForegroundService = (BleVoiceForegroundService) target;
                // The same stale-session guard as kind 1, here keyed on sessionEpoch, with
                // recording active and the client open.
                if (argument == bleVoiceForegroundService.sessionEpoch && bleVoiceForegroundService.recordingActive && bleVoiceForegroundService.wsClient.open) {
                    bleVoiceForegroundService.wsReadyForAudio = true;
                    Object frames;
                    // Under stateLock the frames are copied and the queue and its byte count are
                    // reset together, so no frame is sent twice. Sending happens after the lock is
                    // released. The method returns without sending if the socket is not ready,
                    // init was not sent, or the queue is empty.
                    synchronized (bleVoiceForegroundService.stateLock) {
                        if (bleVoiceForegroundService.wsReadyForAudio && bleVoiceForegroundService.wsInitSent && bleVoiceForegroundService.wsClient.open) {
                            if (!bleVoiceForegroundService.pendingFrames.isEmpty()) {
                                frames = new ArrayList(bleVoiceForegroundService.pendingFrames);
                                bleVoiceForegroundService.pendingFrames.clear();
                                bleVoiceForegroundService.pendingBytes = 0;
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    }
                    Iterator it = ((ArrayList) frames).iterator();
                    while (it.hasNext()) {
                        bleVoiceForegroundService.wsClient.sendBinary((byte[]) it.next());
                    }
                }
            }
            break;
            case 3: {
                AppLanguageActivity list2 = (AppLanguageActivity) target;
                AbsListView listView = list2.listView;
                // When the list or its adapter is absent, the scroll cannot run, so
                // programmaticScroll is cleared before returning.
                if (listView == null || list2.adapter == null) {
                    list2.programmaticScroll = false;
                    return;
                }
                // Places row argument 8 dp below the list's top edge, then highlights it and posts
                // a follow-up scroll action.
                listView.setSelectionFromTop(argument, list2.dpToPx( 8.0F ));
                list2.highlightLanguageAt(argument);
                list2.listView.post( new ScrollAction(list2, 0));
            }
            break;
            case 4: {
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) target;
                sideSheetBehavior.setState(argument);
            }
            break;
            default:
                ResourcesCompat.FontCallback callback = (ResourcesCompat.FontCallback) target;
                // Reports the stored failure reason code to the font callback.
                callback.onFontRetrievalFailed(argument);
        }
    }
}
