/*
 * Keeps a chosen removable-storage path in shared static state and lists candidate storage roots.
 * The path starts as the primary external storage directory, and updateRemovableSDCardPath creates
 * the folder if it is absent before storing it. getMountedStorageList merges the app's external
 * files dirs on secondary volumes with the primary root. getOutputPaths pairs the primary root
 * with the stored path. Both lists are built through a HashSet, so duplicates collapse and the
 * order is unspecified.
 */
package com.android.BuergerBus.util;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalSDCard {
    public final static String TAG = "ExternalSDCard";
    private static String mRemovableSDCardPath = Environment.getExternalStorageDirectory().toString();

    public static void setRemovableSDCardPath(String sdCardPath) { mRemovableSDCardPath = sdCardPath; }
    public static void updateRemovableSDCardPath(String sdCardPath){
        File file = new File(sdCardPath);
        if(!file.exists()){
            file.mkdirs();
        }
        setRemovableSDCardPath(sdCardPath);
    }
    public static String getRemovableSDCardPath() { return mRemovableSDCardPath; }
    public static String getExternalStoragePath() { return Environment.getExternalStorageDirectory().toString(); }


    public static ArrayList<String> getMountedStorageList(Context context) {
        Set<String> storageSet = new HashSet<>();
        storageSet.addAll(getExternalFilesDirs(context));
        storageSet.add(Environment.getExternalStorageDirectory().toString());
        return new ArrayList<>(storageSet);
    }

    private static Set<String> getExternalFilesDirs(Context context) {
        Set<String> externalFilesDirs = new HashSet<>();

        File[] localDirs = ContextCompat.getExternalFilesDirs(context, null);
        // A null array gives an empty set rather than null, so addAll in getMountedStorageList
        // still works.
        if (localDirs == null) return Collections.emptySet();

        for (File file : localDirs) {
            if (file == null) continue;
            // Dirs on the primary volume are skipped here because getMountedStorageList adds that
            // root itself.
            if (file.toString().contains(Environment.getExternalStorageDirectory().toString())) continue;

            externalFilesDirs.add(file.toString());

            // we also need to add the pure path
            String bpath = getBuergerBusPath(file.toString());
            if (bpath != null) { externalFilesDirs.add(bpath); }
        }

        return externalFilesDirs;
    }

    @Nullable
    private static String getBuergerBusPath(String path) {
        // /storage/1234-ABCD/Android/data/com.android.BuergerBus/files/Music
        final Pattern PATTERN_SDCARD_FILTER = Pattern.compile("/([^/]*/){2}");
        Matcher matcher = PATTERN_SDCARD_FILTER.matcher(path);
        if (matcher.find()) {
            return matcher.group() + "BuergerBus";
        }
        // A path with fewer than two leading segments does not match, and the caller then adds
        // nothing.
        return null;
    }

    public static List<String> getOutputPaths(){
        Set<String> foldersSet = new HashSet<>();
        foldersSet.add(Environment.getExternalStorageDirectory().toString());
        foldersSet.add(mRemovableSDCardPath);
        return new ArrayList<>(foldersSet);
    }
}
