package net.torrevex.partner.assam.preferences;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects changes to a PreferencesStore; commit hands them to a PreferencesSyncTask, which
 * applies them against the values seen when the editor was made (original).
 */
public final class PreferencesEditor implements SharedPreferences.Editor
{
  final PreferencesStore store;
  boolean cleared = false;
  final Set<String> removals = new HashSet<String>();
  final Map<String, String> original;
  final Map<String, String> changes = new HashMap<String, String>();

  PreferencesEditor(PreferencesStore store)
  {
    this.store = store;
    this.original = new HashMap<String, String>(store.entries);
  }

  /**
   * Takes over every value of the other preferences, as text.
   */
  public void copyFrom(SharedPreferences preferences)
  {
    for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
      if (entry.getValue() != null) {
        changes.put(entry.getKey(), String.valueOf(entry.getValue()));
      }
    }
  }

  private PreferencesEditor put(String key, Object value)
  {
    if (value == null) {
      return remove(key);
    }
    changes.put(key, String.valueOf(value));
    return this;
  }

  @Override
  public PreferencesEditor putString(String key, String value)
  {
    return put(key, value);
  }

  /**
   * Values are kept as single texts; string sets are not stored.
   */
  @Override
  public PreferencesEditor putStringSet(String key, Set<String> values)
  {
    throw new UnsupportedOperationException("string sets are not stored");
  }

  @Override
  public PreferencesEditor putInt(String key, int value)
  {
    return put(key, value);
  }

  @Override
  public PreferencesEditor putLong(String key, long value)
  {
    return put(key, value);
  }

  @Override
  public PreferencesEditor putFloat(String key, float value)
  {
    return put(key, value);
  }

  @Override
  public PreferencesEditor putBoolean(String key, boolean value)
  {
    return put(key, value);
  }

  @Override
  public PreferencesEditor remove(String key)
  {
    changes.remove(key);
    removals.add(key);
    return this;
  }

  @Override
  public PreferencesEditor clear()
  {
    cleared = true;
    return this;
  }

  @Override
  public boolean commit()
  {
    return store.commit(new PreferencesSyncTask(this));
  }

  @Override
  public void apply()
  {
    commit();
  }
}
