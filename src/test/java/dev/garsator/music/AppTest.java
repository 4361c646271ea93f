/*
 * Base for the Robolectric tests, which run with the main looper paused. Nothing posted to the
 * main thread runs until idle or waitFor drives it, so tests must call one of them before checking
 * results. Subclasses use start to launch BaseActivity and texts or withText to inspect the view
 * tree.
 */
package dev.garsator.music;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.garsator.music.API.API;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import vkstub.VkServer;

/**
 * What the tests share: the stand-in server, reset for each test, Анна's login, and waiting for
 * the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    static final String TOKEN = "anna-token-7f3a";
    static final int ME = 1001;
    protected VkServer server;

    @Before
    public void resetServer() throws Exception {
        server = VkServer.shared();
        server.reset();
        // The start's background work ends by setting is_ads; a test begins after it.
        waitFor(() -> AppSettings.getInstance().isAds());
    }

    /**
     * A new process with what the last one stored.
     */
    static void restart() {
        // Runs Application.onCreate again on the same application object, so the startup path
        // re-reads stored state.
        RuntimeEnvironment.getApplication().onCreate();
    }

    static void login() {
        API.getInstance().setLogin(TOKEN, ME, "anna-secret");
    }

    static BaseActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Holds the controller of the most recently started activity.
     */
    static ActivityController<BaseActivity> controller;

    static BaseActivity start(Intent intent) {
        // setup drives the activity through create, start and resume; idle then runs what that
        // posted.
        controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 s.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each pass advances the main looper's clock 20 ms and sleeps 20 ms of real time so worker
        // threads progress. A condition true on the third pass returns after about 60 ms.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // An exception thrown by the condition ends the wait and fails the test.
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Collects texts depth-first, parent before children.
        if (view instanceof TextView) {
            texts.add(String.valueOf(((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static View withText(View view, String text) {
        // Exact match only. The first hit in depth-first order wins, and null means no view shows
        // that text.
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
