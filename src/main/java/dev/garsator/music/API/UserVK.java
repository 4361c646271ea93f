/*
 * Reads a user's id and first and last name from an API object, with a search over the full name.
 */
package dev.garsator.music.API;

import org.json.JSONObject;

public class UserVK {
    public int id;
    public String first_name, last_name;

    /**
     * Null when the object has no id.
     */
    public static UserVK newInstance(JSONObject json) {
        if (!json.has("id")) {
            return null;
        }
        UserVK user = new UserVK();
        user.id = json.optInt("id");
        user.first_name = json.optString("first_name");
        user.last_name = json.optString("last_name");
        return user;
    }

    public boolean isSearch(String query) {
        // The search runs over the joined name, so "n l" matches first name Ann with last name
        // Lee.
        return (first_name + " " + last_name).toLowerCase().contains(query.toLowerCase());
    }
}
