/*
 * Lazily opens the package's default-named SharedPreferences, hands out increasing ids, and
 * inflates a PreferenceScreen from an XML resource. While inflate runs, batchMode makes getEditor
 * return one shared editor, so writes made during inflation are applied together at the end.
 * Outside batch mode, each getEditor call returns a new editor.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

public final class PreferenceHelper {
   public final String prefsName;
   public BaseFragment2 firstPreference;
   public BaseFragment2 secondPreference;
   public BaseFragment2 thirdPreference;
   public final Context context;
   public PreferenceScreen screen;
   public SharedPreferences preferences;
   public long nextId;
   public boolean batchMode;
   public SharedPreferences.Editor pendingEditor;

   public PreferenceHelper(Context context0) {
      super();
      this.nextId = 0L;
      this.context = context0;
      // Package name plus "_preferences": a package a.b gives a.b_preferences.
      this.prefsName = context0.getPackageName() + "_preferences";
      this.preferences = null;
   }

   public final SharedPreferences.Editor getEditor() {
      if (this.batchMode) {
         if (this.pendingEditor == null) {
            this.pendingEditor = this.getPreferences().edit();
         }
         return this.pendingEditor;
      }
      return this.getPreferences().edit();
   }

   /**
    * Synchronized so concurrent callers get distinct ids; returns the value before incrementing,
    * starting at 0.
    */
   public final long nextId() {
      synchronized(this) {
         long current = ((PreferenceHelper)this).nextId;
         ((PreferenceHelper)this).nextId = current + 1L;
         return current;
      }
   }

   /**
    * Opened in mode 0 (private) on first use and cached for later calls.
    */
   public final SharedPreferences getPreferences() {
      if (((PreferenceHelper)this).preferences == null) {
         Context context0 = ((PreferenceHelper)this).context;
         String string0 = ((PreferenceHelper)this).prefsName;
         SharedPreferences sharedPreferences0 = context0.getSharedPreferences(string0, 0);
         ((PreferenceHelper)this).preferences = sharedPreferences0;
         return sharedPreferences0;
      } else {
         return ((PreferenceHelper)this).preferences;
      }
   }

   public final PreferenceScreen inflate(Context context, int n, PreferenceScreen preferenceScreen) {
      PreferenceGroup preferenceGroup;
      // Set before inflating so that any getEditor call made during inflation shares
      // pendingEditor.
      this.batchMode = true;
      PreferenceInflater preferenceInflater = new PreferenceInflater(context, ((PreferenceHelper)this));
      XmlResourceParser xmlResourceParser = context.getResources().getXml(n);
      try {
         preferenceGroup = preferenceInflater.inflate(xmlResourceParser, preferenceScreen);
      } finally {
         // Closes the parser even if inflation throws.
         xmlResourceParser.close();
      }

      preferenceScreen = (PreferenceScreen)preferenceGroup;
      preferenceScreen.j(((PreferenceHelper)this));
      // Applies all batched writes in one asynchronous apply; it is skipped when nothing asked for
      // an editor.
      SharedPreferences.Editor editor0 = ((PreferenceHelper)this).pendingEditor;
      if (editor0 != null) {
         editor0.apply();
      }

      // From here on, getEditor returns fresh editors again.
      this.batchMode = false;
      return preferenceScreen;
   }
}
