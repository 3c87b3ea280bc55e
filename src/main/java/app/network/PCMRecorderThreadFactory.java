/*
 * Creates daemon threads named PCMRecorder-Callback- with a counter shared across the process, so
 * they never keep the JVM alive.
 */
package app.network;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class PCMRecorderThreadFactory implements ThreadFactory {
   public static final AtomicInteger threadCounter = new AtomicInteger(1);

   @Override
   public final Thread newThread(Runnable runnable) {
      StringBuilder name = new StringBuilder("PCMRecorder-Callback-");
      Thread thread = new Thread(runnable, name.append(threadCounter.getAndIncrement()).toString());
      thread.setDaemon(true);
      return thread;
   }
}
