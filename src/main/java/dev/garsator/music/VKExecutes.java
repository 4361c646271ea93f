/*
 * Supplies VKScript source that callers put in the code parameter of an execute request.
 */
package dev.garsator.music;

/**
 * VKScript code for the execute method.
 */
public class VKExecutes {
    /**
     * Yields {"items": [peer ids], "profiles": [...], "groups": [...], "chats": [{id, title}]},
     * where a chat's peer id is 2000000000 + its id.
     */
    public static String getDialogs() {
        // One call covers up to 200 conversations. Chat entries carry their local_id, not the peer
        // id, which is why the doc comment adds 2000000000.
        return "var r = API.messages.getConversations({\"count\": 200, \"extended\": 1});"
                + "var items = []; var chats = []; var i = 0;"
                + "while (i < r.items.length) {"
                + "var c = r.items[i].conversation; items.push(c.peer.id);"
                + "if (c.peer.type == \"chat\") { chats.push({\"id\": c.peer.local_id, \"title\": c.chat_settings.title}); }"
                + "i = i + 1; }"
                + "return {\"items\": items, \"profiles\": r.profiles, \"groups\": r.groups, \"chats\": chats};";
    }
}
