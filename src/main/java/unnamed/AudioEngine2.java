/*
 * Keeps one lazily created shared instance that other code reaches through static helpers.
 * getInstance builds it on first use, and nextId combines a rolling counter on it with the clock
 * to make short base-36 ids. reportError records failures and, for some error codes, shows an
 * alert over the current activity. Instances built with the default or array constructor also act
 * as a fixed-capacity array that push fills.
 */
package unnamed;

import android.content.Context;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

public final class AudioEngine2 {
   /**
    * Volatile so that the unsynchronized first null check in getInstance sees a fully published
    * instance.
    */
   public static volatile AudioEngine2 INSTANCE;
   public int count;
   public Object engine;

   /**
    * Capacity is fixed at 256 entries, and push never grows it.
    */
   public AudioEngine2() {
      this.engine = new Object[256];
   }

   public AudioEngine2(final int marker) {
   }

   public AudioEngine2(int count, Object[] items) {
      this.count = count;
      this.engine = items;
   }

   public void push(final Object entry) {
      int size = this.count;
      Object[] items = (Object[]) this.engine;
      // Once count reaches the array length, further entries are dropped silently, so count never
      // exceeds capacity.
      if (size < items.length) {
         items[size] = entry;
         size = size + 1;
         this.count = size;
      }

   }

   public static Context getContext() {
      ((AudioHandlerHolder)getInstance().engine).getClass();
      return App.instance.getApplicationContext();
   }

   public static AudioEngine2 getInstance() {
      // Double-checked locking: the second check inside the lock stops two threads that both saw
      // null from each creating an instance.
      if (INSTANCE == null) {
         synchronized(AudioEngine2.class) {
            if (INSTANCE == null) {
               AudioEngine2 instance = new AudioEngine2(0);
               instance.engine = null;
               instance.count = 0;
               INSTANCE = instance;
            }
         }
      }

      return INSTANCE;
   }

   public static synchronized String nextId() {
      // The counter cycles 1, 2, … 99, 0, so up to 100 distinct ids can come from one millisecond.
      // Because the method is synchronized, the increment and the read in the return stay together
      // across callers.
      getInstance().count++;
      getInstance().count = getInstance().count % 100;
      // The id is the milliseconds since a fixed offset, times 100, plus the counter, written in
      // base 36; for example, 5 ms and counter 7 give 507, which is e3.
      return Long.toString(100L * (System.currentTimeMillis() - 1261440000000L) + (long)getInstance().count, 36);
   }

   public static void logMessage(String msg) {
      AudioHandlerHolder holder = (AudioHandlerHolder)getInstance().engine;
      String message = "AudioEngine: ".concat(msg);
      holder.getClass();
      AppLogger.log(message);
   }

   public static void reportError(int errorCode, RuntimeException exception) {
      ((AudioHandlerHolder)getInstance().engine).getClass();
      MiscUtils.recordException(new RuntimeException("AudioEngine error. Error code: " + errorCode, exception));
      CETActivity activity;
      // Codes 1, 2 and 11 show the engine alert and 16 shows the data alert; any other code is
      // only recorded, and no alert appears when no activity is current.
      switch(errorCode) {
      case 1:
      case 2:
      case 11:
         activity = App.instance.currentActivity;
         if (activity != null) {
            SoundBankUtil.showAlertDialog(activity, R.string.error_audio_engine_title, R.string.error_audio_engine_text, 0, null);
         }
         break;
      case 16:
         activity = App.instance.currentActivity;
         if (activity != null) {
            SoundBankUtil.showAlertDialog(activity, R.string.error_audio_engine_title, R.string.error_audio_data_text, 0, null);
         }
      }

   }
}
