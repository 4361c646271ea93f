/*
 * Drives the app's API layer end to end, against the shared VkServer from AppTest or a throwaway
 * loopback HTTP server from serve. Each test checks the server's recorded data and the local
 * SQLite state reached through APIGet. Tests that repoint the api.url system property restore it
 * in a finally block, because every later test talks to whatever that property names. Calls that
 * block on the network or on a captcha run on plain threads, and waitFor pumps the main looper
 * until their results appear.
 */
package dev.garsator.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AlbumVK;
import dev.garsator.music.API.AudioVK;
import dev.garsator.music.API.OwnerVK;
import dev.garsator.music.API.VKError;
import dev.garsator.music.Fragments.AlbumsAudioFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ApiTest extends AppTest {

    static int count(String sql) {
        // Opens and closes the database per call. The query must yield at least one row, such as a
        // count(*), because the first column of the first row is read unconditionally.
        try (SQLiteDatabase db = APIGet.getInstance().getDB(); Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void startLoadsDownloadedFilesAndCallsShowAdsOnceForALoggedInUser() throws Exception {
        // Seeds a 3-byte downloaded file in APIGet, then restarts with ads cleared. Startup must
        // register the file under the ownerId_id key 1001_2 as a phone file, add its size to
        // fileSizes, and report one ads display for user 1001.
        AudioVK audio = AudioVK.newInstance(new JSONObject("{\"id\":2,\"owner_id\":1001,\"artist\":\"A\",\"title\":\"B\"}"));
        audio.file = new File(Helper.getFilesDirFixed(), "a.mp3").getPath();
        audio.size = 3;
        new FileOutputStream(audio.file).write(new byte[3]);
        APIGet.getInstance().addFile(audio);
        login();
        AppSettings.getInstance().showAds(false);
        restart();
        waitFor(() -> AppSettings.getInstance().isAds() && Application.getFile("1001_2") != null);
        assertTrue(Application.getFile("1001_2").fromPhone);
        assertEquals(3, Application.fileSizes);
        assertEquals("[1001]", server.data.getJSONArray("ads_shown").toString());
    }

    @Test
    public void fileRegistryCountsEachFileOnceAndPostsChanges() throws Exception {
        final List<Object> posted = new ArrayList<>();
        NotificationCenter.getInstance().addObserver((id, args) -> posted.add(args[0]), NotificationCenter.musicPlayerUpdate);
        // Adding the same audio twice must count its 100 bytes once. Deleting an unknown key must
        // change nothing. The musicPlayerUpdate observer receives the audio itself as args[0].
        AudioVK audio = AudioVK.newInstance(new JSONObject("{\"id\":1,\"owner_id\":1001,\"size\":100}"));
        Application.addFile(audio);
        Application.addFile(audio);
        idle();
        assertEquals(100, Application.fileSizes);
        assertEquals(1, Application.getAudios().size());
        Application.deleteCache("1001_1");
        Application.deleteCache("unknown");
        waitFor(() -> posted.contains(audio));
        assertEquals(0, Application.fileSizes);
        assertNull(Application.getFile("1001_1"));
    }

    /**
     * A server of the test's own that answers each request with the next of the given bodies.
     */
    static List<String> serve(String... bodies) throws Exception {
        final List<String> requests = new ArrayList<>();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            // Replies by request count, capped at the last body: serve("", X) answers "" first and
            // X to every later request.
            byte[] body = bodies[Math.min(requests.size(), bodies.length - 1)].getBytes("UTF-8");
            // Each record is whether an Origin header was sent, then a space, then the whole
            // request body.
            requests.add(exchange.getRequestHeaders().containsKey("Origin") + " " + new java.util.Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            // A length of -1 tells HttpServer there is no response body, which an empty reply
            // needs.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // Port 0 lets the system pick a free port. API requests go to whatever this property
        // names, hence the restoring finally blocks.
        System.setProperty("api.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/method/");
        return requests;
    }

    @Test
    public void getSignsFallsBackToHttpUrlConnectionAndWrapsArrays() throws Exception {
        login();
        // The empty first reply pushes the client to a second attempt without an Origin header.
        // That body must end with an md5 sig over the method path, the query and the login's
        // secret, and the user array comes back wrapped under response.items.
        List<String> requests = serve("", "{\"response\":[{\"id\":1002,\"first_name\":\"Иван\",\"last_name\":\"Петров\"}]}");
        try {
            API.Params params = new API.Params("users.get");
            params.put("count", 500);
            JSONObject reply = API.getInstance().get(params);
            assertEquals(1002, reply.getJSONObject("response").getJSONArray("items").getJSONObject(0).getInt("id"));
            assertEquals(2, requests.size());
            assertTrue(requests.get(0).startsWith("true "));
            assertTrue(requests.get(1).startsWith("false "));
            String sig = API.md5("/method/users.get?count=500&access_token=" + TOKEN + "&v=5.52&https=1anna-secret");
            assertTrue(requests.get(1).endsWith("&sig=" + sig));
        } finally {
            useStandInServer();
        }
    }

    @Test
    public void getRetriesFiveTimesThenThrows() throws Exception {
        login();
        // Every reply is unparsable. 10 requests means five attempts of the two requests each seen
        // above, and the final error has code 0.
        List<String> requests = serve("not json");
        try {
            API.getInstance().get(new API.Params("users.get"));
            throw new AssertionError("no error");
        } catch (VKError e) {
            assertEquals(0, e.errorCode);
            assertEquals(10, requests.size());
        } finally {
            useStandInServer();
        }
    }

    private void useStandInServer() {
        System.setProperty("api.url", server.base + "/method/");
    }

    @Test
    public void parseMovesProfilesAndGroupsIntoTheCaches() throws Exception {
        login();
        API.Params params = new API.Params("execute");
        // The response must lose its profiles and groups to the users and groups caches, while
        // chats are cached by id and the chats key stays in place.
        params.put("code", VKExecutes.getDialogs());
        JSONObject response = API.getInstance().get(params).getJSONObject("response");
        assertFalse(response.has("profiles"));
        assertFalse(response.has("groups"));
        assertTrue(response.has("chats"));
        assertEquals("Иван", API.getInstance().users.get(1002).first_name);
        assertEquals("Джаз по вечерам", API.getInstance().groups.get(2002).name);
        assertEquals("Друзья", API.getInstance().chats.get(5).title);
    }

    @Test
    public void error5LogsOutAndShowsTheLoginScreen() throws Exception {
        // A token the server rejects must log out and show the Войти screen. It must stay logged
        // out after restart, which shows the logout was stored.
        API.getInstance().setLogin("wrong-token", ME, "");
        final BaseActivity activity = start();
        waitFor(() -> texts(activity).contains("Войти"));
        assertFalse(API.getInstance().isLogin());
        restart();
        assertFalse(API.getInstance().isLogin());
    }

    private static void getInBackground(final API.Params params, final AtomicReference<Object> result) {
        // get blocks while a captcha is pending, so it runs on its own thread and parks its reply
        // or error in result for waitFor to poll.
        new Thread(() -> {
            try {
                result.set(API.getInstance().get(params));
            } catch (Throwable e) {
                result.set(e);
            }
        }).start();
    }

    private static CaptchaActivity captcha() throws Exception {
        final AtomicReference<Intent> started = new AtomicReference<>();
        waitFor(() -> {
            // Each poll takes the next started intent off the queue.
            started.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return started.get() != null;
        });
        assertEquals(CaptchaActivity.class.getName(), started.get().getComponent().getClassName());
        // Builds the captcha screen from the very intent the app sent, so it sees the same extras.
        return Robolectric.buildActivity(CaptchaActivity.class, started.get()).setup().get();
    }

    @Test
    public void error14AsksForTheCaptchaAndSendsTheKeyAgain() throws Exception {
        login();
        // Makes the server demand a captcha for wall.post. After the key is typed and Отправить
        // pressed, the same call must succeed with post_id 1 and the message stored.
        server.data.getJSONObject("captcha").getJSONArray("methods").put("wall.post");
        API.Params params = new API.Params("wall.post");
        params.put("message", "hi");
        AtomicReference<Object> result = new AtomicReference<>();
        getInBackground(params, result);
        CaptchaActivity activity = captcha();
        activity.key.setText("k7m2");
        withText(activity.getWindow().getDecorView(), "Отправить").performClick();
        waitFor(() -> result.get() != null);
        assertEquals(1, ((JSONObject) result.get()).getJSONObject("response").getInt("post_id"));
        assertEquals("hi", server.data.getJSONArray("wall").getJSONObject(0).getString("text"));
    }

    @Test
    public void error14WithAnEmptiedKeyGivesTheEmptyAnswer() throws Exception {
        login();
        server.data.getJSONObject("captcha").getJSONArray("methods").put("wall.post");
        AtomicReference<Object> result = new AtomicReference<>();
        getInBackground(new API.Params("wall.post"), result);
        // Backing out of the captcha must make get return an empty JSON object, with nothing
        // posted.
        captcha().onBackPressed();
        waitFor(() -> result.get() != null);
        assertEquals("{}", result.get().toString());
        assertEquals(0, server.data.getJSONArray("wall").length());
    }

    @Test
    public void error6PausesThenThrows() throws Exception {
        login();
        // Marks audio.get as flooded; get must wait at least 3000 ms before throwing error 6.
        server.data.getJSONArray("flood").put("audio.get");
        long begin = System.currentTimeMillis();
        try {
            API.getInstance().get(new API.Params("audio.get"));
            throw new AssertionError("no error");
        } catch (VKError e) {
            assertEquals(6, e.errorCode);
            assertTrue(System.currentTimeMillis() - begin >= 3000);
        }
    }

    @Test
    public void getMyAudiosGivesTheListOrAToastWhenEmpty() throws Exception {
        login();
        final AtomicReference<Object> result = new AtomicReference<>();
        API.getInstance().getMyAudios(result::set);
        waitFor(() -> result.get() != null);
        assertEquals(4, ((List<?>) result.get()).size());
        // result still holds the earlier list, so the empty case is checked only through the
        // toast.
        server.data.put("audios", new org.json.JSONArray());
        API.getInstance().getMyAudios(result::set);
        waitFor(() -> "Невозможно получить аудиозаписи".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void createAlbumAndMoveAudiosIntoIt() throws Exception {
        login();
        final BaseActivity activity = start();
        final AtomicReference<Object> result = new AtomicReference<>();
        API.getInstance().createAlbum("Дорога", result::set);
        waitFor(() -> result.get() != null);
        AlbumVK album = (AlbumVK) result.get();
        // The new album is also stored locally, in lists under the itemId ownerId_albumId,
        // 1001_12.
        assertEquals(12, album.id);
        assertEquals(1, count("select count(*) from lists where itemId = '1001_12'"));
        // Moving audios 1 and 2 must switch the screen to AlbumsAudioFragment and update album_id
        // on the server and in the local audios table. The album screen must then list only the
        // moved tracks.
        API.getInstance().moveToAlbum(activity, "1,2", album);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.root) instanceof AlbumsAudioFragment);
        assertEquals(12, server.data.getJSONArray("audios").getJSONObject(1).getInt("album_id"));
        assertEquals(2, count("select count(*) from audios where album_id = 12"));
        final android.view.View screen = activity.getSupportFragmentManager().findFragmentById(R.id.root).getView();
        waitFor(() -> texts(screen).contains("Тихий двор - Дорога домой") && !texts(screen).contains("Лёгкий шаг - Летний вечер"));
    }

    @Test
    public void adminsOwnersAndTheirSearch() throws Exception {
        login();
        final AtomicReference<Object> admins = new AtomicReference<>(), owners = new AtomicReference<>();
        API.getInstance().getAdmins(admins::set);
        API.getInstance().getOwners(0, owners::set);
        waitFor(() -> admins.get() != null && owners.get() != null);
        // Group owners carry negative ids.
        assertEquals(-2001, ((OwnerVK) ((List<?>) admins.get()).get(0)).id);
        List<String> names = new ArrayList<>();
        for (Object o : (List<?>) owners.get()) {
            names.add(((OwnerVK) o).id + " " + ((OwnerVK) o).name);
        }
        // Owners come in the getDialogs script's order, and chat 5 appears as peer 2000000005. The
        // same ids are cached as a JSON array under listId getDialogs.
        assertEquals("[2000000005 Друзья, -2002 Джаз по вечерам, 1002 Иван Петров]", names.toString());
        assertEquals("[2000000005,-2002,1002]", list("getDialogs"));
        // search matches owner names case-insensitively.
        assertEquals(1002, API.getInstance().search("ИВАН").get(0).id);
        assertEquals(-2002, API.getInstance().search("джаз").get(0).id);
    }

    static String list(String listId) {
        // Returns the stored data string of a list, or null when no row has that listId.
        try (SQLiteDatabase db = APIGet.getInstance().getDB();
             Cursor c = db.rawQuery("select data from lists where listId = ?", new String[]{listId})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void sendPostToMyWallAGroupWallAndADialog() throws Exception {
        login();
        // Two wall posts and a dialog message with null text, followed by postVK. The last of the
        // four server messages must be the new one.
        API.getInstance().sendPost(ME, true, "мой", "audio1001_1");
        API.getInstance().sendPost(-2001, true, "группе", "audio1001_2");
        API.getInstance().sendPost(1002, false, null, "audio1001_3");
        API.getInstance().postVK();
        waitFor(() -> server.data.getJSONArray("wall").length() == 3 && server.data.getJSONArray("messages").length() == 4);
        String wall = server.data.getJSONArray("wall").toString();
        // The app appends a line of its own to wall text after a newline; the group's post gets a
        // different appended line.
        assertTrue(wall.contains("\"owner_id\":1001,\"from_id\":1001,\"text\":\"мой\\n Отправлено с помощью http:\\/\\/player.example\\/\",\"attachments\":\"audio1001_1\""));
        assertTrue(wall.contains("\"owner_id\":-2001,\"from_id\":1001,\"text\":\"группе"));
        assertTrue(wall.contains("Скачать можно тут: http:\\/\\/player.example\\/"));
        JSONObject message = server.data.getJSONArray("messages").getJSONObject(3);
        assertEquals(1002, message.getInt("peer_id"));
        assertEquals("audio1001_3", message.getString("attachment"));
    }

    @Test
    public void logsAreStoredSentAndDeleted() throws Exception {
        login();
        // Each stored log raises logsCount. A successful send clears the count, and the server
        // text ends with tag : message, a newline and a carriage return.
        AppLog.addLog(API.LOG, "test", "boom");
        assertEquals(1, AppLog.logsCount);
        AppLog.sendLogs(RuntimeEnvironment.getApplication(), API.LOG, APIGet.getInstance().getLogs(API.LOG));
        waitFor(() -> "Мы получили Ваши логи.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, AppLog.logsCount);
        assertTrue(server.data.getJSONArray("logs").getJSONObject(0).getString("text").endsWith("test : boom\n\r"));
        // sendLog posts one string, which arrives as a second server log.
        AppLog.sendLog("java.lang.IllegalStateException: x");
        waitFor(() -> server.data.getJSONArray("logs").length() == 2);
        assertTrue(server.data.getJSONArray("logs").getJSONObject(1).getString("text").endsWith("IllegalStateException: x"));
    }

    @Test
    public void logsThatCannotBeSentStayAndTheFailureToastShows() throws Exception {
        login();
        AppLog.addLog(API.LOG, "test", "boom");
        // Points the API at a loopback port where the send fails, so the logs must remain and the
        // failure toast must show.
        System.setProperty("api.url", "http://127.0.0.1:1/method/");
        try {
            AppLog.sendLogs(RuntimeEnvironment.getApplication(), API.LOG, APIGet.getInstance().getLogs(API.LOG));
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Логи не отправились."));
            assertTrue(AppLog.logsCount > 0);
        } finally {
            useStandInServer();
        }
    }

    @Test
    public void foldersNeedTheStoragePermission() {
        AppSettings settings = AppSettings.getInstance();
        // Without the storage permission every folder getter is null and getSDPath reports no
        // folder.
        assertNull(settings.getFolder());
        assertNull(settings.getDefaultFolder());
        assertEquals("no folder", settings.getSDPath());
        settings.setFolder("/x");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A folder set before the permission is not kept. With the permission but no mounted
        // storage, the app's files directory is used.
        assertEquals(Helper.getFilesDirFixed().getPath(), settings.getFolder());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Once storage is mounted, the default is a MusicVk directory there, created on demand.
        assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "MusicVk").getPath(), settings.getFolder());
        assertTrue(new File(settings.getFolder()).isDirectory());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get("/no-storage"));
        // The default falls back to the files directory when the external directory is unusable,
        // but a folder set now is returned as given.
        assertEquals(Helper.getFilesDirFixed().getPath(), settings.getDefaultFolder());
        settings.setFolder("/x");
        assertEquals("/x", settings.getFolder());
    }

    @Test
    public void setDownloaderRegistersAndUnregistersTheReceiver() {
        AppSettings settings = AppSettings.getInstance();
        // Each call toggles. The first registers a DOWNLOAD_COMPLETE receiver and clears
        // isDefaultDownloader, and the second undoes both.
        settings.setDownloader();
        assertFalse(AppSettings.isDefaultDownloader);
        assertNotNull(receiver());
        settings.setDownloader();
        assertTrue(AppSettings.isDefaultDownloader);
        assertNull(receiver());
    }

    static Object receiver() {
        // Finds the first registered receiver whose filter has DOWNLOAD_COMPLETE, or null.
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                return w.broadcastReceiver;
            }
        }
        return null;
    }
}
