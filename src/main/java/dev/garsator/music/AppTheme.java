/*
 * Reads colors and the background choice from SharedPreferences and paints views with them. One
 * lazily made instance holds the preferences. isImageBg mirrors whether the background type is 2;
 * it is set when the instance is built and when setBgUri stores an image.
 */
package dev.garsator.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;

import java.io.InputStream;

/**
 * The look of the app, kept in the "theme" SharedPreferences. Background types: 0 standard,
 * 1 transparent, 2 image.
 */
public class AppTheme {
    /**
     * volatile for the double-checked locking in getInstance.
     */
    private static volatile AppTheme Instance = null;
    /**
     * Static, so it can be read without the instance. It starts false and takes the stored type
     * when the instance is first built.
     */
    public static boolean isImageBg = false;
    private final SharedPreferences sharedPreferences;

    public AppTheme() {
        sharedPreferences = Application.applicationContext.getSharedPreferences("theme", Context.MODE_PRIVATE);
        isImageBg = getBgType() == 2;
    }

    public static AppTheme getInstance() {
        AppTheme localInstance = Instance;
        if (localInstance == null) {
            synchronized (AppTheme.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new AppTheme();
                }
            }
        }
        return localInstance;
    }

    public int colorPrimary() {
        // This color is returned while no color_primary is stored.
        return sharedPreferences.getInt("color_primary", 0xFF3F51B5);
    }

    public int getBgType() {
        return sharedPreferences.getInt("bg_type", 0);
    }

    public int getTextColor() {
        return sharedPreferences.getInt("text_color", Color.WHITE);
    }

    /**
     * Keeps the picked image as the background.
     */
    public void setBgUri(Uri uri) {
        // commit writes synchronously, so the next paintBackground already reads the new uri and
        // type.
        sharedPreferences.edit().putString("bg_uri", String.valueOf(uri)).putInt("bg_type", 2).commit();
        isImageBg = true;
    }

    /**
     * Paints the view's background for the current type: white, none, or the kept image (dark
     * grey while it can't be read).
     */
    public void paintBackground(View view) {
        switch (getBgType()) {
            case 1:
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
            case 2:
                // Dark grey is set first, so it stays when the uri can't be opened or the image
                // doesn't decode.
                view.setBackgroundColor(Color.DKGRAY);
                try (InputStream in = view.getContext().getContentResolver().openInputStream(Uri.parse(sharedPreferences.getString("bg_uri", "")))) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        // A null bitmap, from data that isn't an image, keeps the grey.
                        view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
                    }
                } catch (Throwable ignored) {
                }
                break;
            default:
                view.setBackgroundColor(Color.WHITE);
        }
    }
}
