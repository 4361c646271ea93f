/*
 * Reads a group's id and name from an API object and searches the name without regard to case.
 */
package dev.garsator.music.API;

import org.json.JSONObject;

public class GroupVK {
    public int id;
    public String name;

    /**
     * Null when the object has no id.
     */
    public static GroupVK newInstance(JSONObject json) {
        if (!json.has("id")) {
            return null;
        }
        GroupVK group = new GroupVK();
        group.id = json.optInt("id");
        group.name = json.optString("name");
        return group;
    }

    public boolean isSearch(String query) {
        // For example, the query "ROCK" matches the name "Classic rock".
        return name.toLowerCase().contains(query.toLowerCase());
    }
}
