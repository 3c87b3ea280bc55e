/*
 * Value object for one scene, with every field final and set only by the constructor. The
 * constructor stores each argument as given, with no checks, and keeps the three lists by
 * reference. Later changes to a caller's list therefore show through here.
 */
package net.welrolor.request;

import java.util.List;

/**
 * One oral-practice scene of the scene list, as the server describes it; favorite marks the scenes
 * the user picked (the Selected tab).
 */
public final class SceneItem {
    public final int icon;
    public final String title;
    public final String description;
    public final boolean favorite;
    public final List<String> tags;
    public final int sentenceCount;
    public final int vocabularyCount;
    /**
     * The duration is kept twice, as display text and as seconds in durationSeconds, and nothing
     * here checks that the two agree.
     */
    public final String durationText;
    public final int sceneId;
    public final int sceneOrder;
    public final String taskId;
    public final String taskStatus;
    public final String wordLanguage;
    /**
     * Both timestamps stay as unparsed strings.
     */
    public final String createdAt;
    public final String updatedAt;
    public final int durationSeconds;
    public final List<String> sceneTags;
    public final List<String> sceneWords;

    /**
     * The eighteen arguments follow field order. Many neighbouring arguments share a type, so
     * swapped ints or strings compile silently, and callers must keep this exact order.
     */
    public SceneItem(int icon, String title, String description, boolean favorite, List<String> tags, int sentenceCount,
            int vocabularyCount, String durationText, int sceneId, int sceneOrder, String taskId, String taskStatus,
            String wordLanguage, String createdAt, String updatedAt, int durationSeconds, List<String> sceneTags,
            List<String> sceneWords) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.favorite = favorite;
        this.tags = tags;
        this.sentenceCount = sentenceCount;
        this.vocabularyCount = vocabularyCount;
        this.durationText = durationText;
        this.sceneId = sceneId;
        this.sceneOrder = sceneOrder;
        this.taskId = taskId;
        this.taskStatus = taskStatus;
        this.wordLanguage = wordLanguage;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.durationSeconds = durationSeconds;
        this.sceneTags = sceneTags;
        this.sceneWords = sceneWords;
    }
}
