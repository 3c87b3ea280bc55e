/*
 * Dispatches one of nineteen callback actions chosen by an integer kind, so a single Runnable type
 * can be posted to executors and handlers across the app. Each branch casts target and payload to
 * the types that kind expects: socket message handling and reconnects for TranslationSocketClient,
 * BLE audio decoding for the sentence test screen and the voice foreground service, list sizing,
 * permission requests, avatar upload and job completion. Several branches create further
 * runnables, including new TaskRunnable instances, and hand them to other executors or the main
 * handler. A wrong pairing of kind with target or payload fails with a ClassCastException when run
 * executes, not when the task is built.
 */
package app.network;

import android.app.job.JobParameters;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import android.app.job.JobService;
import com.dalvetro.VoxiGo.ble.voice.BleVoiceForegroundService;
import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;
import com.dalvetro.VoxiGo.controllers.newwords.NewWordsLanguagePickerActivity;
import com.dalvetro.VoxiGo.controllers.fenmetro.sentencetest.SentenceTestActivity;
import com.dalvetro.VoxiGo.controllers.settings.permissionmanagement.PermissionManagementActivity;
import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;

import app.audio.AudioRouteInfo;
import app.bluetooth.AudioSink;
import app.home.listeners.DispatchRunnable;
import app.newwords.callbacks.LanguageListAdapter;
import app.payment.CallbackHandler;
import app.payment.PaymentTask;
import app.payment.UiTaskRunnable;
import app.holder.ActivityHolder;
import permissions.CardEntry;
import app.personal.PersonalCallback;
import holders.PersonalHolder;
import app.recognition.ui.DeferredAction;
import app.session.CounterState;
import app.fenmetro.model.RecognitionSession;
import app.fenmetro.model.SentenceItem;
import app.fenmetro.task.BluetoothEventListener;
import app.fenmetro.task.SentenceTestRunnable;
import app.fenmetro.text.TextDiffer;
import androidx.core.content.res.ResourcesCompat;
import support.SharedState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.dalvetro.VoxiGo.R;

public final class TaskRunnable implements Runnable {
   /**
    * Selects the branch in run; kinds 0 to 18 have their own cases and any other value falls
    * through to the font callback.
    */
   public final int kind;
   /**
    * Receiver of the action; its runtime type must match what the chosen kind casts it to.
    */
   public final Object target;
   /**
    * Argument for the action, such as a message map, an exception, a packet or a bitmap; it is
    * cast per kind and may be null only where that branch allows it.
    */
   public final Object payload;

   /**
    * Argument order is target, kind, payload, which differs from the field order; callers
    * elsewhere in this file follow it, for example new TaskRunnable(listener, 0, copy).
    */
   public TaskRunnable(Object target, int kind, Object payload) {
      this.kind = kind;
      this.target = target;
      this.payload = payload;
   }

