/*
 * Keeps a short, most-recent-first list of app identifiers in a Java-serialized file on external
 * storage, with one file per config key. The constructor resolves that key once into appSuffix,
 * and getFilePath builds the file name from it on each call. addRecentApp reads the current list
 * through loadRecentApps, puts the new entry at the front and rewrites the whole file.
 * loadRecentApps returns an empty list on any read failure, so the first call, before any file
 * exists, still works.
 */
package com.ralnevan.android.utils.apptoappsso;

import android.os.Environment;

import com.ralnevan.android.Platform;
import com.ralnevan.android.ApiConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public final class RecentAppsStore
{
    private final String logTag = "RecentAppsLogger";

    /**
     * Set in the constructor and left null if the config lookup throws; string concatenation then
     * puts the text null into the file name.
     */
    private String appSuffix;

    private String getFilePath() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.dena/ralnevan/native/";
        path += "apl." + appSuffix;
        return path;
    }

    /**
     * Wraps the stream so that deserialization resolves only ArrayList and String. Any other class
     * name raises InvalidClassException, which loadRecentApps handles in its general Exception
     * branch, so the file is kept and an empty list is returned.
     */
    private static ObjectInputStream openListStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!ArrayList.class.getName().equals(name) && !String.class.getName().equals(name)) {
                    throw new InvalidClassException(name, "Unexpected class in RecentAppsList");
                }
                return super.resolveClass(desc);
            }
        };
    }

    public RecentAppsStore()
    {
        try {
            appSuffix = Platform.getConfigKey(ApiConfig.getInstance().getRegion(), ApiConfig.getInstance().getServerMode());
        }catch(SDKException e) {
            Logger.warn(logTag, "Ralnevan system is not ready.", e);
        }
    }

    /**
     * Loads the list of recent apps from external storage.
     */
    public final List<String> loadRecentApps() {
        ArrayList<String> list = null;
        FileInputStream fileStream = null;
        ObjectInputStream is = null;
        try {
            fileStream = new FileInputStream(getFilePath());
            is = openListStream(fileStream);
            @SuppressWarnings("unchecked")
            ArrayList<String> _list = (ArrayList<String>)is.readObject();
            list = _list;
        } catch (EOFException e) {
            Logger.warn(logTag, "Could not read RecentAppsList.", e);
        } catch (FileNotFoundException e) {
            Logger.debug(logTag, "RecentAppsList not found.", e);
        } catch(StreamCorruptedException e) {
            Logger.warn(logTag, "RecentAppsList is corrupted.", e);
            try {
                File file = new File(getFilePath());
                if(file.exists()) {
                    file.delete();
                }
            } catch (Exception ex) {
                Logger.warn(logTag, "Unexpected exception", ex);
            }
        } catch (Exception e) {
            Logger.warn(logTag, "Unexpected exception", e);
        } finally {
            // Closing the ObjectInputStream also closes the file stream it wraps, so the file
            // stream is closed directly only when openListStream failed.
            if(is != null) {
                try{
                    is.close();
                } catch (Exception e) {}
            } else if (fileStream != null) {
                try{
                    fileStream.close();
                } catch (Exception e) {}
            }
        }
        if(list != null) {
            Logger.verbose(logTag, "getLogs:fetched recent app list:");
            for(String user : list) {
                Logger.verbose(logTag, user);
            }
        }
        return (list != null) ? list : new ArrayList<String>();
    }

    public final void addRecentApp(String target) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(target);

        List<String> currentList = loadRecentApps();
        // size counts the entries in list, starting at 1 for target. Example: with target c and a
        // stored list a, c, b, d, e, f, the result is c, a, b, d, e. The c is skipped as a
        // duplicate, and the loop stops once size reaches 5, so at most five entries are written.
        int size = 1;

        for(String user : currentList) {
            if(!list.contains(user))
            {
                list.add(user);
                ++size;
            }
            if(size >= 5)
            {
                break;
            }
        }

        ObjectOutputStream os = null;
        try {
            // we make a directory if not
            try {
                // Failures here are only logged; the FileOutputStream below still tries to open
                // the path and reports its own error.
                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.dena/ralnevan/native");
                if(!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(getFilePath());
                if(!file.exists()) {
                    file.createNewFile();
                }
            } catch (Exception e) {
                Logger.warn(logTag, "Unexpected exception", e);
            }
            // FileOutputStream truncates the file, so the new list replaces the old content
            // entirely.
            os = new ObjectOutputStream(new FileOutputStream(getFilePath()));
            os.writeObject(list);
        } catch (Exception e) {
            Logger.warn(logTag, "Unexpected exception", e);
        } finally {
            if(os != null) {
                try{
                    os.close();
                } catch (Exception e) {}
            }
        }
    }
}
