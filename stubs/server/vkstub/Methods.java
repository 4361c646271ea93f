// Part of the stand-in VK API server (see VkServer): the methods the app calls, each computed
// from the server's data for the user whose token came.
package vkstub;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Methods {
    private final VkServer server;
    private final JSONObject data;
    private final int me;
    private final Map<String, String> p;

    Methods(VkServer server, int me, Map<String, String> params) {
        this.server = server;
        this.data = server.data;
        this.me = me;
        this.p = params;
    }

    private int intParam(String name, int otherwise) {
        String value = p.get(name);
        // A non-numeric value throws NumberFormatException here, and the request ends as a bare
        // 404, where real VK answers a bad parameter with error 100.
        return value == null || value.isEmpty() ? otherwise : Integer.parseInt(value);
    }

    private JSONObject fail(int code, String msg, String method) throws JSONException {
        return VkServer.error(code, msg, method, p);
    }

    Object call(String method) throws JSONException {
        switch (method) {
            case "audio.get": return audioGet();
            case "audio.search": return audioSearch();
            case "audio.add": return audioAdd();
            case "audio.delete": return audioDelete();
            case "audio.addAlbum": return addAlbum();
            case "audio.moveToAlbum": return moveToAlbum();
            case "audio.getLyrics": return lyrics();
            case "users.get": return usersGet();
            case "groups.get": return groupsGet();
            case "groups.join": return groupsJoin();
            case "wall.post": return wallPost();
            case "messages.send": return messagesSend();
            case "utils.resolveScreenName": return resolve();
            case "execute": return execute();
            case "execute.sendLog":
                data.getJSONArray("logs").put(new JSONObject().put("user_id", me).put("app_ver", p.get("app_ver")).put("text", p.get("text")));
                return 1;
            case "execute.showAds":
                data.getJSONArray("ads_shown").put(me);
                return new JSONObject().put("user_id", me).put("shown", count(data.getJSONArray("ads_shown"), me));
            default:
                return fail(3, "Unknown method passed", method);
        }
    }

    private static int count(JSONArray array, int value) throws JSONException {
        int n = 0;
        for (int i = 0; i < array.length(); i++) {
            n += array.getInt(i) == value ? 1 : 0;
        }
        return n;
    }

    private JSONObject page(JSONArray all) throws JSONException {
        int offset = intParam("offset", 0), count = intParam("count", 50);
        JSONArray items = new JSONArray();
        for (int i = offset; i < all.length() && i < offset + count; i++) {
            items.put(all.get(i));
        }
        return new JSONObject().put("count", all.length()).put("items", items);
    }

    private Object audioGet() throws JSONException {
        int owner = intParam("owner_id", me), album = intParam("album_id", 0);
        JSONArray all = new JSONArray();
        for (JSONObject audio : server.list("audios")) {
            if (audio.getInt("owner_id") == owner && (album == 0 || audio.optInt("album_id") == album)) {
                all.put(server.audioJson(audio));
            }
        }
        return page(all);
    }

    private Object audioSearch() throws JSONException {
        // Every word of the query, punctuation aside, must stand in "artist title".
        String[] words = String.valueOf(p.get("q")).toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim().split(" ");
        JSONArray all = new JSONArray();
        for (JSONObject audio : server.list("audios")) {
            String text = (audio.getString("artist") + " " + audio.getString("title")).toLowerCase();
            boolean match = !words[0].isEmpty();
            for (String word : words) {
                match &= text.contains(word);
            }
            if (match) {
                all.put(server.audioJson(audio));
            }
        }
        return page(all);
    }

    private JSONObject findAudio(int owner, int id) throws JSONException {
        for (JSONObject audio : server.list("audios")) {
            if (audio.getInt("owner_id") == owner && audio.getInt("id") == id) {
                return audio;
            }
        }
        return null;
    }

    private int nextId(String list, String key) throws JSONException {
        int max = 0;
        for (JSONObject item : server.list(list)) {
            max = Math.max(max, item.getInt(key));
        }
        return max + 1;
    }

    private Object audioAdd() throws JSONException {
        JSONObject audio = findAudio(intParam("owner_id", 0), intParam("audio_id", 0));
        if (audio == null) {
            return fail(15, "Access denied: audio not found", "audio.add");
        }
        int id = nextId("audios", "id");
        JSONObject copy = new JSONObject(audio.toString()).put("id", id).put("owner_id", me).put("album_id", 0);
        data.getJSONArray("audios").put(copy);
        return id;
    }

    private Object audioDelete() throws JSONException {
        int owner = intParam("owner_id", 0);
        JSONObject audio = findAudio(owner, intParam("audio_id", 0));
        if (audio == null || (owner != me && !isAdmin(-owner))) {
            return fail(15, "Access denied", "audio.delete");
        }
        JSONArray audios = data.getJSONArray("audios");
        audios.remove(VkServer.indexOf(audios, audio));
        return 1;
    }

    private boolean isAdmin(int groupId) throws JSONException {
        JSONObject group = group(groupId);
        return group != null && VkServer.contains(group.getJSONArray("admins"), me);
    }

    private JSONObject group(int id) throws JSONException {
        for (JSONObject group : server.list("groups")) {
            if (group.getInt("id") == id) {
                return group;
            }
        }
        return null;
    }

    private Object addAlbum() throws JSONException {
        int id = nextId("albums", "id");
        data.getJSONArray("albums").put(new JSONObject().put("id", id).put("owner_id", me).put("title", p.get("title")));
        return new JSONObject().put("album_id", id);
    }

    private Object moveToAlbum() throws JSONException {
        int album = intParam("album_id", 0);
        boolean mine = false;
        for (JSONObject a : server.list("albums")) {
            mine |= a.getInt("id") == album && a.getInt("owner_id") == me;
        }
        if (!mine) {
            return fail(15, "Access denied: album not found", "audio.moveToAlbum");
        }
        for (String id : p.get("audio_ids").split(",")) {
            JSONObject audio = findAudio(me, Integer.parseInt(id.trim()));
            if (audio != null) {
                audio.put("album_id", album);
            }
        }
        return 1;
    }

    private Object lyrics() throws JSONException {
        for (JSONObject lyrics : server.list("lyrics")) {
            if (lyrics.getInt("lyrics_id") == intParam("lyrics_id", 0)) {
                return lyrics;
            }
        }
        return fail(100, "One of the parameters specified was missing or invalid: lyrics_id", "audio.getLyrics");
    }

    private JSONObject profile(int id) throws JSONException {
        for (JSONObject u : server.list("users")) {
            if (u.getInt("id") == id) {
                return new JSONObject().put("id", id).put("first_name", u.getString("first_name")).put("last_name", u.getString("last_name"));
            }
        }
        return null;
    }

    private static JSONObject groupJson(JSONObject group) throws JSONException {
        return new JSONObject().put("id", group.getInt("id")).put("name", group.getString("name")).put("screen_name", group.getString("screen_name"));
    }

    private Object usersGet() throws JSONException {
        JSONArray users = new JSONArray();
        String ids = p.containsKey("user_ids") ? p.get("user_ids") : String.valueOf(me);
        for (String id : ids.split(",")) {
            JSONObject profile = profile(Integer.parseInt(id.trim()));
            if (profile != null) {
                users.put(profile);
            }
        }
        return users;
    }

    private Object groupsGet() throws JSONException {
        boolean admin = String.valueOf(p.get("filter")).contains("admin");
        boolean extended = "1".equals(p.get("extended"));
        JSONArray all = new JSONArray();
        for (JSONObject group : server.list("groups")) {
            if (VkServer.contains(group.getJSONArray(admin ? "admins" : "members"), me)) {
                all.put(extended ? groupJson(group) : group.getInt("id"));
            }
        }
        return page(all);
    }

    private Object groupsJoin() throws JSONException {
        JSONObject group = group(intParam("group_id", 0));
        if (group == null) {
            return fail(100, "One of the parameters specified was missing or invalid: group_id", "groups.join");
        }
        if (!VkServer.contains(group.getJSONArray("members"), me)) {
            group.getJSONArray("members").put(me);
        }
        return 1;
    }

    private Object wallPost() throws JSONException {
        int owner = intParam("owner_id", me);
        if (owner != me && !(owner < 0 && isAdmin(-owner))) {
            return fail(214, "Access to adding post denied", "wall.post");
        }
        int id = nextId("wall", "id");
        data.getJSONArray("wall").put(new JSONObject().put("id", id).put("owner_id", owner).put("from_id", me)
                .put("text", p.get("message")).put("attachments", p.containsKey("attachments") ? p.get("attachments") : ""));
        return new JSONObject().put("post_id", id);
    }

    private Object messagesSend() throws JSONException {
        int peer = intParam("peer_id", 0);
        if (peer == 0) {
            return fail(100, "One of the parameters specified was missing or invalid: peer_id", "messages.send");
        }
        int id = nextId("messages", "id");
        data.getJSONArray("messages").put(new JSONObject().put("id", id).put("from_id", me).put("peer_id", peer)
                .put("text", p.get("message")).put("attachment", p.containsKey("attachment") ? p.get("attachment") : ""));
        return id;
    }

    private Object resolve() throws JSONException {
        String name = String.valueOf(p.get("screen_name"));
        for (JSONObject u : server.list("users")) {
            if (name.equals(u.getString("screen_name")) || name.equals("id" + u.getInt("id"))) {
                return new JSONObject().put("type", "user").put("object_id", u.getInt("id"));
            }
        }
        for (JSONObject g : server.list("groups")) {
            if (name.equals(g.getString("screen_name")) || name.equals("club" + g.getInt("id")) || name.equals("public" + g.getInt("id"))) {
                return new JSONObject().put("type", "group").put("object_id", g.getInt("id"));
            }
        }
        return new JSONArray();
    }

    /**
     * Runs the one script the app sends: its dialogs as peer ids, with their profiles, groups
     * and chats.
     */
    private Object execute() throws JSONException {
        // Any code without that call fails with error 12, and nothing else in the script is ever
        // run; real execute interprets the VKScript and runs whichever API calls it holds.
        if (!String.valueOf(p.get("code")).contains("API.messages.getConversations")) {
            return fail(12, "Unable to compile code", "execute");
        }
        List<Integer> peers = server.dialogs(me);
        JSONArray profiles = new JSONArray(), groups = new JSONArray(), chats = new JSONArray();
        for (int peer : peers) {
            if (peer > 2000000000) {
                for (JSONObject chat : server.list("chats")) {
                    if (chat.getInt("id") == peer - 2000000000) {
                        chats.put(new JSONObject().put("id", chat.getInt("id")).put("title", chat.getString("title")));
                    }
                }
            } else if (peer > 0) {
                profiles.put(profile(peer));
            } else {
                groups.put(groupJson(group(-peer)));
            }
        }
        return new JSONObject().put("items", new JSONArray(peers)).put("profiles", profiles).put("groups", groups).put("chats", chats);
    }
}
