package com.melmero.reflective;

import android.content.Intent;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.UUID;

/**
 * Hands large values (item lists for ReflectionActivity) through an Intent without putting them
 * into its Bundle, which has a size limit: the value is serialized into a file of the app's cache
 * and the extra holds only that file's path. Reading gives a copy of the value, as an ordinary
 * extra would, and still works after the process has been restarted. cleanup removes the files
 * older than a day.
 */
public class BundleHelper {
    private static final String TAG = "BundleHelper";
    private static final long CLEANUP_AFTER_MS = 1000 * 60 * 60 * 24; // 1 day

    private static File getDir() {
        File dir = new File(App.getAppContext().getCacheDir(), "bundle");
        dir.mkdirs();
        return dir;
    }

    public static void putExtra(Intent intent, String name, Serializable value) {
        File file = new File(getDir(), UUID.randomUUID().toString());
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeObject(value);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            file.delete();
            return;
        }
        intent.putExtra(name, file.getAbsolutePath());
    }

    public static boolean hasExtra(Intent intent, String name) {
        return intent.hasExtra(name);
    }

    public static Serializable getSerializableExtra(Intent intent, String name) {
        String fileName = intent.getStringExtra(name);
        if (fileName == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(fileName)))) {
            return (Serializable) in.readObject();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            return null;
        }
    }

    public static void cleanup() {
        File[] files = getDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.lastModified() + CLEANUP_AFTER_MS < System.currentTimeMillis()) {
                file.delete();
            }
        }
    }
}
