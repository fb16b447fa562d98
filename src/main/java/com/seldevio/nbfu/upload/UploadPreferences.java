/*
 * Persists upload bookkeeping in two stores. Small values go in a private SharedPreferences file
 * named after the package. The full upload request is kept as JSON text in the private internal
 * file uploadData.json. getInstance must run before any instance method that touches preferences,
 * because it lazily opens the preferences and the single editor that all callers share statically.
 * Each put and clear commits at once.
 */
package com.seldevio.nbfu.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONObject;

public class UploadPreferences {
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;
    private static final UploadPreferences instance = new UploadPreferences();

    public synchronized static UploadPreferences getInstance(Context context) {
        if (preferences == null) {
            // Only the first context opens the file; later calls reuse it whatever context they
            // pass. The method is synchronized so two first calls cannot both open the file.
            preferences = context.getSharedPreferences(context.getPackageName() + ".SharePrefs", Context.MODE_PRIVATE);
            editor = preferences.edit();
        }
        return instance;
    }

    private UploadPreferences() {
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        // commit writes synchronously before returning, so the value is on disk before a later job
        // or service reads it.
        editor.commit();
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public int getInt(String key) {
        // -1 doubles as "missing", so a stored -1 cannot be told apart from an absent key;
        // isUploadRemaining depends on this.
        return preferences.getInt(key, -1);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public static String[] keysToArray(JSONObject jsonObj) {
        if (jsonObj == null) {
            return null;
        }
        Iterator<String> it = jsonObj.keys();
        // A second iterator is needed because the first is used up by counting. For example, keys
        // a and b give size 2, then fill keys[0] and keys[1].
        Iterator<String> it2 = jsonObj.keys();
        int size = 0;
        while (it.hasNext()) {
            Log.d("SharePrefs", "key :- " + it.next());
            size++;
        }
        String[] keys = new String[size];
        int i = 0;
        while (it2.hasNext()) {
            keys[i] = it2.next();
            i++;
        }
        return keys;
    }

    public void writeUploadData(Context context, JSONObject jsonData) {
        String uploadDataFile = "uploadData.json";
        try (FileOutputStream outputStream = context.openFileOutput(uploadDataFile, Context.MODE_PRIVATE)) {
            // Each write replaces the whole file. Failures are only printed, so the caller cannot
            // tell whether the data was saved.
            outputStream.write(jsonData.toString().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject readUploadData(Context context) {
        String uploadDataFile = "uploadData.json";
        try (FileInputStream inputStream = context.openFileInput(uploadDataFile)) {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine drops line breaks. JSONObject.toString output contains none, so the
                // text parses as written.
                stringBuilder.append(line);
            }
            return new JSONObject(stringBuilder.toString());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the file is missing, unreadable or not valid JSON; callers get null in all
        // three cases.
        return null;
    }

    public static void deleteUploadData(Context context) {
        String uploadDataFile = "uploadData.json";
        // Static and independent of the preferences, so it can run without getInstance having been
        // called.
        context.deleteFile(uploadDataFile);
    }

    public void clear() {
        // Removes every key, including both counters and channel_id, but leaves uploadData.json
        // untouched.
        editor.clear();
        editor.commit();
    }

}
