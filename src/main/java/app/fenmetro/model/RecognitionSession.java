package app.fenmetro.model;

import java.util.ArrayList;

/**
 * The sentence test's state: the scene's texts and languages, its sentences with the current
 * one, the finished count shown as the score, and whether practice and listening are on.
 */
public final class RecognitionSession {
    public String title = "";
    public String subtitle = "";
    public String description = "";
    public String wordLanguage = "";
    public String translationLanguage = "";
    public ArrayList items = new ArrayList();
    public int currentIndex;
    public int score;
    public boolean listening;
    public boolean active;
    public boolean autoPlay;

    public final SentenceItem currentItem() {
        return currentIndex >= 0 && currentIndex < items.size() ? (SentenceItem) items.get(currentIndex) : null;
    }

    /**
     * A new current sentence starts without a result.
     */
    public final void onIndexChanged() {
        SentenceItem item = currentItem();
        if (item != null) {
            item.recognizedText = "";
            item.recognizedDetail = "";
            item.stableWords = new ArrayList();
            item.hasResult = false;
        }
    }

    /**
     * A newly loaded scene: nothing finished, nothing recognized, not listening.
     */
    public final void reset() {
        score = 0;
        listening = false;
        for (Object item : items) {
            ((SentenceItem) item).finished = false;
        }
        onIndexChanged();
    }
}
