/*
 * Turns a user, group or chat into a single owner id and a display name.
 */
package dev.garsator.music.API;

import org.json.JSONObject;

/**
 * A user (id), a group (-id) or a chat (2000000000 + id) under one signed id.
 */
public class OwnerVK {
    public int id;
    public String name;

    public OwnerVK(UserVK user) {
        id = user.id;
        // The name is the first and last name joined by one space.
        name = user.first_name + " " + user.last_name;
    }

    public OwnerVK(GroupVK group) {
        id = -group.id;
        name = group.name;
    }

    public OwnerVK(ChatVK chat) {
        // For example, chat 7 becomes 2000000007, group 7 becomes -7, and user 7 stays 7.
        id = 2000000000 + chat.id;
        name = chat.title;
    }

    /**
     * An item of groups.get with extended=1.
     */
    public static OwnerVK parse(JSONObject group) {
        return new OwnerVK(GroupVK.newInstance(group));
    }
}
