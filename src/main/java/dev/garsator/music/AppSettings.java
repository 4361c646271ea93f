/*
 * Keeps app preferences in the private "settings" SharedPreferences file behind a lazily created
 * singleton, and mirrors default_downloader and show_cover into static fields that other code
 * reads directly. When the default downloader is switched off, a receiver for DownloadManager
 * completion events is registered. It matches the finished download against Helper.downloades,
 * records the file through APIGet, starts a media scan and posts NotificationCenter updates. The
 * class also resolves the download folder: first the saved folder, then a MusicVk folder on
 * external or secondary storage, then the app files directory, the public Music directory or the
 * external cache. Each of these steps needs the write-storage permission.
 */
package dev.garsator.music;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import dev.garsator.music.API.AudioVK;
import dev.garsator.music.MusicPlayer.MusicPlayer;

import java.io.File;

public class AppSettings {

    private static volatile AppSettings Instance = null;
    private SharedPreferences sharedPreferences;

    /**
     * Static mirror of default_downloader. Every isDefaultDownloader() call refreshes it, and the
     * constructor and setDownloader also assign it directly.
     */
    public static boolean isDefaultDownloader = true;
    /**
     * Static mirror of show_cover, loaded in the constructor and reloaded after each setShowCover
     * toggle.
     */
    public static boolean showCover = false;
    /**
     * Registered only while the default downloader is off, and unregistered when it is switched
     * back on.
     */
    BroadcastReceiver onCompleteDownload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioVK audio = null;
            try{
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // remove both looks up the download and forgets it, so a repeated event for the
                // same id finds nothing. An id that is not in the map returns from onReceive
                // without posting any notification.
                audio = Helper.downloades.remove(downloadId);
                if(audio==null){
                    return;
                }
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                DownloadManager dm = (DownloadManager) Application.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor c = dm.query(query);
                // The file is recorded only when the status is successful and the file exists
                // under the public Downloads folder. Any other status still closes the cursor and
                // posts an update below.
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        File file = new File(path, audio.getFileName());
                        if (file.exists()) {
                            audio.file = file.getAbsolutePath();
                            audio.size = file.length();
                            APIGet.getInstance().addFile(audio);
                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, audio.getItemId());
                            try {
                                // The scan makes the file visible to other apps. If scanFile
                                // throws, the scan-file broadcast carrying the audio's Uri is sent
                                // instead.
                                MediaScannerConnection.scanFile(Application.applicationContext, new String[]{audio.file}, null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            @Override
                                            public void onScanCompleted(String path, Uri uri) {
                                            }
                                        });
                            } catch (Throwable e1) {
                                Intent intent1 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                intent1.setData(audio.getUri());
                                Application.applicationContext.sendBroadcast(intent1);
                            }
                        }
                    }
                }
                c.close();
            }catch(Throwable ignored){
            }
            // audio can be null here only if reading the extra or the map lookup threw, so the
            // whole list is refreshed; otherwise listeners are told to update that one audio.
            if(audio==null){
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateAllList, 0);
            }else{
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, audio);
            }

        }
    };


    /**
     * Requires Application.applicationContext to be set already, which Application.onCreate does
     * first. It registers the receiver when the saved preference says the default downloader is
     * off.
     */
    public AppSettings() {
        sharedPreferences = Application.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        try {
            if (!isDefaultDownloader()) {
                AppSettings.isDefaultDownloader = false;
                Application.applicationContext.registerReceiver(onCompleteDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        }catch (Throwable ignored){}
        showCover = showCover();
    }

    public boolean getBoolean(String name, boolean defaultBoolean) {
        return sharedPreferences.getBoolean(name, defaultBoolean);
    }

    public void setBoolean(String name, boolean value) {
        sharedPreferences.edit().putBoolean(name, value).apply();
    }

    public int getActiveMenu() {
        return sharedPreferences.getInt("menu_item", R.id.my_audios);
    }

    /**
     * commit writes synchronously, unlike the apply calls elsewhere in this class, so the value is
     * on disk when this returns.
     */
    public void setActiveMenu(int menu) {
        sharedPreferences.edit().putInt("menu_item", menu).commit();
    }

    public boolean showCover() {
        return sharedPreferences.getBoolean("show_cover", false);
    }

    /**
     * Toggles the setting by storing the opposite of the current value, then reloads the static
     * mirror; false becomes true, and the next call turns it back to false.
     */
    public void setShowCover() {
        sharedPreferences.edit().putBoolean("show_cover", !showCover()).commit();
        showCover = showCover();
    }

    public void setUserApp(int user) {
        sharedPreferences.edit().putInt("AppUsers", user).apply();
    }

    public int getUserApp() {
        return sharedPreferences.getInt("AppUsers", 0);
    }

    public boolean isAds() {
        return sharedPreferences.getBoolean("is_ads", false);
    }

    public void showAds(boolean ads) {
        sharedPreferences.edit().putBoolean("is_ads", ads).commit();
    }

    public boolean isClub() {
        return sharedPreferences.getBoolean("is_club", false);
    }

    public void setClub() {
        sharedPreferences.edit().putBoolean("is_club", true).apply();
    }

    /**
     * Without write-storage permission the call is silently ignored, and the saved folder stays as
     * it was.
     */
    public void setFolder(String folder) {
        if (ContextCompat.checkSelfPermission(Application.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        sharedPreferences.edit().putString("folder", folder).commit();
    }

    public boolean isChatHelp() {
        return sharedPreferences.getBoolean("chat_help", true);
    }

    public void setChatHelp() {
        sharedPreferences.edit().putBoolean("chat_help", false).apply();
    }

    public boolean isAdminHelp() {
        return sharedPreferences.getBoolean("admin_help", true);
    }

    public void setAdminHelp() {
        sharedPreferences.edit().putBoolean("admin_help", false).apply();
    }

    public boolean isNewPlayer() {
        return sharedPreferences.getBoolean("new_player", true);
    }

    /**
     * Toggles new_player and then asks MusicPlayer to check its player. Reads from the same
     * SharedPreferences see a value saved with apply at once, so the check sees the new value.
     */
    public void setNewPlayer() {
        sharedPreferences.edit().putBoolean("new_player", !isNewPlayer()).apply();
        MusicPlayer.getInstance().checkOldPlayer();
    }

    /**
     * Returns the stored string, or an empty string when none has been saved.
     */
    public String isNewApp() {
        return sharedPreferences.getString("newApp", "");
    }

    public void setNewApp(String app) {
        sharedPreferences.edit().putString("newApp", app).apply();
    }

    /**
     * Returns a MusicVk folder under external storage when possible. If external storage is
     * unmounted, unwritable or throws, it tries a MusicVk folder under SECONDARY_STORAGE, then
     * falls back to the app files directory. Returns null without write permission.
     */
    public String getDefaultFolder(){
        String path = null;
        if (ContextCompat.checkSelfPermission(Application.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (isSDPresent) {
                try {
                    // The EXTERNAL_STORAGE environment variable is preferred when set; only if it
                    // is absent is the platform's external storage directory used.
                    path = System.getenv("EXTERNAL_STORAGE");
                    if (path == null) {
                        path = Environment.getExternalStorageDirectory().toString();
                    }
                    File primary = new File(path);
                    if (primary.canWrite()) {
                        // Create the MusicVk sub folder
                        File musicFolder = new File(primary + "/MusicVk");
                        if (!musicFolder.exists()) {
                            musicFolder.mkdirs();
                        }
                        // If the root is writable but MusicVk cannot be written, path keeps the
                        // storage root itself and that root is returned.
                        if (musicFolder.canWrite()) {
                            path = String.valueOf(musicFolder);
                        }
                    } else {
                        path = null;
                    }
                }catch (Throwable e){
                    path = null;
                }
            }
            if(path!=null){
                return path;
            }
            // getenv returns null when the variable is absent. new File(null) then throws
            // NullPointerException, which the outer catch absorbs before moving on to the files
            // directory.
            String secondary_sd = System.getenv("SECONDARY_STORAGE");
            File secondary = new File(secondary_sd);
            File secondaryFolder = new File(secondary.getAbsolutePath() + "/MusicVk");
            if (!secondaryFolder.exists()) {
                secondaryFolder.mkdirs();
            }
            if (secondaryFolder.canWrite()) {
                return secondaryFolder.getAbsolutePath();
            }
        } catch (Throwable ignored) { }
        path = null;
        try {
            String primary_sd = Helper.getFilesDirFixed().toString();
            File primary = new File(primary_sd);
            if (!primary.canWrite()) {
                // When the files directory cannot be written, the method returns the path of an
                // empty File rather than null.
                primary = new File("");
            }
            path = String.valueOf(primary);
        }catch (Throwable ignored){}
        return path;
    }

    public boolean isShareFriends() {
        return sharedPreferences.getBoolean("share_post", false);
    }

    public void setShareFriends() {
        sharedPreferences.edit().putBoolean("share_post", true).apply();
    }


    public void setGoClub() {
        sharedPreferences.edit().putBoolean("go_club", true).apply();
    }

    public boolean isGoClub() {
        return sharedPreferences.getBoolean("go_club", false);
    }


    /**
     * Each read also refreshes the static mirror, so even callers that only read keep
     * AppSettings.isDefaultDownloader current.
     */
    public boolean isDefaultDownloader() {
        isDefaultDownloader = sharedPreferences.getBoolean("default_downloader", true);
        return isDefaultDownloader;
    }

    /**
     * Flips the preference, then registers or unregisters the receiver to match the new value,
     * which the immediate read already sees. If either call throws, for example when unregistering
     * a receiver that was never registered, the static flag is set to true while the stored
     * preference keeps its new value.
     */
    public void setDownloader() {
        sharedPreferences.edit().putBoolean("default_downloader", !isDefaultDownloader()).apply();
        try {
            if (!isDefaultDownloader()) {
                AppSettings.isDefaultDownloader = false;
                Application.applicationContext.registerReceiver(onCompleteDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            } else {
                AppSettings.isDefaultDownloader = true;
                Application.applicationContext.unregisterReceiver(onCompleteDownload);
            }
        }catch (Throwable ignore){
            AppSettings.isDefaultDownloader = true;
        }
    }

    /**
     * Returns the literal "no folder" without permission or without mounted storage. Otherwise it
     * returns the EXTERNAL_STORAGE variable, which can itself be null.
     */
    public String getSDPath() {
        if (ContextCompat.checkSelfPermission(Application.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return "no folder";
        }
        String path = "no folder";
        boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isSDPresent) {
            path = System.getenv("EXTERNAL_STORAGE");
        }
        return path;
    }

    /**
     * Permission is checked first and TextUtils.isEmpty skips both a missing and an empty saved
     * folder. Since permission is already confirmed, getDefaultFolder returns null here only if
     * its files-directory step throws.
     */
    public String getFolder(){
        String path = null;
        if (ContextCompat.checkSelfPermission(Application.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return path;
        }
        path = sharedPreferences.getString("folder", null);

        if(!TextUtils.isEmpty(path)){
            return path;
        }

        path = getDefaultFolder();
        if(path!=null){
            Log.e("DownloadFolder", String.valueOf(path));
            return path;
        }

        Log.e("DownloadFolder", "null default folder");

        try {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
        }catch (Exception ignore){}

        // The public Music directory is kept only if it can be written. Otherwise the external
        // cache directory is returned when available, and failing that the unwritable or null path
        // is returned as is.
        if(path==null || !new File(path).canWrite()){
            try {
                File file = Application.applicationContext.getExternalCacheDir();
                if(file!=null){
                    path = file.getAbsolutePath();
                    return path;
                }
            }catch (Exception ignore){}
        }

        Log.e("DownloadFolder", String.valueOf(path));


        return path;
    }


    /**
     * Double-checked locking: the volatile Instance publishes the fully built object to other
     * threads, and the lock lets the constructor run once even when several first calls happen at
     * the same time.
     */
    public static AppSettings getInstance() {
        AppSettings localInstance = Instance;
        if (localInstance == null) {
            synchronized (AppSettings.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new AppSettings();
                }
            }
        }
        return localInstance;
    }


}
