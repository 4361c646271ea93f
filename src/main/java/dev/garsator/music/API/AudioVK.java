/*
 * Holds a track as the API sends it or as it is stored locally, with the local file and size once
 * it is downloaded. newInstance and toString use the same keys, so JSON written by toString reads
 * back into an equal track. getItemId gives the owner_id_id key, which the file registry is looked
 * up by, and getFileName gives the name a download is saved under.
 */
package dev.garsator.music.API;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class AudioVK {
    public int id, ownerId, duration, lyrics_id, album_id, genre_id;
    public String artist, title, url, file;
    public long date, size;
    public boolean fromPhone;

    public String getItemId() {
        return ownerId + "_" + id;
    }

    public String getFileName() {
        // For example, artist A and title B give "A - B.mp3".
        return artist + " - " + title + ".mp3";
    }

    /**
     * The local file: a content:// document as is, a path as a file: URI.
     */
    public Uri getUri() {
        return file.startsWith("content://") ? Uri.parse(file) : Uri.fromFile(new File(file));
    }

    /**
     * Reads an audio of the API, or what toString wrote; null when it isn't one.
     */
    public static AudioVK newInstance(JSONObject json) {
        try {
            AudioVK audio = new AudioVK();
            // Only id and owner_id are required: a missing one throws JSONException, so null is
            // returned. The other keys fall back to 0, an empty string or false.
            audio.id = json.getInt("id");
            audio.ownerId = json.getInt("owner_id");
            audio.artist = json.optString("artist");
            audio.title = json.optString("title");
            audio.url = json.optString("url");
            audio.duration = json.optInt("duration");
            audio.lyrics_id = json.optInt("lyrics_id");
            audio.album_id = json.optInt("album_id");
            audio.genre_id = json.optInt("genre_id");
            audio.date = json.optLong("date");
            // file falls back to null, so an audio that has no file key keeps file null.
            audio.file = json.optString("file", null);
            audio.size = json.optLong("size");
            audio.fromPhone = json.optBoolean("fromPhone");
            return audio;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        try {
            // org.json drops a key that is put with a null value, so a null file is left out, and
            // newInstance reads it back as null.
            return new JSONObject().put("id", id).put("owner_id", ownerId).put("artist", artist)
                    .put("title", title).put("url", url).put("duration", duration)
                    .put("lyrics_id", lyrics_id).put("album_id", album_id).put("genre_id", genre_id)
                    .put("date", date).put("file", file).put("size", size)
                    .put("fromPhone", fromPhone).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
