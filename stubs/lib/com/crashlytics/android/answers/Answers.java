// Stand-in for Answers (not served): events are written to android.util.Log under "Answers";
// nothing is sent.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    /**
     * Always returns this one instance, even when Fabric was never started. The real
     * Answers.getInstance() looks the kit up through Fabric.
     */
    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", String.valueOf(event));
    }

    public void logShare(ShareEvent event) {
        Log.i("Answers", String.valueOf(event));
    }
}
