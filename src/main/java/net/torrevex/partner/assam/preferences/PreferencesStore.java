package net.torrevex.partner.assam.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.torrevex.partner.assam.store.base.DatabaseHelper;
import net.torrevex.partner.assam.store.schema.DatabaseSchema;

/**
 * SharedPreferences kept in the app database, table preferences_storage, with every value as text.
 * An editor's commit runs its PreferencesSyncTask in one database transaction; cache and database
 * hold the working copy and the handle for that task's thread.
 */
public final class PreferencesStore implements SharedPreferences
{
  private static PreferencesStore instance;

  private final SQLiteDatabase db;
  Map<String, String> entries;
  final ThreadLocal<Map<String, String>> cache = new ThreadLocal<Map<String, String>>();
  final ThreadLocal<SQLiteDatabase> database = new ThreadLocal<SQLiteDatabase>();
  private final ThreadLocal<Set<String>> changedKeys = new ThreadLocal<Set<String>>();
  private final List<OnSharedPreferenceChangeListener> listeners = new ArrayList<OnSharedPreferenceChangeListener>();

  private PreferencesStore(Context context)
  {
    db = new DatabaseHelper(context, DatabaseSchema.appName).database;
    db.execSQL("CREATE TABLE IF NOT EXISTS preferences_storage(primkey TEXT PRIMARY KEY ON CONFLICT REPLACE, value TEXT)");
    Map<String, String> loaded = new HashMap<String, String>();
    Cursor c = db.query("preferences_storage", new String[] { "primkey", "value" }, null, null, null, null, null);
    try {
      while (c.moveToNext()) {
        loaded.put(c.getString(0), c.getString(1));
      }
    } finally {
      c.close();
    }
    entries = loaded;
  }

  public static synchronized PreferencesStore getInstance(Context context)
  {
    if (instance == null) {
      instance = new PreferencesStore(context);
    }
    return instance;
  }

  @Override
  public PreferencesEditor edit()
  {
    return new PreferencesEditor(this);
  }

  /**
   * Runs the task in a transaction on a copy of the entries; the copy replaces them only when the
   * task succeeds, and the listeners then hear of every key it touched.
   */
  synchronized boolean commit(Runnable task)
  {
    Map<String, String> working = new HashMap<String, String>(entries);
    Set<String> changed = new LinkedHashSet<String>();
    cache.set(working);
    database.set(db);
    changedKeys.set(changed);
    db.beginTransaction();
    try {
      task.run();
      db.setTransactionSuccessful();
    } catch (RuntimeException e) {
      e.printStackTrace();
      return false;
    } finally {
      db.endTransaction();
      cache.remove();
      database.remove();
      changedKeys.remove();
    }
    entries = working;
    List<OnSharedPreferenceChangeListener> current;
    synchronized (listeners) {
      current = new ArrayList<OnSharedPreferenceChangeListener>(listeners);
    }
    for (String key : changed) {
      for (OnSharedPreferenceChangeListener listener : current) {
        listener.onSharedPreferenceChanged(this, key);
      }
    }
    return true;
  }

  void notifyListeners(String key)
  {
    changedKeys.get().add(key);
  }

  void saveChanges(Map<String, String> changes)
  {
    for (Map.Entry<String, String> entry : changes.entrySet()) {
      ContentValues values = new ContentValues();
      values.put("primkey", entry.getKey());
      values.put("value", entry.getValue());
      database.get().insertWithOnConflict("preferences_storage", null, values, SQLiteDatabase.CONFLICT_REPLACE);
      cache.get().put(entry.getKey(), entry.getValue());
      notifyListeners(entry.getKey());
    }
  }

  @Override
  public Map<String, ?> getAll()
  {
    return new HashMap<String, String>(entries);
  }

  @Override
  public String getString(String key, String defValue)
  {
    String value = entries.get(key);
    return value != null ? value : defValue;
  }

  /**
   * Values are kept as single texts; string sets are not stored.
   */
  @Override
  public Set<String> getStringSet(String key, Set<String> defValues)
  {
    throw new UnsupportedOperationException("string sets are not stored");
  }

  @Override
  public int getInt(String key, int defValue)
  {
    String value = entries.get(key);
    return value != null ? Integer.parseInt(value) : defValue;
  }

  @Override
  public long getLong(String key, long defValue)
  {
    String value = entries.get(key);
    return value != null ? Long.parseLong(value) : defValue;
  }

  @Override
  public float getFloat(String key, float defValue)
  {
    String value = entries.get(key);
    return value != null ? Float.parseFloat(value) : defValue;
  }

  @Override
  public boolean getBoolean(String key, boolean defValue)
  {
    String value = entries.get(key);
    return value != null ? Boolean.parseBoolean(value) : defValue;
  }

  @Override
  public boolean contains(String key)
  {
    return entries.containsKey(key);
  }

  @Override
  public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
  {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  @Override
  public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
  {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }
}
