/*
 * Keeps one process-wide player: a queue of AudioVK items, the index of the current one, and a
 * MediaPlayer rebuilt for every track. setPlayer installs a queue and starts play, and the
 * MediaPlayer callbacks start playback once prepared and move along the queue on completion. Every
 * state change ends in update, which refreshes the system notification and then broadcasts the
 * current track.
 */
package dev.garsator.music.MusicPlayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import dev.garsator.music.API.AudioVK;
import dev.garsator.music.AppSettings;
import dev.garsator.music.Application;
import dev.garsator.music.BaseActivity;
import dev.garsator.music.NotificationCenter;

import java.util.ArrayList;

/**
 * Plays a queue of audios with android.media.MediaPlayer: a track's local file when it has one,
 * else its url. At the end of a track the next one plays; every change posts musicPlayerUpdate.
 */
public class MusicPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile MusicPlayer Instance = null;
    private static final int NOTIFICATION_ID = 1;
    /**
     * Static and set as soon as play begins, before preparation, so screens see the chosen track
     * even while it is loading or has failed.
     */
    public static AudioVK activeAudio = null;
    public ArrayList<AudioVK> audios = new ArrayList<>();
    public int activeIndex = -1;
    private MediaPlayer player;

    public static MusicPlayer getInstance() {
        MusicPlayer localInstance = Instance;
        if (localInstance == null) {
            synchronized (MusicPlayer.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new MusicPlayer();
                }
            }
        }
        return localInstance;
    }

    /**
     * Makes the list the queue and plays the audio from it.
     */
    public void setPlayer(ArrayList<AudioVK> list, AudioVK audio) {
        // The list is copied, so later changes to the caller's list leave the queue alone.
        audios = new ArrayList<>(list);
        // Matched by item id, not by reference. With no match, activeIndex is -1 and the track
        // still plays, after which completion starts the queue at index 0.
        activeIndex = indexOf(audio.getItemId());
        play(audio);
    }

    private int indexOf(String itemId) {
        for (int i = 0; i < audios.size(); i++) {
            if (audios.get(i).getItemId().equals(itemId)) {
                return i;
            }
        }
        return -1;
    }

    private void play(AudioVK audio) {
        activeAudio = audio;
        // Releasing the previous MediaPlayer also stops it, so two tracks never play at once.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A downloaded copy found by item id wins. Otherwise the audio's own file field is
            // tried, and the url is used only when that file is empty.
            AudioVK local = Application.getFile(audio.getItemId());
            if (local == null) {
                local = audio;
            }
            player.setDataSource(Application.applicationContext, TextUtils.isEmpty(local.file) ? Uri.parse(audio.url) : local.getUri());
            player.prepareAsync();
        } catch (Throwable e) {
            // A data source or prepare failure is reported the same way as a player error, through
            // errorLoad.
            onError(player, 0, 0);
        }
        update();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        update();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Example: with 3 queued and activeIndex 1, completion plays index 2; at index 2 playback
        // stops and activeIndex stays on the last track.
        if (activeIndex + 1 < audios.size()) {
            activeIndex++;
            play(audios.get(activeIndex));
        } else {
            update();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.errorLoad, activeAudio);
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion and
        // the queue does not advance past a failed track.
        return true;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Pauses the playing track, or resumes the paused one.
     */
    public void playPause() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        update();
    }

    /**
     * Puts the audio into the queue at index: size() appends, activeIndex + 1 plays it next.
     */
    public void addAudio(AudioVK audio, int index) {
        audios.add(index, audio);
        // Example: with activeIndex 2, inserting at 1 moves the current track to 3, while
        // inserting at 3 leaves it at 2, so the new audio plays next. An index beyond size()
        // throws IndexOutOfBoundsException.
        if (index <= activeIndex) {
            activeIndex++;
        }
        update();
    }

    public void delete(String itemId) {
        int index = indexOf(itemId);
        if (index < 0) {
            return;
        }
        audios.remove(index);
        // Deleting the current track also steps back: it keeps playing, activeIndex drops from 2
        // to 1, and completion moves to the audio that followed it.
        if (index <= activeIndex) {
            activeIndex--;
        }
        update();
    }

    /**
     * 1 when the audio is not in the queue, 0 when it is.
     */
    public int getStatusAudio(String itemId) {
        return indexOf(itemId) < 0 ? 1 : 0;
    }

    /**
     * With the new player on, the playing track shows a notification that opens the player
     * screen; off, none.
     */
    public void checkOldPlayer() {
        NotificationManager manager = (NotificationManager) Application.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Also cancels when nothing has played yet. The fixed NOTIFICATION_ID makes every call
        // replace or remove the same notification.
        if (!AppSettings.getInstance().isNewPlayer() || activeAudio == null) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        // Notifications need a channel from Android 8.0 on, and creating an existing channel again
        // changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("player", "Плеер", NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(Application.applicationContext, BaseActivity.class).setAction("dev.garsator.blackpla.openplayer");
        // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT alone.
        PendingIntent pendingIntent = PendingIntent.getActivity(Application.applicationContext, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(Application.applicationContext, "player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(activeAudio.title)
                .setContentText(activeAudio.artist)
                .setContentIntent(pendingIntent)
                .build());
    }

    private void update() {
        checkOldPlayer();
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeAudio);
    }
}
