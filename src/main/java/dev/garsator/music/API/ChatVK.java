/*
 * Reads a chat's id and title from an API object and searches the title without regard to case.
 */
package dev.garsator.music.API;

import org.json.JSONObject;

public class ChatVK {
    public int id;
    public String title;

    /**
     * Null when the object has no id.
     */
    public static ChatVK newInstance(JSONObject json) {
        if (!json.has("id")) {
            return null;
        }
        ChatVK chat = new ChatVK();
        chat.id = json.optInt("id");
        chat.title = json.optString("title");
        return chat;
    }

    public boolean isSearch(String query) {
        // A substring anywhere counts, and an empty query matches every chat.
        return title.toLowerCase().contains(query.toLowerCase());
    }
}
