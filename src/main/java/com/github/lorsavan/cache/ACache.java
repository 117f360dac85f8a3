/*
 * Stores strings and serializable objects as files in one folder, one file per key, named by the
 * key's hash code. get hands out one instance per folder path; put writes a file whole,
 * getAsString and getAsObject read it back, and remove deletes it. A value must be read with the
 * getter that matches how it was stored: text as UTF-8 bytes, objects in Java serialization.
 */
package com.github.lorsavan.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A small file cache: each key's value is one file in the cache's folder, kept until it is removed.
 */
public class ACache {

    /**
     * Instances by absolute folder path, so every get for the same folder returns the same object;
     * only touched inside the synchronized get.
     */
    private static final Map<String, ACache> caches = new HashMap<>();

    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        // Creates the folder when it does not exist yet; the boolean result is not checked.
        dir.mkdirs();
    }

    /** The app's default cache, in the cache dir's "ACache" folder. */
    public static ACache get(Context context) {
        return get(new File(context.getCacheDir(), "ACache"));
    }

    public static synchronized ACache get(File dir) {
        String path = dir.getAbsolutePath();
        ACache cache = caches.get(path);
        if (cache == null) {
            cache = new ACache(dir);
            caches.put(path, cache);
        }
        return cache;
    }

    private File file(String key) {
        // Example: a key whose hashCode is -42 is stored in a file named "-42".
        return new File(dir, String.valueOf(key.hashCode()));
    }

    public void put(String key, String value) {
        // A String argument picks this overload rather than the Serializable one, since String is
        // the more specific type.
        write(key, value.getBytes(StandardCharsets.UTF_8));
    }

    public void put(String key, Serializable value) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)))) {
            out.writeObject(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void write(String key, byte[] bytes) {
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The text under {@code key}, or null when there is none. */
    public String getAsString(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // Sized to the file's length; the loop reads until the array is full or the stream
            // ends, and only the bytes read are decoded.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** The object under {@code key}, or null when there is none or it can't be read. */
    public Object getAsObject(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    public boolean remove(String key) {
        // False when no file exists for the key or it cannot be deleted.
        return file(key).delete();
    }
}
