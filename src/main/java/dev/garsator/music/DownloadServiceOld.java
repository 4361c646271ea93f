/*
 * A started service that saves one track per start command and then records it. The JSON extra is
 * parsed with AudioVK.newInstance. The built-in path copies the stream on a new thread, stores the
 * file and size through APIGet.addFile, and posts musicPlayerUpdate. The DownloadManager path only
 * queues the request and keeps the audio in Helper.downloades under the returned id.
 */
package dev.garsator.music;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.provider.DocumentFile;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AudioVK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads the audio of extra "audio" (AudioVK.toString()): by itself into AppSettings.getFolder()
 * with the default downloader, else through DownloadManager into the public Downloads directory.
 */
public class DownloadServiceOld extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A missing or malformed extra throws into the catch below and is only logged.
            final AudioVK audio = AudioVK.newInstance(new JSONObject(intent.getStringExtra("audio")));
            if (AppSettings.getInstance().isDefaultDownloader()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        download(audio);
                    }
                }).start();
            } else {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(audio.url))
                        .setTitle(audio.getFileName())
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, audio.getFileName());
                long id = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                Helper.downloades.put(id, audio);
            }
        } catch (Throwable e) {
            AppLog.e("DownloadService", String.valueOf(e));
        }
        // Not sticky: if the process is killed, the service isn't restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void download(final AudioVK audio) {
        String folder = AppSettings.getInstance().getFolder();
        if (folder == null) {
            // With no folder chosen, the main thread is asked to request permission, and nothing
            // is downloaded.
            post(NotificationCenter.requestPermission, 0);
            return;
        }
        try {
            OutputStream out;
            if (folder.startsWith("content://")) {
                DocumentFile file = DocumentFile.fromTreeUri(this, Uri.parse(folder)).createFile("audio/mpeg", audio.getFileName());
                audio.file = file.getUri().toString();
                out = getContentResolver().openOutputStream(file.getUri());
            } else {
                audio.file = new File(folder, audio.getFileName()).getAbsolutePath();
                out = new FileOutputStream(audio.file);
            }
            // size counts the bytes actually written; for example, reads of 8192, 8192 and 100
            // bytes give 16484.
            audio.size = 0;
            try (InputStream in = new URL(audio.url).openStream()) {
                byte[] buffer = new byte[8192];
                // The copy ends when read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    audio.size += n;
                }
            } finally {
                // The output is closed even when opening or reading the URL throws.
                out.close();
            }
            APIGet.getInstance().addFile(audio);
            post(NotificationCenter.musicPlayerUpdate, audio);
        } catch (Throwable e) {
            // A failure after the folder check is logged, and the track is not stored.
            AppLog.addLog(API.LOG, "download", String.valueOf(e));
        }
    }

    private static void post(final int id, final Object arg) {
        // download runs on its own thread, so the notification is posted from the main thread.
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.getInstance().postNotificationName(id, arg);
            }
        });
    }
}
