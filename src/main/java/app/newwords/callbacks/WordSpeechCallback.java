package app.newwords.callbacks;

import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;

import java.io.File;

import app.network.ApiClient;
import app.network.StatusException;
import app.network.SuccessCallback;
import app.network.VoxiUtils;

/**
 * The text-to-speech service's answer for a word: the speech at the address it names is downloaded
 * to the word's cache file and played, while the word is still the one asked for.
 */
public final class WordSpeechCallback implements SuccessCallback {
    public final NewWordsActivity activity;
    public final long requestId;
    public final String key;
    public final ApiClient api;
    public final File file;

    public WordSpeechCallback(NewWordsActivity activity, long requestId, String key, ApiClient api, File file) {
        this.activity = activity;
        this.requestId = requestId;
        this.key = key;
        this.api = api;
        this.file = file;
    }

    @Override
    public void onSuccess(Object result) {
        if (!activity.isCurrentRequest(requestId, key)) {
            return;
        }
        NewWordsAudioCallback callback = new NewWordsAudioCallback(activity, requestId, key);
        String url = VoxiUtils.findUrl(result, ApiClient.audioUrlKeys);
        if (url.isEmpty()) {
            callback.onError(new StatusException(-1, "text_to_speech gave no audio address"));
            return;
        }
        file.getParentFile().mkdirs();
        api.fetchText(url, file.getAbsolutePath(), callback, callback);
    }
}
