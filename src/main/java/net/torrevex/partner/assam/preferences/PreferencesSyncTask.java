/*
 * Applies one editor's pending edits to its store, in order: clear, then removals, then changed
 * values. Clearing notifies listeners for each cached key, then empties the table and the cache.
 * Each removed key is deleted from the table and the cache, and its listeners are notified. The
 * remaining changes are compared with the editor's original values and passed to saveChanges.
 */
package net.torrevex.partner.assam.preferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class PreferencesSyncTask implements Runnable 
{
  final PreferencesEditor editor;
  
  PreferencesSyncTask(PreferencesEditor editor) { this.editor = editor; }
  
  @Override
  public void run()
  {
    if (editor.cleared)
    {
      PreferencesStore preferencesStore = editor.store;
      Set<String> keys = preferencesStore.cache.get().keySet();
      
      // Listeners for every cached key are notified before the rows and cache entries are removed.
      for (String key : keys) {
        preferencesStore.notifyListeners(key);
      }
      preferencesStore.database.get().execSQL("DELETE FROM preferences_storage");
      
      preferencesStore.cache.get().clear();
    }
    for (String key : editor.removals) 
    {
      PreferencesStore preferencesStore = editor.store;
      preferencesStore.database.get().delete("preferences_storage", "primkey = ?", new String[] { key });
      preferencesStore.cache.get().remove(key);
      preferencesStore.notifyListeners(key);
    }
    
    // only values that differ from the original (or were cleared/removed) are written
    Map<String, String> changedBindings = new HashMap<String, String>();
    
    Map<String, String> base = editor.original;
    Map<String, String> target = editor.changes;
    
    for (Map.Entry<String, String> offeredEntry : target.entrySet()) 
    {
      String key = offeredEntry.getKey();
      String offeredValue = offeredEntry.getValue();
      String baseValue = base.get(key);
      // Example: with original {a:"1"} and changes {a:"1", b:"2"}, only b is written. If a was
      // removed or the store was cleared, a is written too, because its stored copy was just
      // deleted.
      if ((editor.cleared) || (editor.removals.contains(key)) || (!offeredValue.equals(baseValue))) {
        changedBindings.put(key, offeredValue);
      }
    }
    
    editor.store.saveChanges(changedBindings);
  }
}
