/*
 * Maps an integer variant to a fixed thread name and returns an unstarted daemon thread for the
 * given task. Daemon threads do not keep the JVM alive at exit. TranslationRecordController passes
 * variant 0 for its single persistence thread.
 */
package app.translation;

import java.util.concurrent.ThreadFactory;

/** Creates named daemon threads; the name depends on the variant given at construction. */
public final class NamedThreadFactory implements ThreadFactory {
    /**
     * Fixed at construction; each value from 0 to 5 selects its own name.
     */
    public final int variant;

    public NamedThreadFactory(int i) {
        this.variant = i;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        switch (this.variant) {
            case 0:
                final Thread thread = new Thread(runnable, "HomeContentController-Persist");
                // setDaemon has to be called before Thread.start, which the executor calls after
                // this method returns.
                thread.setDaemon(true);
                return thread;
            case 1:
                final Thread thread1 = new Thread(runnable, "HomeActivity-BleAudio");
                thread1.setDaemon(true);
                return thread1;
            case 2:
                final Thread thread2 = new Thread(runnable, "LogViewManager-Export");
                thread2.setDaemon(true);
                return thread2;
            case 3:
                final Thread thread3 = new Thread(runnable, "NewWordsActivity-Audio");
                thread3.setDaemon(true);
                return thread3;
            case 4:
                final Thread thread4 = new Thread(runnable, "SentenceTestActivity-BleAudio");
                thread4.setDaemon(true);
                return thread4;
            case 5:
                final Thread thread5 = new Thread(runnable, "SentenceTestActivity-SentenceAudio");
                thread5.setDaemon(true);
                return thread5;
            // Any variant outside 0 to 5, including negative values, falls through to the default
            // name below.
            default:
                break;
        }
        final Thread thread6 = new Thread(runnable, "BleVoiceService-Audio");
        thread6.setDaemon(true);
        return thread6;
    }
}
