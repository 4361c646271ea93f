/*
 * Holds an album's id, owner and title, with a key and a JSON form of them.
 */
package dev.garsator.music.API;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumVK {
    public int id, ownerId;
    public String title;

    /**
     * For example, ownerId -5 and id 12 give "-5_12".
     */
    public String getItemId() {
        return ownerId + "_" + id;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("id", id).put("owner_id", ownerId).put("title", title).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
