/*
 * Creates daemon threads named from a prefix plus a running number, to serve as the thread source
 * of executors. The two constructors differ only in where the prefix comes from: one takes it from
 * the caller, the other picks a fixed name by kind. Whatever the kind, every thread is named and
 * flagged the same way, so kind matters only for the prefix in the second constructor.
 */
package app.network;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    public final String namePrefix;
    public final AtomicInteger threadCounter;
    /**
     * Kept for the switch in newThread, although every branch there builds the same kind of
     * thread.
     */
    public final int kind;

    /**
     * The caller's prefix is used as given for every kind; each branch starts the counter at 1.
     */
    public NamedThreadFactory(String namePrefix, int kind) {
        this.kind = kind;
        switch (kind) {
            case 3:
                this.threadCounter = new AtomicInteger(1);
                this.namePrefix = namePrefix;
                break;
            case 4:
                this.threadCounter = new AtomicInteger(1);
                this.namePrefix = namePrefix;
                break;
            default:
                this.threadCounter = new AtomicInteger(1);
                this.namePrefix = namePrefix;
                break;
        }
    }

    /**
     * Kind 1 selects the audio-player prefix; any other kind falls back to the network prefix.
     */
    public NamedThreadFactory(int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                this.threadCounter = new AtomicInteger(1);
                this.namePrefix = "TTSAudioPlayer-Queue";
                break;
            default:
                this.threadCounter = new AtomicInteger(1);
                this.namePrefix = "NetworkManager-Network";
                break;
        }
    }

    /**
     * getAndIncrement is atomic, so threads created concurrently still get distinct numbers, for
     * example "WSManager-Queue-1" and then "WSManager-Queue-2". Daemon threads do not keep the JVM
     * alive once other threads finish.
     */
    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                Thread thread = new Thread(runnable, this.namePrefix + "-" + this.threadCounter.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            case 1:
                Thread thread2 = new Thread(runnable, this.namePrefix + "-" + this.threadCounter.getAndIncrement());
                thread2.setDaemon(true);
                return thread2;
            case 2:
                Thread thread3 = new Thread(runnable, this.namePrefix + "-" + this.threadCounter.getAndIncrement());
                thread3.setDaemon(true);
                return thread3;
            case 3:
                Thread thread4 = new Thread(runnable, this.namePrefix + "-" + this.threadCounter.getAndIncrement());
                thread4.setDaemon(true);
                return thread4;
            default:
                Thread thread5 = new Thread(runnable, this.namePrefix + "-" + this.threadCounter.getAndIncrement());
                thread5.setDaemon(true);
                return thread5;
        }
    }
}
