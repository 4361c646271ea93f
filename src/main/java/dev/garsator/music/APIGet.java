/*
 * Keeps audios, cached lists and logs in one SQLite database, reached through a single lazily made
 * helper. Each method opens its own connection with getDB and closes it when done, so the thread
 * in add_or_delete can work beside the UI. Methods that change logs recount all logs into
 * AppLog.logsCount. Methods that store a downloaded audio also put it into Application's file
 * registry.
 */
package dev.garsator.music;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AudioVK;

import java.io.File;
import java.util.ArrayList;

/**
 * The local store: downloaded and own audios, cached lists and logs.
 */
public class APIGet extends SQLiteOpenHelper {
    /**
     * volatile, so the double-checked getInstance never hands another thread a half-built helper.
     */
    private static volatile APIGet Instance = null;

    public APIGet() {
        // Application.applicationContext must be set before the first getInstance. The database is
        // music.db at version 1.
        super(Application.applicationContext, "music.db", null, 1);
    }

    public static APIGet getInstance() {
        APIGet localInstance = Instance;
        if (localInstance == null) {
            synchronized (APIGet.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new APIGet();
                }
            }
        }
        return localInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // audios has no primary key, so callers keep one row per owner_id and id themselves by
        // deleting before they insert.
        db.execSQL("create table audios (owner_id integer, id integer, duration integer, _date integer, lyrics_id integer, album_id integer, genre_id integer, artist text, title text, url text, file text, size integer)");
        db.execSQL("create table lists (listId text, itemId text, data text)");
        db.execSQL("create table logs (className text, text text)");
    }

    /**
     * Nothing to migrate while the version stays at 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A connection of its own, so one caller closing it leaves the others open. The helper's own
     * connection only creates the tables.
     */
    public synchronized SQLiteDatabase getDB() {
        // getWritableDatabase creates the file and runs onCreate the first time. Closing the
        // helper right after leaves open only the connection returned here.
        String path = getWritableDatabase().getPath();
        close();
        // The caller owns this connection and must close it; every method below does so in
        // finally.
        return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Puts every stored audio whose file still exists into the file registry, and counts the logs.
     */
    public void getFiles() {
        SQLiteDatabase db = getDB();
        // values stores a null file as an empty string, so this query skips audios that were never
        // downloaded.
        try (Cursor c = db.rawQuery("select owner_id, id, duration, _date, lyrics_id, album_id, genre_id, artist, title, url, file, size from audios where file <> ''", null)) {
            while (c.moveToNext()) {
                AudioVK audio = new AudioVK();
                audio.ownerId = c.getInt(0);
                audio.id = c.getInt(1);
                audio.duration = c.getInt(2);
                audio.date = c.getLong(3);
                audio.lyrics_id = c.getInt(4);
                audio.album_id = c.getInt(5);
                audio.genre_id = c.getInt(6);
                audio.artist = c.getString(7);
                audio.title = c.getString(8);
                audio.url = c.getString(9);
                audio.file = c.getString(10);
                audio.size = c.getLong(11);
                // Every row found here has a local file, so it is marked fromPhone.
                audio.fromPhone = true;
                boolean exists = audio.file.startsWith("content://")
                        ? DocumentFile.fromSingleUri(Application.applicationContext, Uri.parse(audio.file)).exists()
                        : new File(audio.file).exists();
                if (exists) {
                    Application.addFile(audio);
                }
            }
            // The count uses the same connection, before it closes.
            countLogs(db);
        } finally {
            db.close();
        }
    }

    /**
     * Stores the file and size of the audio, then puts it into the file registry.
     */
    public void addFile(AudioVK audio) {
        SQLiteDatabase db = getDB();
        try {
            // Deleting and then inserting replaces an earlier row for the same track, so
            // downloading it again doesn't leave two rows.
            db.delete("audios", "owner_id = ? and id = ?", new String[]{String.valueOf(audio.ownerId), String.valueOf(audio.id)});
            db.insert("audios", null, values(audio));
        } finally {
            db.close();
        }
        // The registry is updated only after the row is written and the connection is closed.
        Application.addFile(audio);
    }

    private static ContentValues values(AudioVK audio) {
        ContentValues item = new ContentValues();
        item.put("owner_id", audio.ownerId);
        item.put("id", audio.id);
        item.put("duration", audio.duration);
        item.put("_date", audio.date);
        item.put("lyrics_id", audio.lyrics_id);
        item.put("album_id", audio.album_id);
        item.put("genre_id", audio.genre_id);
        item.put("artist", audio.artist);
        item.put("title", audio.title);
        item.put("url", audio.url);
        item.put("file", audio.file == null ? "" : audio.file);
        item.put("size", audio.size);
        return item;
    }

    public void addLog(String className, String text) {
        SQLiteDatabase db = getDB();
        try {
            ContentValues item = new ContentValues();
            item.put("className", className);
            item.put("text", text);
            db.insert("logs", null, item);
            // logsCount is the total across all classes, not only className.
            countLogs(db);
        } finally {
            db.close();
        }
    }

    public ArrayList<String> getLogs(String className) {
        ArrayList<String> logs = new ArrayList<>();
        SQLiteDatabase db = getDB();
        // rowid order returns the logs oldest first.
        try (Cursor c = db.rawQuery("select text from logs where className = ? order by rowid", new String[]{className})) {
            while (c.moveToNext()) {
                logs.add(c.getString(0));
            }
        } finally {
            db.close();
        }
        return logs;
    }

    /**
     * Deletes the oldest count logs of the class.
     */
    public void deleteLogs(String className, int count) {
        SQLiteDatabase db = getDB();
        try {
            // For example, count 2 removes the class's two oldest rows and count 0 removes none.
            // SQLite treats a negative limit as no limit, so a negative count removes all of the
            // class's logs.
            db.execSQL("delete from logs where rowid in (select rowid from logs where className = ? order by rowid limit ?)", new Object[]{className, count});
            countLogs(db);
        } finally {
            db.close();
        }
    }

    private static void countLogs(SQLiteDatabase db) {
        try (Cursor c = db.rawQuery("select count(*) from logs", null)) {
            c.moveToFirst();
            AppLog.logsCount = c.getInt(0);
        }
    }

    public void replaceList(String listId, String data) {
        SQLiteDatabase db = getDB();
        try {
            db.delete("lists", "listId = ?", new String[]{listId});
            ContentValues item = new ContentValues();
            item.put("listId", listId);
            // itemId repeats listId, so each list is a single row that holds all of its data.
            item.put("itemId", listId);
            item.put("data", data);
            db.insert("lists", null, item);
        } finally {
            db.close();
        }
    }

    /**
     * Deletes the user's own track, or adds another owner's one to the user's audios, off the main
     * thread; the local rows follow, and updateAllList is posted.
     */
    public void add_or_delete(final AudioVK audio) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int userId = API.getInstance().userId;
                boolean own = audio.ownerId == userId;
                API.Params params = new API.Params(own ? "audio.delete" : "audio.add");
                params.put("owner_id", audio.ownerId);
                params.put("audio_id", audio.id);
                try {
                    // If the answer has no "response" number, this throws, the local change is
                    // skipped, and the error is only logged.
                    int response = API.getInstance().get(params).getInt("response");
                    SQLiteDatabase db = getDB();
                    try {
                        if (own) {
                            db.delete("audios", "owner_id = ? and id = ?", new String[]{String.valueOf(audio.ownerId), String.valueOf(audio.id)});
                        } else {
                            ContentValues item = values(audio);
                            // The added copy is stored under the user's id, with the number the
                            // API answered as its id. It keeps the original's other fields.
                            item.put("owner_id", userId);
                            item.put("id", response);
                            db.insert("audios", null, item);
                        }
                    } finally {
                        db.close();
                    }
                } catch (Throwable e) {
                    // Any failure, from the API or the database, is logged and not rethrown.
                    AppLog.addLog(API.LOG, "add_or_delete", String.valueOf(e));
                }
                // updateAllList is posted on the main thread even after a failure, so lists reload
                // either way.
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateAllList, 0);
                    }
                });
            }
        }).start();
    }
}
