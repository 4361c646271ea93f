/*
 * Android Application subclass that sets up Crashlytics and Fresco and publishes the application
 * context and a main-thread Handler in static fields for the rest of the app. It also keeps an
 * in-memory index of downloaded audio files, keyed by item id, together with their total size.
 * Startup work on a background thread initializes AppTheme and loads the file list through APIGet.
 * When the user is logged in and ads are not yet flagged, it queries execute.showAds, then sets
 * the ads flag to true unless an earlier step threw. addFile and deleteCache keep fileSizes in
 * step with the map and announce changes through NotificationCenter.
 */
package dev.garsator.music;

import android.content.Context;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.drawee.backends.pipeline.Fresco;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AudioVK;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import org.json.JSONObject;

public class Application extends android.app.Application {
    /**
     * Assigned in onCreate; AppSettings and AppLog read it statically, so they depend on onCreate
     * having run.
     */
    public static volatile Context applicationContext = null;
    public static volatile Handler applicationHandler = null;
    public static final boolean showAds = true;
    public static final boolean isDownload = true;
    /**
     * Keyed by AudioVK.getItemId() and created in onCreate, so the static methods below assume
     * onCreate has already run.
     */
    private static ArrayMap<String, AudioVK> files;
    /**
     * Running sum of the size of every entry in files, clamped at zero when an entry is removed.
     */
    public static long fileSizes;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        Fresco.initialize(this);
        applicationContext = getApplicationContext();

        // Handler bound to the main looper, for posting work to the UI thread.
        applicationHandler = new Handler(applicationContext.getMainLooper());
        try {
            // Logs each signing-certificate fingerprint; any failure is ignored so startup
            // continues.
            String[] signatures = Helper.getCertificateFingerprint(applicationContext, getPackageName());
            if (signatures != null) {
                for (String sig : signatures) {
                    Log.e("fingerprint", String.valueOf(sig));
                }
            }
        }catch (Throwable ignored){}

        files = new ArrayMap<>();
        fileSizes = 0;
        // This work runs off the main thread, and every failure in it is swallowed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppTheme.getInstance();
                    APIGet.getInstance().getFiles();
                    if (API.getInstance().isLogin() && !AppSettings.getInstance().isAds()) {
                        try {
                            JSONObject jsonObject = API.getInstance().get(new API.Params("execute.showAds"));
                            JSONObject res = jsonObject.getJSONObject("response");
                            Log.e("AppError", "res: " + String.valueOf(res));
                        } catch (Throwable e) {
                            Log.e("AppError", String.valueOf(e));
                        }
                    }else if (API.getInstance().isLogin() && AppSettings.getInstance().isAds()) {
                        Log.e("AppError", "true all");
                    } else {
                        Log.e("AppError", "false all");
                    }
                    // Runs whether or not the showAds request succeeded, so is_ads is true after
                    // the first start that gets this far, and later starts skip the request.
                    AppSettings.getInstance().showAds(true);
                }catch (Throwable ignored){}
            }
        }).start();
    }

    /**
     * An unknown id makes remove() return null, and the resulting exception is swallowed, so
     * nothing changes. Math.max keeps the total non-negative if it drifts: 100 - 150 gives 0.
     */
    public static void deleteCache(String audioId){
        try{
            final AudioVK audioVK = files.remove(audioId);
            fileSizes = Math.max(0, fileSizes - audioVK.size);
            // Both notifications, the new total and the removed audio, are posted on the UI thread
            // with a delay argument of 100.
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.sizes, fileSizes);
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, audioVK);
                }
            },100);
        }catch (Throwable ignored){}
    }

    /**
     * Returns null for an id that is not in the map.
     */
    public static AudioVK getFile(String audioId) {
        if (files.containsKey(audioId)) {
            return files.get(audioId);
        }
        return null;
    }


    /**
     * The map is updated on the UI thread. Re-adding an existing id replaces the entry without
     * adding its size again: adding a 500-byte item twice raises fileSizes by 500 only, and a new
     * size for the same id is not reflected in the total.
     */
    public static void addFile(final AudioVK audioVK) {
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if(!files.containsKey(audioVK.getItemId())){
                    fileSizes += audioVK.size;
                }
                files.put(audioVK.getItemId(), audioVK);
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.sizes, 0);
            }
        });
    }

    /**
     * Returns a new list, so callers can change it without touching the map. The order follows
     * ArrayMap's internal ordering by key hash, not the order of insertion.
     */
    public static ArrayList<AudioVK> getAudios() {
        ArrayList<AudioVK> items = new ArrayList<>();
        for (AudioVK audio : files.values())items.add(audio);
        return items;
    }
}
