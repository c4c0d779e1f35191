/*
 * Keeps one process-wide PreferencesStore. The first time the holder is created, an empty store is
 * filled with a copy of the AndroidMail.Main shared preferences and committed.
 */
package net.torrevex.partner.assam.preferences;

import android.content.Context;
import android.util.Log;

public final class PreferencesManager
{
  private static PreferencesManager instance;
  
  public PreferencesStore store;
  
  private PreferencesManager(Context context)
  {
    this.store = PreferencesStore.getInstance(context);
    // The import runs only when the store holds no entries, so it does not overwrite data already
    // stored.
    if (this.store.entries.size() == 0L)
    {
      Log.i("preferances", "Preferences storage is zero-size, importing from Android-style preferences");
      PreferencesEditor editor = this.store.edit();
      editor.copyFrom(context.getSharedPreferences("AndroidMail.Main", Context.MODE_PRIVATE));
      editor.commit();
    }
  }
  
  public static synchronized PreferencesManager getInstance(Context context)
  {
    // The application context is stored instead of the passed-in one, so the long-lived instance
    // does not hold a shorter-lived context.
    context = context.getApplicationContext();
    if (instance == null) {
      instance = new PreferencesManager(context);
    }
    return instance;
  }
}
