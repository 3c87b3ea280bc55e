/*
 * Creates daemon threads named with a counter starting at 1, so upload workers are numbered and
 * never keep the process alive.
 */
package app.network;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class UploadThreadFactory implements ThreadFactory {
   public final AtomicInteger counter = new AtomicInteger(1);

   @Override
   public final Thread newThread(Runnable r) {
      Thread t = new Thread(r, "VGTencentCOSUpload-" + this.counter.getAndIncrement());
      t.setDaemon(true);
      return t;
   }
}
