/*
 * Routes diagnostic output to logcat, to a per-class log store reached through APIGet, and to two
 * background uploads through the execute.sendLog API method. apiUrl and apiResponse share a static
 * counter, so a request line and its response line carry the same number. sendLogs and sendLog
 * each start a new thread that builds a text header of package name, version and SDK level, then
 * sends it. Both treat a reply without a response key as failure. On success sendLogs deletes the
 * uploaded entries and shows a toast on the UI thread; on failure sendLog falls back to an Answers
 * custom event.
 */
package dev.garsator.music;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import dev.garsator.music.API.API;

import java.util.ArrayList;

import org.json.JSONObject;

public class AppLog {
    /**
     * Only apiUrl increments this; apiResponse reuses the current value, so a response is tagged
     * with the number of the most recent request (URL logged as 3, its response also as 3).
     */
    private static int id = 0;
    public static int logsCount = 0;

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void apiUrl(String message) {
        id++;
        Log.d("APILog", id + ": " + message);
    }

    public static void apiResponse(String message) {
        Log.d("APILog", id + ": " + message);
    }

    public static void addLog(String className, String methodName, String text) {
        // String.valueOf turns a null class name into the text "null" instead of passing null on
        // to the store.
        APIGet.getInstance().addLog(String.valueOf(className), methodName + " : " + text);
    }

    /**
     * context is used only for the toasts. The count handed to deleteLogs is recomputed from logs
     * inside the UI callback, so it equals the number sent only if the list has not changed in the
     * meantime.
     */
    public static void sendLogs(final Context context, final String className, final ArrayList<String> logs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Header lines and each log entry are all followed by the same \n\r separator, so
                // the server receives one flat text block.
                String message = "PackageName: " + Application.applicationContext.getPackageName();
                message += "\n\rVerison: 6";
                message += "\n\rSDK: " + Build.VERSION.SDK_INT;
                message += "\n\rClassName: " + className;
                message += "\n\r";
                // At most the first 1000 entries go into the message, and only those are deleted.
                for (int i = 0; i < Math.min(logs.size(), 1000); i++) {
                    message += logs.get(i);
                    message += "\n\r";
                }
                API.Params params = new API.Params("execute.sendLog");
                params.put("app_ver", 21);
                params.put("text", message);

                try{
                    JSONObject jsonObject = API.getInstance().get(params);
                    if (jsonObject.has("response")) {
                        // Deletion and the confirmation toast run on the UI thread; an exception
                        // from showing the toast is swallowed there.
                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                APIGet.getInstance().deleteLogs(className, Math.min(logs.size(), 1000));
                                try {
                                    Toast.makeText(context, "Мы получили Ваши логи.", Toast.LENGTH_LONG).show();
                                }catch (Throwable ignored){}
                            }
                        });

                    } else {
                        // A reply without a response key is thrown as a bare Throwable, so it
                        // reaches the same failure toast as a network or parse error.
                        throw new Throwable();
                    }
                }catch (Throwable e){
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(context, "Логи не отправились. Попробуйте позже, или напишите нам в группу!", Toast.LENGTH_LONG).show();
                            }catch (Throwable ignored){}
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Sends a single exception text without a ClassName line, and unlike sendLogs it shows nothing
     * to the user.
     */
    public static void sendLog(final String exception) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                API.Params params = new API.Params("execute.sendLog");
                params.put("app_ver", 21);

                String message = "PackageName: " + Application.applicationContext.getPackageName();
                message += "\n\rVerison: 6";
                message += "\n\rSDK: " + Build.VERSION.SDK_INT;
                message += "\n\r";
                message += exception;
                params.put("text", message);
                try{
                    JSONObject jsonObject = API.getInstance().get(params);
                    if (!jsonObject.has("response")) {
                        throw new Throwable();
                    }
                }catch (Throwable e){
                    // If the upload fails, the same text is recorded as an Answers event named
                    // Error with a msg attribute; errors from Answers are ignored too.
                    try {
                        Answers.getInstance().logCustom(new CustomEvent("Error")
                                .putCustomAttribute("msg", exception));
                    }catch (Throwable ignore){
                    }
                }
            }
        }).start();

    }

}
