// The host's part, not the app's: the Application that Robolectric creates for each run or test.
// A device starts every process with fresh static state and sets the native library dir that
// Fresco's SoLoader reads; under Robolectric one JVM runs many tests, so this resets the app's
// singletons and static fields as a new process would have them, and puts SoLoader in test mode.
package dev.garsator.music.host;

import com.facebook.soloader.SoLoader;

import java.lang.reflect.Field;

public class HostApplication extends dev.garsator.music.Application {
    @Override
    public void onCreate() {
        try {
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
            dev.garsator.music.Helper.downloades.clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        SoLoader.setInTestMode();
        super.onCreate();
    }

    private static void reset(String className, String field, Object value) throws ReflectiveOperationException {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
