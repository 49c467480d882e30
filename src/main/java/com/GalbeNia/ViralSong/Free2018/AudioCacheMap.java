/*
 * Holds, per audio URL, a CacheItem with state, pinned flag, file path and playback position, and
 * stores them in a binary file. Setters create the item on demand; getters return a copy or a
 * default for unknown keys. The lock is the map object itself, held for every access to items,
 * while the status listener runs outside it.
 */
package com.GalbeNia.ViralSong.Free2018;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by audio URL. Safe to use from several threads: the
 * saver and updater read and write it off the main thread.
 */
public class AudioCacheMap {

    public interface FileDeleteCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    // Stands for "no map"
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public FileDeleteCallback deleteListener;
    /**
     * Told of each status change by setStatus.
     */
    public CacheListener.ItemListener itemListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates a missing item; callers must already hold the lock, as every caller here does.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasStatus(String key) {
        return items.containsKey(key);
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            entry(key).state = status;
        }
        // The listener is read once into a local, so a concurrent change of the field cannot make
        // it null between the check and the call; it runs after the lock is released, so other
        // threads never wait on its work.
        CacheListener.ItemListener listener = itemListener;
        if (listener != null) {
            listener.onItemStatus(key, status);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? null : item.state;
    }

    public synchronized void setFlag(String key, boolean flag) {
        entry(key).pinned = flag;
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        // Reports the pinned flag only; nothing on disk is checked.
        return item != null && item.pinned;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives an empty string, not null.
        return item == null ? "" : item.fileName;
    }

    public synchronized void setPath(String key, String path) {
        entry(key).fileName = path;
    }

    public synchronized void setPlaybackPosition(String key, int position) {
        entry(key).playbackPosition = position;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so changes by the caller do not reach the map; an unknown key gives
        // CacheItem.empty().
        return item == null ? CacheItem.empty() : item.copy();
    }

    // java.io.tmpdir is the app's cache directory on Android (set when the process starts)
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    // A file name made unique by the URL's hash, ending in the URL's last path segment
    public String makePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * Copies other's items into this map; other's item wins where both hold a key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Other's items are copied under other's lock and added under this one, so the two locks
        // are never held together.
        Map<String, CacheItem> copy = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copy.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Writes the items to file through a temporary file, so a reader never sees half a file. The
     * map stays locked meanwhile: the saver and the updater may write the same file.
     */
    public synchronized void writeTo(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            // Layout: item count, then per item the key, state name, pinned flag, file name and
            // playback position; readFrom reads the same order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                // Every item written needs a state and a non-null file name, since name() and
                // writeUTF fail on null.
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.fileName);
                out.writeInt(item.playbackPosition);
            }
        }
        // The temporary file takes the target's name only after it is fully written and closed; a
        // failed rename throws an IOException naming the target.
        if (!temp.renameTo(file)) {
            throw new IOException(file.getPath());
        }
    }

    public synchronized void readFrom(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Items are merged in rather than replacing the map: keys missing from the file stay,
            // and existing items are updated in place. A bad state name throws part way, keeping
            // the items read so far.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = entry(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.fileName = in.readUTF();
                item.playbackPosition = in.readInt();
            }
        }
    }
}
