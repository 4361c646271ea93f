/*
 * Holds static helpers used across the app, along with the shared download map and a single
 * Random. Work from background threads reaches Application's handler through runOnUIThread.
 */
package dev.garsator.music;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import dev.garsator.music.API.AudioVK;

import java.io.File;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class Helper {
    /**
     * DownloadManager download id to the audio it fetches, filled by DownloadServiceOld.
     */
    public static final Map<Long, AudioVK> downloades = new ConcurrentHashMap<>();
    private static final Random random = new Random();

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        // Both branches only queue the runnable, so even with zero delay it runs after the caller
        // returns, never inline.
        if (delay == 0) {
            Application.applicationHandler.post(runnable);
        } else {
            Application.applicationHandler.postDelayed(runnable, delay);
        }
    }

    /**
     * SHA-1 of each signing certificate of the package, in hex; null if it has none.
     */
    public static String[] getCertificateFingerprint(Context context, String pkg) throws Exception {
        Signature[] signatures = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
        if (signatures == null || signatures.length == 0) {
            return null;
        }
        String[] result = new String[signatures.length];
        for (int i = 0; i < signatures.length; i++) {
            StringBuilder hex = new StringBuilder();
            // Each SHA-1 digest is 20 bytes, each printed as two upper-case hex digits, giving 40
            // characters. A package that is not installed makes getPackageInfo throw
            // NameNotFoundException to the caller.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(signatures[i].toByteArray())) {
                hex.append(String.format("%02X", b));
            }
            result[i] = hex.toString();
        }
        return result;
    }

    public static File getFilesDirFixed() {
        return Application.applicationContext.getFilesDir();
    }

    /**
     * A random number from min to max, both included.
     */
    public static int rand(int min, int max) {
        // Example: rand(3, 5) is 3 + nextInt(3), so 3, 4 or 5. A max below min gives a
        // non-positive bound, and nextInt throws IllegalArgumentException.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * The number followed by the Russian plural form that goes with it: forms are for 1, 2 and 5,
     * so 1 лог, 3 лога, 5 логов, 11 логов, 21 лог.
     */
    public static String declOfNum(int n, String[] forms) {
        int[] cases = {2, 0, 1, 1, 1, 2};
        int abs = Math.abs(n);
        // The first test sends endings 5 to 19 straight to form 2, which catches the teens.
        // Otherwise the last digit decides: 1 gives 0, 2 to 4 give 1, and 0 or 5 to 9 give 2.
        // Example: 112 ends in 12, so form 2; 22 ends in 2, so form 1.
        int form = (abs % 100 > 4 && abs % 100 < 20) ? 2 : cases[Math.min(abs % 10, 5)];
        return n + " " + forms[form];
    }

    /**
     * The text with its http and https links taken out, trimmed.
     */
    public static String removeLinks(String text) {
        // The whitespace before each link goes with it. So a word, a space, a link, a space and
        // another word collapse to the two words joined by the remaining space.
        return text.replaceAll("\\s*https?://\\S+", "").trim();
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
