/*
 * Declares only the callback through which a started activity's result Intent is handed back.
 */
package dev.garsator.music;

import android.content.Intent;

public class ActivityHelper {
    /**
     * Receives the result of an activity started through the START_ACTIVITY notification.
     */
    public interface OnResultActivity {
        void onActivityResult(Intent data);
    }
}
