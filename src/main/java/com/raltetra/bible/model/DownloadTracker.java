/*
 * Keeps a record of downloads given to the system DownloadManager, indexed both by a caller-chosen
 * name and by the id the manager returns, together with the request headers used. Enqueueing,
 * removing and pruning each rewrite the whole record as JSON under the preferences key
 * "download_mapper". A preference listener reloads both maps from that key whenever it changes.
 * Status lookups ask the manager for the entry and drop any entry the manager no longer knows.
 * Completion reaches the single optional listener only when outside code calls dispatchCompletion.
 */
package com.raltetra.bible.model;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.raltetra.bible.App;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks downloads enqueued in the {@link DownloadManager} by name and by id,
 * persisted as JSON in the shared preferences.
 */
public enum DownloadTracker implements SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * Sole instance. The constructor reads app state, so the enum must first be used after the app
   * instance is available.
   */
  instance
  ;
  final DownloadManager downloadManager;
  /**
   * Both maps hold the same Entry objects and must change together. Their insertion order is kept,
   * so persist writes entries in the order the id map received them.
   */
  final Map<String, Entry> entriesByName = new LinkedHashMap<>();
  final Map<Long, Entry> entriesById = new LinkedHashMap<>();
  private CompletionListener listener = null;

  DownloadTracker() {
    App.Companion.getInstance().getPreferences().registerOnSharedPreferenceChangeListener(this);
    this.downloadManager = (DownloadManager) App.Companion.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
    restore();
  }

  public void setListener(CompletionListener listener) {
    this.listener = listener;
  }

  public int getStatusById(long downloadId) {
    return getStatus(entriesById.get(downloadId));
  }

  /**
   * The manager is asked to remove the id even when it is untracked. Only a tracked id changes the
   * maps and rewrites the preferences.
   */
  public void removeDownload(long downloadId) {
    downloadManager.remove(downloadId);
    Entry entry = this.entriesById.get(downloadId);
    if (entry != null) {
      entriesByName.remove(entry.name);
      entriesById.remove(entry.downloadId);
      persist();
    }
  }

  void persist() {
    EntryList list = new EntryList();
    // The whole record is rebuilt from the id map on every call, so an entry present only in the
    // name map would not be saved.
    List<Entry> values = new ArrayList<Entry>(entriesById.values());
    list.entries = new Entry[values.size()];
    int i = 0;
    for (Entry entry : values) {
      list.entries[i] = entry;
      i += 1;
    }
    String jsonData = App.Companion.getInstance().getJsonMapper().toJson(list);
    final SharedPreferences.Editor editor = App.Companion.getInstance().getPreferences().edit();
    editor.putString("download_mapper", jsonData);
    editor.apply();
  }

  @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Fires for this object's own writes too, so each persist is followed by a reload of the same
    // data.
    if ("download_mapper".equals(key)) restore();
  }

  void restore() {
    final String data = App.Companion.getInstance().getPreferences().getString("download_mapper", null);
    // A missing key, or JSON that yields no list or no array, leaves the current maps untouched
    // rather than clearing them.
    if (data != null) {
      final EntryList list = App.Companion.getInstance().getJsonMapper().fromJson(data, EntryList.class);
      if (list != null && list.entries != null) {
        entriesByName.clear();
        entriesById.clear();
        for (Entry entry : list.entries) {
          // With duplicate names the later entry wins in the name map. For example, ids 5 and 9
          // both named "kjv" leave both ids in the id map, but "kjv" maps to 9.
          entriesByName.put(entry.name, entry);
          entriesById.put(entry.downloadId, entry);
        }
      }
    }
  }

  public int getStatusByName(String name) {
    // 0 is not one of the DownloadManager status constants, so callers read it as "unknown".
    if (name == null)
      return 0;
    return getStatus(entriesByName.get(name));
  }

  // Returns 0 when the download is unknown; stale entries are dropped.
  private int getStatus(Entry entry) {
    if (entry == null)
      return 0;
    final Cursor cursor = downloadManager.query(new DownloadManager.Query()
            .setFilterById(entry.downloadId));
    try {
      // An empty cursor means the manager has forgotten this id, for example after the user
      // cleared it. The entry is then dropped and persisted before 0 is returned.
      if (cursor.moveToNext()) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
      } else {
        entriesByName.remove(entry.name);
        entriesById.remove(entry.downloadId);
        persist();
      }
    } finally {
      cursor.close();
    }
    return 0;
  }

  public Map<String, String> getRequestHeaders(long id) {
    // The id must be tracked; for an unknown id the lookup yields null and the dereference throws.
    return entriesById.get(id).headers;
  }

  public interface CompletionListener {
    void onFinished(long downloadId, String name);
  }

  public void dispatchCompletion(long downloadId, String name) {
    if (listener != null) listener.onFinished(downloadId, name);
  }

  public void enqueueDownload(String name,
                              DownloadManager.Request request,
                              Map<String, String> headers) {
    // The request is enqueued first because the entry is keyed by the id this call returns.
    final long id = downloadManager.enqueue(request);
    final Entry entry = new Entry();
    entry.downloadId = id;
    entry.name = name;
    // Copying the headers keeps later changes to the caller's map out of the stored entry. A null
    // map throws here, after the download is already enqueued.
    entry.headers = new LinkedHashMap<>(headers);
    // Reusing a name points it at the new id, but the old id stays in the id map and is still
    // persisted.
    entriesByName.put(name, entry);
    entriesById.put(entry.downloadId, entry);
    persist();
  }

  static class Entry {
    public String name;
    public long downloadId;
    public Map<String, String> headers;
  }

  static class EntryList {
    public Entry[] entries;
  }
}
