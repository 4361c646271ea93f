/*
 * Asks the user to type a captcha and hands the answer to another thread through two static
 * volatile fields. The layout is built in code. The image is fetched on its own thread and set on
 * the UI thread. The send button and back both write lastKey before isReady, then close the
 * activity.
 */
package dev.garsator.music;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows the captcha image of extra "img" and a field. API.parse waits for isReady and then reads
 * lastKey: the typed text on send, "" on back.
 */
public class CaptchaActivity extends Activity {
    public static volatile String lastKey = "";
    public static volatile boolean isReady = false;
    ImageView image;
    EditText key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        image = new ImageView(this);
        key = new EditText(this);
        key.setHint("Код с картинки");
        Button send = new Button(this);
        send.setText("Отправить");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // lastKey is written before isReady. By volatile ordering, a thread that sees
                // isReady true also sees this key.
                lastKey = String.valueOf(key.getText());
                isReady = true;
                finish();
            }
        });
        layout.addView(image);
        layout.addView(key);
        layout.addView(send);
        setContentView(layout);
        final String img = getIntent().getStringExtra("img");
        // The image is read off the main thread, where Android throws NetworkOnMainThreadException
        // for network access.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(img).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            image.setImageBitmap(bitmap);
                        }
                    });
                } catch (Throwable e) {
                    // A failed load leaves the image empty, and the user can still type and send.
                    AppLog.e("Captcha", String.valueOf(e));
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Setting isReady here too releases the waiting thread without a typed answer.
        lastKey = "";
        isReady = true;
        super.onBackPressed();
    }
}
