// The host's part, not the app's: the Application that Robolectric creates for each run or test.
// A device starts every process with fresh static state and sets the native library dir that
// Fresco's SoLoader reads; under Robolectric one JVM runs many tests, so this resets the app's
// singletons and static fields as a new process would have them, and puts SoLoader in test mode.
// Before the app starts, it starts the stand-in VK server, whose settings point the app at it.
// It also stands in for the device's media decoder: a source plays (for three minutes) when its
// file exists or its http address answers 200, and fails to load otherwise.
package dev.garsator.music.host;

import android.media.MediaPlayer;
import android.net.Uri;

import com.facebook.soloader.SoLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import vkstub.VkServer;

/**
 * Every step below runs before the app's own onCreate, in a JVM where earlier tests may already
 * have set the app's statics.
 */
public class HostApplication extends dev.garsator.music.Application {
    @Override
    public void onCreate() {
        try {
            // The server is started before the resets and super.onCreate, so it is listening
            // before any app code can reach it.
            VkServer.shared();
            // Singleton holders go back to null, so the next getInstance builds a new object.
            // Flags and counters go back to the values given here.
            reset("dev.garsator.music.API.API", "Instance", null);
            reset("dev.garsator.music.AppSettings", "Instance", null);
            reset("dev.garsator.music.AppSettings", "isDefaultDownloader", true);
            reset("dev.garsator.music.AppSettings", "showCover", false);
            reset("dev.garsator.music.APIGet", "Instance", null);
            reset("dev.garsator.music.AppTheme", "Instance", null);
            reset("dev.garsator.music.AppTheme", "isImageBg", false);
            reset("dev.garsator.music.NotificationCenter", "Instance", null);
            reset("dev.garsator.music.MusicPlayer.MusicPlayer", "Instance", null);
            reset("dev.garsator.music.MusicPlayer.MusicPlayer", "activeAudio", null);
            reset("dev.garsator.music.chats_sdk.ChatsAPI", "Instance", null);
            reset("dev.garsator.music.AppLog", "logsCount", 0);
            reset("dev.garsator.music.CaptchaActivity", "isReady", false);
            reset("dev.garsator.music.CaptchaActivity", "lastKey", "");
            reset("dev.garsator.music.BaseActivity", "showErrorVK", false);
            // This map is cleared in place, not reassigned.
            dev.garsator.music.Helper.downloades.clear();
        } catch (Exception e) {
            // A missing class or field, such as a renamed one, stops the start instead of letting
            // a test run on old state.
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every source lasts 180000 ms, three minutes. The 0 is the preparation delay, so
                // prepare completes at once.
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(180000, 0);
                if (!playable(source)) {
                    // An unplayable source still prepares, then gets MEDIA_ERROR_UNKNOWN with
                    // extra 0 at offset 1 ms.
                    info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
                return info;
            }
        });
        // Set before super.onCreate, so the app's start already finds SoLoader in test mode.
        SoLoader.setInTestMode();
        super.onCreate();
    }

    private static boolean playable(DataSource source) {
        try {
            // The source's key is held in DataSource's private field dataSource.
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String name = String.valueOf(f.get(source));
            // This covers https too. Only status 200 counts, so a 404, a 206 or a failed
            // connection all mean unplayable.
            if (name.startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
                try {
                    return connection.getResponseCode() == 200;
                } finally {
                    connection.disconnect();
                }
            }
            return new File(name.startsWith("file:") ? Uri.parse(name).getPath() : name).exists();
        } catch (Exception e) {
            return false;
        }
    }

    private static void reset(String className, String field, Object value) throws ReflectiveOperationException {
        // The null receiver in set means only static fields can be reset this way.
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