   @Override
   public final void run() {
      // Each case returns on its own, so no branch falls into the next.
      switch (this.kind) {
         // Delivers a message map to a consumer; case 3 uses this kind to forward tts_audio_end
         // messages on the TTS executor.
         case 0: {
            LinkedHashMap data = (LinkedHashMap)this.payload;
            ((MapConsumer)this.target).onData(data);
            return;
         }
         // Runs a socket connect with the string payload; the second argument is always true from
         // this path.
         case 1:
            ((TranslationSocketClient)this.target).connect((String)this.payload, true);
            return;
         // Passes the payload exception to an error callback unchanged.
         case 2:
            ((ErrorCallback)this.target).onException((Exception)this.payload);
            return;
         // Handles one incoming socket text frame: it checks the connection id, parses JSON, reads
         // the type field and routes each known type to its listener on an executor.
         case 3: {
            ActivityRef ref = (ActivityRef)this.target;
            String text = (String)this.payload;
            TranslationSocketClient client = (TranslationSocketClient)ref.owner;
            // ignore messages from a connection that has been replaced
            if (ref.id != client.connectionId) {
               return;
            }

            // Blank or null text skips parsing; a parse error, or a top-level value that is not an
            // object (an array, for instance), also leaves json null and the frame is dropped
            // silently.
            String trimmed = TranslationSocketClient.trimOrEmpty(text);
            JSONObject json = null;
            if (!trimmed.isEmpty()) {
               try {
                  Object value = (new JSONTokener(trimmed)).nextValue();
                  if (value instanceof JSONObject) {
                     json = (JSONObject)value;
                  }
               } catch (JSONException e) {
                  json = null;
               }
            }

            if (json == null) {
               return;
            }

            // The type is read through toStringValue, so a missing or empty type also drops the
            // frame before any logging.
            LinkedHashMap message = TranslationSocketClient.toMap(json);
            String type = TranslationSocketClient.toStringValue(message.get("type"));
            if (type.isEmpty()) {
               return;
            }

            // On ready the socket is marked usable and the full message is kept as session data
            // before sendInit runs, so the init request is sent only after the server announced
            // readiness.
            if ("ready".equals(type)) {
               client.socketReady = true;
               client.sessionData = new LinkedHashMap<>(message);
               client.log("RX_READY", "session_id=" + TranslationSocketClient.toStringValue(message.get("session_id")) + " heartbeat_interval=" + TranslationSocketClient.toStringValue(message.get("heartbeat_interval")) + " keys=" + message.keySet());
               client.sendInit();
               MapListener listener = client.sessionListener;
               if (listener != null) {
                  // Each listener gets its own shallow copy of the map, so later changes to
                  // message or sessionData do not reach the queued task.
                  LinkedHashMap copy = new LinkedHashMap<>(message);
                  client.callbackExecutor.execute(new UiTaskRunnable(listener, 29, copy));
               }
            } else if ("asr_result".equals(type)) {
               // The text is abbreviated only for the log line; the listener below receives the
               // full recognized text and the is_final flag.
               client.log("RX_ASR_RESULT", "is_final=" + TranslationSocketClient.toBoolean(message.get("is_final")) + " text=" + TranslationSocketClient.abbreviate(TranslationSocketClient.toStringValue(message.get("text"))));
               String recognized = TranslationSocketClient.toStringValue(message.get("text"));
               boolean isFinal = TranslationSocketClient.toBoolean(message.get("is_final"));
               StatusListener listener = client.messageListener;
               if (listener != null) {
                  LinkedHashMap copy = new LinkedHashMap<>(message);
                  client.callbackExecutor.execute(new ResultTask(listener, recognized, isFinal, copy, 1));
               }
            } else if ("translation_delta".equals(type)) {
               client.log("RX_TRANSLATION_DELTA", "text=" + TranslationSocketClient.abbreviate(TranslationSocketClient.toStringValue(message.get("text"))));
               String translated = TranslationSocketClient.toStringValue(message.get("text"));
               EventListener listener = client.eventListener;
               if (listener != null) {
                  LinkedHashMap copy = new LinkedHashMap<>(message);
                  client.callbackExecutor.execute(new DispatchRunnable(listener, translated, copy, 10));
               }
            } else if ("translation_end".equals(type)) {
               client.log("RX_TRANSLATION_END", "text=" + TranslationSocketClient.abbreviate(TranslationSocketClient.toStringValue(message.get("text"))));
               String translated = TranslationSocketClient.toStringValue(message.get("text"));
               StatusListener2 listener = client.statusListener;
               if (listener != null) {
                  LinkedHashMap copy = new LinkedHashMap<>(message);
                  client.callbackExecutor.execute(new DispatchRunnable(listener, translated, copy, 11));
               }
            } else if ("tts_audio".equals(type)) {
               // Both TTS message types go to ttsExecutor instead of callbackExecutor, so audio
               // chunks and their end marker are queued apart from the text callbacks.
               BinaryListener listener = client.binaryListener;
               if (listener != null) {
                  LinkedHashMap copy = new LinkedHashMap<>(message);
                  client.ttsExecutor.execute(new DispatchRunnable(client, copy, listener, 9));
               }
            } else if ("tts_audio_end".equals(type)) {
               MapConsumer listener = client.audioListener;
               if (listener != null) {
                  LinkedHashMap copy = new LinkedHashMap<>(message);
                  // The end marker reuses kind 0 of this class, which simply calls onData on the
                  // audio listener with the copy.
                  client.ttsExecutor.execute(new TaskRunnable(listener, 0, copy));
               }
            } else if ("error".equals(type)) {
               // Server errors are logged, then passed as the message text plus the map to the
               // transcript listener.
               client.log("RX_ERROR", "message=" + TranslationSocketClient.abbreviate(TranslationSocketClient.toStringValue(message.get("message"))));
               String error = TranslationSocketClient.toStringValue(message.get("message"));
               ResultListener listener = client.transcriptListener;
               if (listener != null) {
                  LinkedHashMap copy = new LinkedHashMap<>(message);
                  client.callbackExecutor.execute(new DispatchRunnable(listener, error, copy, 8));
               }
            } else {
               // Unrecognized types are only logged with their keys; no listener is called.
               client.log("RX_TEXT", "type=" + type + " keys=" + message.keySet());
            }
            return;
         }
         // Disconnect handling runs only while this reference still matches the client's current
         // connection id, so a stale socket closing cannot tear down a newer connection.
         case 4: {
            ActivityRef ref = (ActivityRef)this.target;
            TranslationSocketClient client = (TranslationSocketClient)ref.owner;
            if (ref.id == client.connectionId) {
               client.handleDisconnect(true, (Exception)this.payload);
            }
            return;
         }
         // Code -4 additionally shows the throttled toast; playback is stopped for every code.
         case 5: {
            NewWordsActivity activity = (NewWordsActivity)this.target;
            if (((CaptureException)this.payload).code == -4) {
               activity.showToastThrottled();
            }

            activity.stopPlayback();
            return;
         }
         // Sizes the language list to fit its rows, then shrinks it if the whole picker would
         // leave less than 150dp of the screen free; the payload list only supplies the row count.
         case 6: {
            NewWordsLanguagePickerActivity activity = (NewWordsLanguagePickerActivity)this.target;
            int size = ((List)this.payload).size();
            if (activity.pickerContainer != null && activity.languageListView != null && activity.adapter != null) {
               int height = activity.findViewById(android.R.id.content).getHeight();
               // A content height of 0 means layout has not happened yet, and the method then
               // leaves the list untouched.
               if (height > 0) {
                  ListView listView = activity.languageListView;
                  LanguageListAdapter adapter = activity.adapter;
                  int listHeight;
                  if (size <= 0) {
                     listHeight = 0;
                  } else {
                     int width = listView.getWidth();
                     // before layout the list has no width yet, so use the content width minus 48dp
                     int widthSpec = View.MeasureSpec.makeMeasureSpec(width <= 0
                           ? Math.max(0, activity.findViewById(android.R.id.content).getWidth() - Math.round(48.0F * activity.getResources().getDisplayMetrics().density))
                           : width, 1073741824);
                     // Rows are created from the adapter one by one and measured at the exact
                     // width with an unspecified height, so each row reports its natural height;
                     // rows without layout params get match-parent width and wrap-content height
                     // first.
                     int itemsHeight = 0;
                     for (int position = 0; position < size; ++position) {
                        View item = adapter.getView(position, (View)null, listView);
                        ViewGroup.LayoutParams itemParams = item.getLayoutParams();
                        if (itemParams == null) {
                           itemParams = new ViewGroup.LayoutParams(-1, -2);
                           item.setLayoutParams(itemParams);
                        }

                        item.measure(widthSpec, ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, 0), 0, itemParams.height));
                        itemsHeight += item.getMeasuredHeight();
                     }

                     // Dividers sit only between rows: 3 rows of 120px with a 2px divider give 2 *
                     // 2 + 360 = 364px.
                     listHeight = Math.max(0, size - 1) * listView.getDividerHeight() + itemsHeight;
                  }

                  View list = activity.languageListView;
                  if (list != null) {
                     ViewGroup.LayoutParams params = list.getLayoutParams();
                     params.height = listHeight;
                     activity.languageListView.setLayoutParams(params);
                  }

                  // The container is measured at the exact content width and unspecified height,
                  // so its measured height reflects the new list height set just above.
                  activity.pickerContainer.measure(View.MeasureSpec.makeMeasureSpec(activity.findViewById(android.R.id.content).getWidth(), 1073741824), View.MeasureSpec.makeMeasureSpec(0, 0));
                  // keep 150dp of the screen free; shrink the list by whatever the picker overflows
                  int maxHeight = Math.max(0, height - Math.round(150.0F * activity.getResources().getDisplayMetrics().density));
                  int measuredHeight = activity.pickerContainer.getMeasuredHeight();
                  // Example with density 3: content height 2000 gives maxHeight 2000 - 450 = 1550;
                  // a container measuring 1700 overflows by 150, so a 364px list becomes 214px,
                  // and never less than 0.
                  if (measuredHeight > maxHeight) {
                     int shrunkHeight = Math.max(0, listHeight - (measuredHeight - maxHeight));
                     View shrunkList = activity.languageListView;
                     if (shrunkList != null) {
                        ViewGroup.LayoutParams params = shrunkList.getLayoutParams();
                        params.height = shrunkHeight;
                        activity.languageListView.setLayoutParams(params);
                     }
                  }
               }
            }
            return;
         }
         // Handles a playback failure on the sentence test screen: the playback counters are
         // cleared first, then a toast is shown.
         case 7: {
            SentenceTestActivity activity = (SentenceTestActivity)this.target;
            CounterState state = activity.playbackState;
            // The state is reset under its own lock, the same lock case 10 takes to read
            // sessionId; setting it to -1 lets BLE packets be decoded again there.
            synchronized (state) {
               state.sessionId = -1L;
               state.pendingCount = 0;
               state.closing = false;
            }

            // The toast is skipped when the activity is finishing or destroyed, but the counter
            // reset above still happens.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
               if (((CaptureException)this.payload).code == -4) {
                  activity.disableAutoPlayIfNoBle();
                  VoxiUtils.showResourceToast(activity, R.string.audio_output_unavailable, VoxiUtils.getToastOffsetPx(activity), 0);
               } else {
                  VoxiUtils.showResourceToast(activity, R.string.sentence_test_playback_failed, activity.getBottomOffset(), 0);
               }
            }
            return;
         }
         // Applies a sentence list response to the current session, doing nothing unless both the
         // scene resources and the session exist.
         case 8: {
            SentenceTestActivity activity = (SentenceTestActivity)this.target;
            TextDiffer resources = activity.sceneResources;
            RecognitionSession session = activity.sessionRecorderState;
            if (resources != null && session != null) {
               String fallbackTitle = session.title;
               Object response = this.payload;
               SharedState scene = null;
               if (response != null) {
                  // The code field may be a number or text; text that does not parse as an
                  // integer, or no field at all, yields 0, so only a response whose code resolves
                  // to 1 is used.
                  Object codeValue = SentenceTestActivity.readField(response, "code");
                  int code;
                  if (codeValue instanceof Number) {
                     code = ((Number)codeValue).intValue();
                  } else {
                     String codeText = SentenceTestActivity.trimToEmpty(SentenceTestActivity.asCharSequence(codeValue));
                     code = 0;
                     if (!codeText.isEmpty()) {
                        try {
                           code = Integer.parseInt(codeText);
                        } catch (NumberFormatException e) {
                           code = 0;
                        }
                     }
                  }

                  if (code == 1) {
                     Object data = SentenceTestActivity.readField(response, "data");
                     if (data != null) {
                        Object rawSentences = SentenceTestActivity.readField(data, "sentences");
                        // Sentences may come as a JSONArray or a List; any other type, or a
                        // missing field, counts as length 0 and gives an empty list.
                        boolean isJsonArray = rawSentences instanceof JSONArray;
                        int length;
                        if (isJsonArray) {
                           length = ((JSONArray)rawSentences).length();
                        } else if (rawSentences instanceof List) {
                           length = ((List)rawSentences).size();
                        } else {
                           length = 0;
                        }

                        List sentences;
                        if (length <= 0) {
                           sentences = Collections.emptyList();
                        } else {
                           ArrayList parsed = new ArrayList<>();

                           for (int i = 0; i < length; ++i) {
                              Object entry;
                              if (isJsonArray) {
                                 entry = ((JSONArray)rawSentences).opt(i);
                                 // JSONObject.NULL marks a JSON null in org.json and is turned
                                 // into a Java null here before fields are read.
                                 if (entry == JSONObject.NULL) {
                                    entry = null;
                                 }
                              } else if (rawSentences instanceof List) {
                                 List rawList = (List)rawSentences;
                                 if (i >= 0 && i < rawList.size()) {
                                    entry = rawList.get(i);
                                 } else {
                                    entry = null;
                                 }
                              } else {
                                 entry = null;
                              }

                              // The sentence text falls back to source_sentence, and the
                              // translation below falls back to translation; entries with both
                              // sentence keys empty are skipped and not added.
                              String sentence = SentenceTestActivity.trimToEmpty(SentenceTestActivity.asCharSequence(SentenceTestActivity.readField(entry, "sentence")));
                              if (sentence.isEmpty()) {
                                 sentence = SentenceTestActivity.trimToEmpty(SentenceTestActivity.asCharSequence(SentenceTestActivity.readField(entry, "source_sentence")));
                              }

                              if (!sentence.isEmpty()) {
                                 String translation = SentenceTestActivity.trimToEmpty(SentenceTestActivity.asCharSequence(SentenceTestActivity.readField(entry, "translated_sentence")));
                                 if (translation.isEmpty()) {
                                    translation = SentenceTestActivity.trimToEmpty(SentenceTestActivity.asCharSequence(SentenceTestActivity.readField(entry, "translation")));
                                 }

                                 String audioUrl = SentenceTestActivity.trimToEmpty(SentenceTestActivity.asCharSequence(SentenceTestActivity.readField(entry, "audio_url")));
                                 // A numeric id is truncated with intValue, while text that does
                                 // not parse becomes 0; negatives are clamped to 0 when the item
                                 // is built.
                                 Object idValue = SentenceTestActivity.readField(entry, "sentence_id");
                                 int sentenceId;
                                 if (idValue instanceof Number) {
                                    sentenceId = ((Number)idValue).intValue();
                                 } else {
                                    String idText = SentenceTestActivity.trimToEmpty(SentenceTestActivity.asCharSequence(idValue));
                                    sentenceId = 0;
                                    if (!idText.isEmpty()) {
                                       try {
                                          sentenceId = Integer.parseInt(idText);
                                       } catch (NumberFormatException e) {
                                          sentenceId = 0;
                                       }
                                    }
                                 }

                                 parsed.add(new SentenceItem(sentence, translation, audioUrl, Math.max(0, sentenceId)));
                              }
                           }

                           sentences = parsed;
                        }

                        // A scene is built only when at least one sentence survived; a blank
                        // scene_title keeps the session's existing title.
                        if (!sentences.isEmpty()) {
                           String sceneTitle = SentenceTestActivity.trimToEmpty(SentenceTestActivity.asCharSequence(SentenceTestActivity.readField(data, "scene_title")));
                           String title = !sceneTitle.isEmpty() ? sceneTitle : fallbackTitle;
                           String wordLanguage = SentenceTestActivity.trimToEmpty(SentenceTestActivity.asCharSequence(SentenceTestActivity.readField(data, "word_language")));
                           String translationLanguage = SentenceTestActivity.trimToEmpty(SentenceTestActivity.asCharSequence(SentenceTestActivity.readField(data, "translation_language")));
                           scene = new SharedState(title, wordLanguage, translationLanguage, sentences);
                        }
                     }
                  }
               }

               // The values are read back from the scene's items, lookup, pool and extras fields,
               // which the constructor above filled in title, word language, translation language
               // and sentence order.
               if (scene != null) {
                  List items = (List)scene.extras;
                  if (!items.isEmpty()) {
                     session.title = (String)scene.items;
                     String wordLanguage = (String)scene.lookup;
                     session.wordLanguage = wordLanguage != null ? wordLanguage.trim() : "";
                     String translationLanguage = (String)scene.pool;
                     session.translationLanguage = translationLanguage != null ? translationLanguage.trim() : "";
                     // The session gets its own copy of the sentence list, not the scene's list.
                     ArrayList copy = session.items = new ArrayList<>(items);
                     session.currentIndex = 0;
                     session.score = 0;
                     if (copy.isEmpty()) {
                        session.currentIndex = 0;
                     } else {
                        // With a non-empty list min(0, size - 1) is 0, so both clamps here and on
                        // the score line give 0 and the session starts at the first sentence with
                        // no score.
                        session.currentIndex = Math.max(0, Math.min(0, session.items.size() - 1));
                     }

                     session.score = Math.max(0, Math.min(0, session.items.size()));
                     // Free mode is set before rendering, and tryResumeFlow runs last, after the
                     // new sentence is on screen.
                     session.reset();
                     activity.isFreeMode = true;
                     activity.renderSentence();
                     activity.tryResumeFlow();
                  }
               }
            }
            return;
         }
         // Reports a BLE error on the sentence test screen; other messages are shown above the
         // bottom offset.
         case 9: {
            BluetoothEventListener listener = (BluetoothEventListener)this.target;
            SentenceTestActivity activity = listener.activity;
            String message = (String)this.payload;
            // unknown packets and status 8 disconnects are not shown to the user
            if (message == null || !message.startsWith("Unknown BLE packet:") && !message.equals("BLE connection state change failed with status: 8")) {
               VoxiUtils.showToastAtOffset(activity, message, activity.getBottomOffset());
            }

            // Whether or not a toast appeared, an active BLE playback is stopped.
            if (activity.isBlePlaybackActive()) {
               activity.stopSession(false, true);
            }
            return;
         }
         // Decodes one BLE audio packet on the sentence test screen and feeds the PCM to the
         // recorder and the streaming socket.
         case 10: {
            BluetoothEventListener listener = (BluetoothEventListener)this.target;
            byte[] packet = (byte[])this.payload;
            SentenceTestActivity activity = listener.activity;
            if (activity.isBlePlaybackActive()) {
               CounterState state = activity.playbackState;
               boolean pending = false;
               // Only a read happens under the lock; while a playback session id is set, incoming
               // packets are discarded rather than decoded.
               synchronized (state) {
                  if (state.sessionId != -1L) {
                     pending = true;
                  }
               }

               if (!pending) {
                  // The decoder is created lazily on the first packet and then reused for later
                  // ones.
                  if (activity.pendingRequest == null) {
                     activity.pendingRequest = new OpusDecoder();
                  }

                  try {
                     byte[] pcm = activity.pendingRequest.decode(packet);
                     // Playback is checked again after decoding because it can stop while decode
                     // runs; empty output is dropped.
                     if (pcm.length != 0 && activity.isBlePlaybackActive()) {
                        WavRecorder recorder = activity.sessionRecorder;
                        if (recorder != null) {
                           recorder.append(pcm);
                        }

                        // Audio reaches the socket only when buffering, recording and socket
                        // readiness all hold, while the WAV recorder gets every decoded chunk.
                        if (activity.hasAudioBuffered && activity.isRecording && activity.speechStreamer.socketReady) {
                           activity.appendAudio(pcm);
                        }
                     }
                  } catch (IOException | RuntimeException e) {
                     // Decode failures of either type are posted to the main handler as a
                     // SentenceTestRunnable of kind 6, not handled on this thread.
                     activity.mainHandler.post(new SentenceTestRunnable(activity, 6));
                  }
               }
            }
            return;
         }
         case 11: {
            Runnable task = (Runnable)this.payload;
            // AppCompat's serial executor keeps its scheduling of the next task private
            // (scheduleNext), so only the task runs here.
            task.run();
            return;
         }
         // Decodes one BLE packet inside the voice service while recording and passes non-empty
         // PCM to onPcmInput.
         case 12: {
            byte[] packet = (byte[])this.payload;
            BleVoiceForegroundService service = (BleVoiceForegroundService)this.target;
            if (service.recordingActive) {
               AudioSink sink = service.audioRouter;
               // Packets are ignored while the audio sink is playing, so microphone input is not
               // taken in during playback.
               if (sink == null || !sink.isPlaying()) {
                  try {
                     // The decoder is created on first use and kept on the service for later
                     // packets.
                     if (service.previousSession == null) {
                        service.previousSession = new OpusDecoder();
                     }

                     byte[] decoded = service.previousSession.decode(packet);
                     byte[] pcm = null;
                     if (decoded.length > 0) {
                        pcm = decoded;
                     }

                     // Recording is checked again because it may have stopped during decoding.
                     if (pcm != null && service.recordingActive) {
                        service.onPcmInput(pcm);
                     }
                  } catch (IOException e) {
                     // Both exception types are posted to the main handler as kind 13, which stops
                     // the session with the decoder message.
                     service.mainHandler.post(new TaskRunnable(service, 13, e));
                  } catch (RuntimeException e) {
                     service.mainHandler.post(new TaskRunnable(service, 13, e));
                  }
               }
            }
            return;
         }
         // Ends the voice session with a reason string made from the decode error message; the
         // second argument is false on this path.
         case 13: {
            BleVoiceForegroundService service = (BleVoiceForegroundService)this.target;
            service.stopSession("opus_decode_failed " + ((Exception)this.payload).getMessage(), false);
            return;
         }
         // Runs when the translation socket reports ready inside the voice service: it logs,
         // informs the audio sink and, while recording, starts the translation session.
         case 14: {
            BleVoiceForegroundService service = (BleVoiceForegroundService)this.target;
            LinkedHashMap info = (LinkedHashMap)this.payload;
            BleVoiceForegroundService.logEvent("WS_READY", "infoKeys=" + info.keySet() + " " + service.describeState());
            AudioSink sink = service.audioRouter;
            if (sink != null) {
               sink.onSessionEvent(info);
            }

            if (service.recordingActive) {
               List languages = service.resolveLanguages();
               AudioRouteInfo settings = service.languageSettings;
               String channelMode;
               // The channel mode is "double" only when language settings exist and the current
               // selection's first flag is true, otherwise "single".
               if (settings != null && settings.currentSelection().first) {
                  channelMode = "double";
               } else {
                  channelMode = "single";
               }

               boolean ttsEnabled = service.isTtsEnabled();
               TranslationSocketClient client = service.wsClient;
               // The start request carries languages, channel mode and the TTS flag and runs on
               // the client's scheduler, not on the caller's thread.
               ResultTask request = new ResultTask(client, languages, channelMode, ttsEnabled);
               client.scheduler.execute(request);
               // The epoch is incremented before the delayed action is created, and the new value
               // is handed to it; the action runs 200ms later on the main handler.
               int epoch = ++service.sessionEpoch;
               service.mainHandler.postDelayed(new DeferredAction(service, epoch, 2), 200L);
               // A billing report with the elapsed seconds and a false flag is sent right after
               // the session start is queued.
               service.sendBilledBenefit(service.elapsedSec(), false);
            }
            return;
         }
         // Tells the job scheduler the job is done; false asks it not to reschedule the job.
         case 15:
            ((JobService)this.target).jobFinished((JobParameters)this.payload, false);
            return;
         // Starts a permission request for the tapped card, or reports success at once when there
         // is nothing to request.
         case 16: {
            PermissionManagementActivity activity = (PermissionManagementActivity)this.target;
            CardEntry entry = (CardEntry)this.payload;
            ActivityHolder holder = activity.holder;
            if (holder != null) {
               int requestType = entry.kind;
               // The request type is stored before any launcher starts and reset to -1 on the
               // paths that finish immediately.
               activity.pendingRequest = requestType;
               if (requestType == 1) {
                  String[] permissions = holder.getPermissions();
                  // An empty permission list skips the system dialog and counts as granted.
                  if (permissions.length == 0) {
                     activity.pendingRequest = -1;
                     activity.onPermissionResult(true);
                  } else {
                     activity.showPermissionOverlay(requestType);
                     activity.firstLauncher.launch(permissions);
                  }
               } else {
                  String permission = null;
                  // Type 2 maps to microphone and type 3 to camera; any other type gets no
                  // permission and is treated as granted at once.
                  if (requestType != 2) {
                     if (requestType == 3) {
                        permission = "android.permission.CAMERA";
                     }
                  } else {
                     permission = "android.permission.RECORD_AUDIO";
                  }

                  // Single-permission requests go through secondLauncher, while the
                  // multi-permission path above uses firstLauncher.
                  if (permission != null && !permission.trim().isEmpty()) {
                     activity.showPermissionOverlay(requestType);
                     activity.secondLauncher.launch(permission);
                  } else {
                     activity.pendingRequest = -1;
                     activity.onPermissionResult(true);
                  }
               }
            }
            return;
         }
         // Starts an avatar upload with the bitmap, if the activity is still alive.
         case 17: {
            PersonalActivity activity = (PersonalActivity)this.target;
            if (activity.isAlive()) {
               Bitmap avatar = (Bitmap)this.payload;
               // A null bitmap means the image could not be read, and only a toast is shown.
               if (avatar == null) {
                  VoxiUtils.showResourceToast(activity, R.string.personal_image_unreadable, VoxiUtils.getToastOffsetPx(activity), 0);
               } else if (activity.isAlive() && activity.adapter != null && !activity.saving && !activity.pickerOpen && !activity.cropping && !activity.deleting && !activity.uploading) {
                  // saving is set before the upload is queued, so a second call arriving in the
                  // meantime fails the check above.
                  activity.saving = true;
                  activity.updateLogoutButton();
                  int offset = VoxiUtils.getToastOffsetPx(activity);
                  TextView toastView = (TextView)LayoutInflater.from(activity).inflate(R.layout.view_toast_text, (ViewGroup)null, false);
                  toastView.setText(R.string.personal_avatar_uploading);
                  VoxiUtils.showToastView(activity, toastView, offset, 0);
                  CosCredentialFetcher fetcher = CosCredentialFetcher.instance;
                  CallbackHandler onSuccess = new CallbackHandler(activity, 15, avatar);
                  PersonalCallback onFailure = new PersonalCallback(activity, 6);
                  // The task runs on the fetcher's executor with a success handler that keeps the
                  // bitmap and a separate failure callback.
                  PaymentTask task = new PaymentTask(fetcher, avatar, onFailure, onSuccess, 2);
                  fetcher.executor.execute(task);
               }
            }
            return;
         }
         // Finishes a failed or completed upload: the flags are cleared even when the activity is
         // no longer alive, and the payload message is shown only while it is.
         case 18: {
            PersonalActivity activity = (PersonalActivity)((PersonalHolder)this.target).activity;
            activity.uploading = false;
            activity.uploadFailed = false;
            if (activity.isAlive()) {
               int offset = VoxiUtils.getToastOffsetPx(activity);
               VoxiUtils.showToastAtOffset(activity, (String)this.payload, offset);
            }
            return;
         }
         // Every kind without its own case lands here and is treated as a font load result with a
         // Typeface payload.
         default:
            ((ResourcesCompat.FontCallback)this.target).onFontRetrieved((Typeface)this.payload);
            return;
      }
   }
}
