/*
 * Keeps a separate access token in the private "chats" preferences and checks it with a users.get
 * call made through the main API's HTTP helper. The constructor reads
 * Application.applicationContext, so instance() needs that set first.
 */
package dev.garsator.music.chats_sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import dev.garsator.music.Application;
import dev.garsator.music.API.API;

import org.json.JSONObject;

/**
 * The chats login: its own token, kept in the "chats" SharedPreferences.
 */
public class ChatsAPI {
    private static volatile ChatsAPI Instance = null;
    private final SharedPreferences sharedPreferences;

    public ChatsAPI() {
        sharedPreferences = Application.applicationContext.getSharedPreferences("chats", Context.MODE_PRIVATE);
    }

    public static ChatsAPI instance() {
        ChatsAPI localInstance = Instance;
        if (localInstance == null) {
            synchronized (ChatsAPI.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new ChatsAPI();
                }
            }
        }
        return localInstance;
    }

    public void setLogin(String token) {
        // commit writes synchronously, so isLogin sees the token right after.
        sharedPreferences.edit().putString("token", token).commit();
    }

    public boolean isLogin() {
        // A missing token and an empty token both count as logged out.
        return !TextUtils.isEmpty(sharedPreferences.getString("token", null));
    }

    /**
     * Asks users.get with the chats token; true when it answered with the user.
     */
    public boolean setMeInfo() {
        try {
            String reply = API.getInstance().okHttpPost(API.methodUrl("users.get"),
                    "access_token=" + sharedPreferences.getString("token", "") + "&v=5.52");
            return new JSONObject(reply).getJSONArray("response").getJSONObject(0).has("id");
        } catch (Throwable e) {
            return false;
        }
    }
}
