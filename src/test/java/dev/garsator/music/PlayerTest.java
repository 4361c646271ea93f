/*
 * UI tests, run under Robolectric, that drive the logged-in user's track list and the player.
 * mine() logs in, starts the main activity and waits for the list. menu() long-taps a row and
 * clicks entries in the dialogs that follow. items() reads the entries of the latest dialog. The
 * tests then check the MusicPlayer singleton, posted notifications, the fake server's JSON
 * (server.data) and the local database through ApiTest.count. Every click is followed by idle() so
 * that ScreensTest.dialog(), which returns the latest shown dialog, sees the dialog the click
 * opened.
 */
package dev.garsator.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import dev.garsator.music.API.AudioVK;
import dev.garsator.music.Fragments.AudioPlayerFragment;
import dev.garsator.music.Fragments.LyricsFragment;
import dev.garsator.music.Fragments.MainFragment;
import dev.garsator.music.MusicPlayer.MusicPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PlayerTest extends AppTest {
    /**
     * Artist - title text of rows 0 and 1 of the logged-in user's list. Row 1 is the track with
     * owner 1001 and id 2 that the download and share tests use, which is why the key "1001_2" and
     * the file "Тихий двор - Дорога домой.mp3" appear.
     */
    static final String FIRST = "Полярные огни - Северный ветер", SECOND = "Тихий двор - Дорога домой";

    static BaseActivity mine() throws Exception {
        login();
        final BaseActivity activity = start();
        // Waiting for SECOND, not FIRST, makes sure at least rows 0 and 1 are loaded before a test
        // taps either of them.
        waitFor(() -> texts(activity).contains(SECOND));
        return activity;
    }

    static View row(BaseActivity activity, int position) throws Exception {
        // Scrolls R.id.list to the position and waits until a view holder exists there, so rows
        // below the visible part still work.
        return ScreensTest.row(activity, position);
    }

    /**
     * Long-taps the row and picks the items of the menus that follow, one after another.
     */
    static void menu(BaseActivity activity, int position, int... items) throws Exception {
        // The long tap opens the row's audio menu. Row 3, which has no URL, gets the "Аудиозапись
        // изъята" dialog instead.
        row(activity, position).performLongClick();
        idle();
        // With no items, the first menu is left open for the caller to inspect. For example,
        // menu(activity, 0) is followed by items().size() == 6.
        for (int item : items) {
            AlertDialog dialog = ScreensTest.dialog();
            // The view is null and both the position and the id are the entry index, which is all
            // the dialog's click listener needs.
            dialog.getListView().performItemClick(null, item, item);
            idle();
        }
    }

    /**
     * Builds each entry with String.valueOf in adapter order, so items().toString() can be
     * compared against a text like "[A, B]".
     */
    static List<String> items() {
        AlertDialog dialog = ScreensTest.dialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            items.add(String.valueOf(dialog.getListView().getAdapter().getItem(i)));
        }
        return items;
    }

    @Test
    public void tappingATrackPlaysTheListFromItAndThePlayerPausesAndResumes() throws Exception {
        BaseActivity activity = mine();
        row(activity, 0).performClick();
        idle();
        assertTrue(ScreensTest.top(activity) instanceof AudioPlayerFragment);
        assertTrue(MusicPlayer.getInstance().isPlaying());
        // The player screen shows the artist and the title joined by a newline, plus the toggle
        // labelled "Пауза" while the track is playing.
        assertEquals("[Полярные огни\nСеверный ветер, Пауза]", texts(ScreensTest.top(activity).getView()).toString());
        withText(activity.getWindow().getDecorView(), "Пауза").performClick();
        assertFalse(MusicPlayer.getInstance().isPlaying());
        withText(activity.getWindow().getDecorView(), "Играть").performClick();
        assertTrue(MusicPlayer.getInstance().isPlaying());
        // Moving the main looper three minutes ahead lets the first track end, so the player has
        // gone on to the next entry of the list, SECOND.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals("Дорога домой", MusicPlayer.activeAudio.title);
    }

    @Test
    public void openingAnAudioFilePlaysItOnThePlayerScreen() throws Exception {
        // A one-byte file is enough, because Robolectric's media player shadow decodes nothing.
        // Only the file's path is checked later.
        File file = new File(Helper.getFilesDirFixed(), "song.mp3");
        new FileOutputStream(file).write(new byte[1]);
        BaseActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertTrue(ScreensTest.top(activity) instanceof AudioPlayerFragment);
        assertTrue(MusicPlayer.getInstance().isPlaying());
        assertEquals(file.getPath(), MusicPlayer.activeAudio.file);
    }

    @Test
    public void aTrackThatFailsToLoadShowsTheErrorDialog() throws Exception {
        BaseActivity activity = mine();
        // Row 3 cannot be loaded, so the error dialog names it as "artist - title".
        row(activity, 3).performClick();
        waitFor(() -> texts(ScreensTest.dialog().getWindow().getDecorView()).toString().contains("Старый трамвай - Последний рейс"));
    }

    @Test
    public void theAudioMenuPutsTracksIntoTheQueue() throws Exception {
        final BaseActivity activity = mine();
        row(activity, 0).performClick();
        // Going back to the list keeps the player running with the queue it started from row 0.
        activity.onBackPressed();
        menu(activity, 1, 4);
        // After entry 4 of row 1's menu, the latest dialog lists these five entries. The later
        // calls pick its entry 0 or 1.
        assertEquals("[Удалить, Скачать, Поделиться, Искать \"Тихий двор\", Удалить из плейлиста]", items().toString());
        // Nothing has been queued yet: the player still holds the three tracks it started with.
        assertEquals(3, MusicPlayer.getInstance().audios.size());
        menu(activity, 1, 4, 0);
        // Entry 0 appends the track, so it lands at index 3, after the original three.
        assertEquals(SECOND, MusicPlayer.getInstance().audios.get(3).artist + " - " + MusicPlayer.getInstance().audios.get(3).title);
        menu(activity, 1, 4);
        menu(activity, 1, 4, 1);
        // Entry 1 inserts the track at index 1, right after the track that is playing.
        assertEquals(SECOND, MusicPlayer.getInstance().audios.get(1).artist + " - " + MusicPlayer.getInstance().audios.get(1).title);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // Because SECOND now sits at index 1, it is the track that follows once index 0 ends.
        assertEquals(SECOND, MusicPlayer.activeAudio.artist + " - " + MusicPlayer.activeAudio.title);

        AudioVK onPhone = MusicPlayer.getInstance().audios.get(1);
        onPhone.fromPhone = true;
        // A track that has fromPhone set gets a menu with only the playlist-removal entry.
        activity.onAudioMenu(onPhone);
        assertEquals("[Удалить из плейлиста]", items().toString());
    }

    @Test
    public void theNewPlayerShowsANotificationThatOpensThePlayer() throws Exception {
        BaseActivity activity = mine();
        row(activity, 0).performClick();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's content PendingIntent holds the intent it would start. Launching a
        // new activity with that intent must land on the player screen.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(ScreensTest.top(start(open)) instanceof AudioPlayerFragment);
        AppSettings.getInstance().setNewPlayer();
        // Switching to the new player removes the old player's notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void addDeleteSearchAndLyricsFromTheMenu() throws Exception {
        final BaseActivity activity = mine();
        menu(activity, 0);
        assertEquals(6, items().size());
        // Entry 5 of the first menu opens the lyrics screen.
        ScreensTest.dialog().getListView().performItemClick(null, 5, 5);
        idle();
        assertTrue(ScreensTest.top(activity) instanceof LyricsFragment);
        activity.onBackPressed();
        // Entry 0 deletes row 1's track. It shows a toast, removes the row, and removes the track
        // from the server's "audios".
        menu(activity, 1, 0);
        assertEquals("Удалено", ShadowToast.getTextOfLatestToast());
        waitFor(() -> !texts(activity).contains(SECOND));
        assertFalse(server.data.getJSONArray("audios").toString().contains("Дорога домой"));
        // Entry 3 of the row that is now at position 1 replaces the list with search results that
        // contain "Лёгкий шаг - Летний вечер" but not FIRST.
        menu(activity, 1, 3);
        waitFor(() -> texts(activity).contains("Лёгкий шаг - Летний вечер") && !texts(activity).contains(FIRST));
        ((MainFragment) ScreensTest.top(activity)).goSearch("утро");
        waitFor(() -> texts(activity).contains("Синие крыши - Утро"));
        // On a search result, entry 0 adds the track. The server then stores it under the user's
        // owner_id 1001, and the local audios table gains a row with id 21.
        menu(activity, 0, 0);
        assertEquals("Добавлено", ShadowToast.getTextOfLatestToast());
        waitFor(() -> server.data.getJSONArray("audios").toString().contains("{\"id\":21,\"owner_id\":1001,\"artist\":\"Синие крыши\""));
        waitFor(() -> ApiTest.count("select count(*) from audios where id = 21") == 1);
    }

    @Test
    public void aTrackWithoutUrlShowsTheRemovedDialogInsteadOfTheMenu() throws Exception {
        BaseActivity activity = mine();
        menu(activity, 3);
        assertTrue(texts(ScreensTest.dialog().getWindow().getDecorView()).contains("Аудиозапись изъята"));
    }

    static Intent download(BaseActivity activity, int position) throws Exception {
        // Entry 1 of the row's menu is the download entry. It starts a service, whose intent is
        // taken here.
        menu(activity, position, 1);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records services started this way, so DownloadServiceOld is created and
        // given one start command (flags 0, start id 1) by hand.
        Robolectric.buildService(DownloadServiceOld.class, intent).create().startCommand(0, 1);
        return intent;
    }

    @Test
    public void downloadFetchesTheFileIntoTheFolderAndPlaysItFromThere() throws Exception {
        // The write permission and mounted external storage are both needed. Without the
        // permission, the next test shows that nothing is stored.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final BaseActivity activity = mine();
        download(activity, 1);
        final File file = new File(AppSettings.getInstance().getFolder(), "Тихий двор - Дорога домой.mp3");
        // Downloaded files are keyed "ownerId_id": owner 1001 and id 2 give "1001_2".
        waitFor(() -> Application.getFile("1001_2") != null);
        // Integer arithmetic runs left to right: 236 * 44100 = 10407600, / 1152 truncates to 9034,
        // and * 104 = 939536 bytes.
        assertEquals(236 * 44100 / 1152 * 104, file.length());
        assertEquals(file.length(), Application.getFile("1001_2").size);
        assertEquals(1, ApiTest.count("select count(*) from audios where id = 2 and size > 0"));
        // The row's second text gains a trailing ✔ once the track is stored on the phone.
        assertTrue(texts(row(activity, 1)).get(1).endsWith("✔"));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer shadow, so the data source of the first player can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        row(activity, 1).performClick();
        // Playback uses the local file's Uri once the track has been downloaded.
        assertEquals(DataSource.toDataSource(activity, Uri.fromFile(file)), players.get(0).getDataSource());
    }

    @Test
    public void downloadWithoutThePermissionAsksForIt() throws Exception {
        BaseActivity activity = mine();
        download(activity, 1);
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // Only the permission request happens: no file is recorded under "1001_2".
        assertNull(Application.getFile("1001_2"));
    }

    @Test
    public void theOtherDownloaderHandsTheTrackToDownloadManager() throws Exception {
        // Switches the download path to DownloadManager, whose downloads are tracked in
        // Helper.downloades by their ids.
        AppSettings.getInstance().setDownloader();
        BaseActivity activity = mine();
        final List<Object> updates = new ArrayList<>();
        // Collects the first argument of every musicPlayerUpdate, which is the file key of a
        // finished download.
        NotificationCenter.getInstance().addObserver((id, args) -> updates.add(args[0]), NotificationCenter.musicPlayerUpdate);
        download(activity, 1);
        long id = Helper.downloades.keySet().iterator().next();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        // The shadow request is marked successful, and the file is written by hand with 7 bytes
        // where the download would land, so the recorded size can be checked.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Тихий двор - Дорога домой.mp3");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).write(new byte[7]);
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // An id that is not tracked (id + 1) must be ignored: no update, no file.
        activity.sendBroadcast(new Intent(complete).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        idle();
        assertTrue(updates.isEmpty());
        activity.sendBroadcast(new Intent(complete).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitFor(() -> Application.getFile("1001_2") != null);
        assertEquals(7, Application.getFile("1001_2").size);
        assertEquals("1001_2", updates.get(0));
    }

    static void send(String message) {
        AlertDialog dialog = ScreensTest.dialog();
        ((EditText) dialog.findViewById(R.id.text)).setText(message);
        // Fills R.id.text of the latest dialog and presses the positive button. idle() then lets
        // the send run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void shareToMyWallADialogAndAGroup() throws Exception {
        final BaseActivity activity = mine();
        // Entry 2 of row 1 is "Поделиться". Its dialog offers wall (0), a dialog (1) or a group
        // (2).
        menu(activity, 1, 2, 0);
        send("стена");
        menu(activity, 1, 2, 1);
        waitFor(() -> items().contains("Иван Петров"));
        // After the friends list loads, entry 2 is picked as the recipient, and entry 0 of the
        // groups list is picked below.
        ScreensTest.dialog().getListView().performItemClick(null, 2, 2);
        idle();
        send("другу");
        menu(activity, 1, 2, 2);
        waitFor(() -> items().contains("Рок каждый день"));
        ScreensTest.dialog().getListView().performItemClick(null, 0, 0);
        idle();
        send("группе");
        // The wall had no posts and the messages array held three before, so index 3 is the
        // message sent here.
        waitFor(() -> server.data.getJSONArray("wall").length() == 2 && server.data.getJSONArray("messages").length() == 4);
        JSONObject wall = server.data.getJSONArray("wall").getJSONObject(0), group = server.data.getJSONArray("wall").getJSONObject(1);
        // The attachment is "audio" + owner id + "_" + track id, so owner 1001 and id 2 give
        // audio1001_2. The text's first line is what send() typed.
        assertEquals("1001 audio1001_2 стена", wall.getInt("owner_id") + " " + wall.getString("attachments") + " " + wall.getString("text").split("\n")[0]);
        // The group post goes to owner_id -2001, since VK gives communities negative owner ids.
        assertEquals("-2001 audio1001_2 группе", group.getInt("owner_id") + " " + group.getString("attachments") + " " + group.getString("text").split("\n")[0]);
        JSONObject message = server.data.getJSONArray("messages").getJSONObject(3);
        assertEquals("1002 audio1001_2 другу", message.getInt("peer_id") + " " + message.getString("attachment") + " " + message.getString("text").split("\n")[0]);
    }
}
