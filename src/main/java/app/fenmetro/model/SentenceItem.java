package app.fenmetro.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One sentence of a sentence test: its text, translation and audio, and what was recognized for
 * it: the text, the detail line, the matched token indices once the final result is in.
 */
public final class SentenceItem {
    public final String text;
    public final String translation;
    public final String audioUrl;
    public final int id;
    public String recognizedText = "";
    public String recognizedDetail = "";
    public List stableWords = new ArrayList();
    public boolean hasResult;
    public boolean finished;

    public SentenceItem(String text, String translation, String audioUrl, int id) {
        this.text = text;
        this.translation = translation;
        this.audioUrl = audioUrl;
        this.id = id;
    }
}
