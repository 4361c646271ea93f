/*
 * UI tests, run under Robolectric, for the app's screens: login, the startup dialogs, remote
 * config, the main menu, search, settings, shared text, VK links, notification-driven actions,
 * lyrics, ads, error dialogs and chats. The helpers top(), dialog(), loginPage() and row() are
 * shared with PlayerTest. State lives in AppTest's fake server (server.data) and in the app's
 * saved settings. Tests call restart() and then start() to check what a fresh launch remembers,
 * such as dialogs already shown or the chosen menu.
 */
package dev.garsator.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AudioVK;
import dev.garsator.music.Fragments.AdsFragment;
import dev.garsator.music.Fragments.ChatsFragment;
import dev.garsator.music.Fragments.LyricsFragment;
import dev.garsator.music.Fragments.MainFragment;
import dev.garsator.music.Fragments.NewAppFragment;
import dev.garsator.music.Fragments.OwnerFragment;
import dev.garsator.music.chats_sdk.ChatsAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {

    static Fragment top(BaseActivity activity) {
        // Returns the last entry of the support fragment list as the screen on top. An empty list
        // makes get(-1) throw.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    static AlertDialog dialog() {
        // Returns null if no dialog has been shown since ShadowDialog.reset(). Callers then fail
        // on their first method call.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The login page of LoginActivity reaching the redirect page with the given answer.
     */
    static ShadowActivity loginPage(Intent intent, String answer) {
        // Builds LoginActivity from the intent the caller would start and runs it through create,
        // start and resume.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Takes the first child of the content view as the WebView, so the login layout must be
        // that WebView alone.
        WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        // Feeds the redirect URL straight to the WebViewClient, with the answer after "#", for
        // example "access_token=t&user_id=26604".
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://oauth.vk.com/blank.html#" + answer);
        // The shadow exposes the result code and result intent the page set, which callers pass to
        // receiveResult.
        return shadowOf(login);
    }

    @Test
    public void loginPageResultLogsInAndShowsTheMainScreen() throws Exception {
        final BaseActivity activity = start();
        withText(activity.getWindow().getDecorView(), "Войти").performClick();
        // "Войти" starts LoginActivity for a result. Its intent is reused to build the login page.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShadowActivity login = loginPage(intent, "access_token=" + TOKEN + "&expires_in=0&user_id=1001&secret=anna-secret");
        assertEquals(Activity.RESULT_OK, login.getResultCode());
        shadowOf(activity).receiveResult(intent, login.getResultCode(), login.getResultIntent());
        waitFor(() -> texts(activity).contains("Лёгкий шаг - Летний вечер"));
        // The user id from the answer becomes API's userId.
        assertEquals(ME, API.getInstance().userId);
    }

    @Test
    public void refusedUserAndBackFromTheLoginPageStayLoggedOut() {
        BaseActivity activity = start();
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivityForResult(intent, 1);
        // A valid-looking answer for user 26604 is refused, and a toast appears.
        ShadowActivity refused = loginPage(intent, "access_token=t&user_id=26604");
        shadowOf(activity).receiveResult(intent, refused.getResultCode(), refused.getResultIntent());
        assertEquals("Ошибка авторизации!", ShadowToast.getTextOfLatestToast());
        // Pressing back on a fresh login page returns its result without logging in.
        LoginActivity back = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        back.onBackPressed();
        activity.startActivityForResult(intent, 1);
        shadowOf(activity).receiveResult(intent, shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
        assertFalse(API.getInstance().isLogin());
        assertTrue(texts(activity).contains("Войти"));
    }

    @Test
    public void ratingThenClubDialogsShowOnce() throws Exception {
        login();
        BaseActivity activity = start();
        // On the first logged-in launch, the rating dialog appears. Its positive button opens the
        // app's market page.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Хаю хай"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=dev.garsator.music", shadowOf(activity).getNextStartedActivity().getDataString());
        restart();
        start();
        // On the second launch, the club dialog appears. Accepting it adds user 1001 to the
        // group's members after 1002.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Хочешь больше музыки?"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.data.getJSONArray("groups").getJSONObject(0).getJSONArray("members").toString().equals("[1002,1001]"));
        int shown = ShadowDialog.getShownDialogs().size();
        restart();
        start();
        // On the third launch, neither dialog shows again, so the count of shown dialogs stays the
        // same.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void remoteConfigOpensTheNewAppScreenAndTheAdsAppOnce() throws Exception {
        // The remote config names a new app to promote and an ads app to open.
        server.data.put("config", new JSONObject().put("newApp", "dev.garsator.next").put("ads_app", "dev.garsator.other"));
        login();
        final BaseActivity activity = start();
        waitFor(() -> top(activity) instanceof NewAppFragment);
        // On the first launch, the NewAppFragment is pushed and the ads app's market page is
        // opened.
        assertEquals("market://details?id=dev.garsator.other", shadowOf(activity).getNextStartedActivity().getDataString());
        restart();
        BaseActivity next = start();
        assertTrue(top(next) instanceof NewAppFragment);
        withText(next.getWindow().getDecorView(), "Установить").performClick();
        // getNextStartedActivity takes the oldest unconsumed start. If the ads app had been opened
        // again on this launch, its intent would come back here instead.
        assertEquals("market://details?id=dev.garsator.next", shadowOf(next).getNextStartedActivity().getDataString());
    }

    @Test
    public void mainMenuIsRememberedAndShowsDownloadsWithTheirSize() throws Exception {
        // A size of 2097152 bytes is 2 * 1024 * 1024, which the downloads screen shows as "Всего:
        // 2.0 МБ".
        AudioVK audio = AudioVK.newInstance(new JSONObject("{\"id\":2,\"owner_id\":1001,\"artist\":\"Тихий двор\",\"title\":\"Дорога домой\",\"size\":2097152}"));
        Application.addFile(audio);
        login();
        final BaseActivity activity = start();
        waitFor(() -> texts(activity).contains("Лёгкий шаг - Летний вечер"));
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.downloaded, 0);
        assertTrue(texts(activity).contains("Всего: 2.0 МБ"));
        restart();
        // The file is registered again after restart(), so the remembered downloads screen has
        // something to list.
        Application.addFile(audio);
        final BaseActivity next = start();
        waitFor(() -> texts(next).contains("Тихий двор - Дорога домой") && texts(next).contains("Всего: 2.0 МБ"));
        // The next launch opens on downloads, not on the main list.
        assertFalse(texts(next).contains("Лёгкий шаг - Летний вечер"));
    }

    @Test
    public void goSearchFillsTheListAndHidesTheKeyboard() throws Exception {
        login();
        final BaseActivity activity = start();
        final List<Object> hidden = new ArrayList<>();
        // Counts hiddenKeyboard notifications to check that goSearch hides the keyboard exactly
        // once.
        NotificationCenter.getInstance().addObserver((id, args) -> hidden.add(id), NotificationCenter.hiddenKeyboard);
        ((MainFragment) top(activity)).goSearch("огни");
        waitFor(() -> texts(activity).contains("Полярные огни - Ночной город") && texts(activity).contains("Полярные огни - Северный ветер"));
        assertFalse(texts(activity).contains("Лёгкий шаг - Летний вечер"));
        assertEquals(1, hidden.size());
    }

    static View row(BaseActivity activity, final int position) throws Exception {
        final RecyclerView list = activity.findViewById(R.id.list);
        // A holder exists only once the row is laid out, so this scrolls first and then waits for
        // the holder.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void settingsRowsShowAndChangeTheSettings() throws Exception {
        login();
        final BaseActivity activity = start();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.settings, 0);
        assertEquals("[Цвет приложения, #3F51B5]", texts(row(activity, 0)).toString());
        // Tapping the row flips the option to "Да" and sets AppSettings.showCover.
        row(activity, 1).performClick();
        assertEquals("[Показ битрейта и размера, Да]", texts(row(activity, 1)).toString());
        assertTrue(AppSettings.showCover);

        row(activity, 2).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File image = new File(Helper.getFilesDirFixed(), "bg.png");
        // A 4x4 PNG serves as the picked background image.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
        // Pausing before the result and resuming after mirrors a return from the picker, where
        // onActivityResult runs before onResume.
        controller.pause();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        controller.resume();
        idle();
        assertEquals("[Фон приложения, Картинка]", texts(row(activity, 2)).toString());
        assertTrue(top(activity).getView().getBackground() instanceof BitmapDrawable);

        AppLog.addLog(API.LOG, "t", "x");
        // Row 8's label counts the pending logs: one added log gives "1 лог".
        assertEquals("[Отправить логи, Для отправки 1 лог]", texts(row(activity, 8)).toString());
        row(activity, 8).performClick();
        waitFor(() -> "Мы получили Ваши логи.".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(activity, 9).performClick();
        Intent tree = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Row 9 asks for a folder through the document-tree picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        shadowOf(activity).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AVKMusic")));
        idle();
        // The tree URI is stored unchanged as the folder. The label shows the part after
        // "primary", "%3AVKMusic".
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3AVKMusic", AppSettings.getInstance().getFolder());
        assertTrue(texts(row(activity, 9)).get(1).startsWith("Телефон и папка: %3AVKMusic"));
        // A result with request code 777 and a "chosenDir" extra sets the folder to that path
        // directly.
        activity.onActivityResult(777, Activity.RESULT_OK, new Intent().putExtra("chosenDir", "/sdcard/Music"));
        assertEquals("/sdcard/Music", AppSettings.getInstance().getFolder());

        // Row 4 logs out, and the main screen shows "Войти" again.
        row(activity, 4).performClick();
        idle();
        assertFalse(API.getInstance().isLogin());
        assertTrue(texts(activity).contains("Войти"));
    }

    @Test
    public void sharedTextOpensTheSearchDialog() throws Exception {
        login();
        final BaseActivity activity = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "С помощью Shazam я только что нашел Ночной город от Полярные огни. https://shz.am/t1"));
        AlertDialog dialog = dialog();
        // The search text keeps only the track. The leading phrase, the word "от" and the link are
        // removed, leaving " Ночной город Полярные огни." with its leading space.
        assertEquals(" Ночной город Полярные огни.", String.valueOf(((EditText) dialog.findViewById(R.id.text)).getText()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(activity).contains("Полярные огни - Ночной город") && !texts(activity).contains("Лёгкий шаг - Летний вечер"));
    }

    @Test
    public void sharedTextOfOnlyLinksAndPhrasesOpensNoDialog() {
        // Clears earlier dialogs, so a null result proves this start showed none.
        ShadowDialog.reset();
        start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "через Shazam - послушай https://shz.am/t1"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void vkLinksOpenTheOwnersAudiosOrGoBackToTheSystem() throws Exception {
        login();
        // A VK user link opens OwnerFragment with that user's tracks. A group link does the same
        // for the group's tracks.
        final BaseActivity user = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/ivan")));
        waitFor(() -> top(user) instanceof OwnerFragment && texts(top(user).getView()).contains("Синие крыши - Утро"));
        final BaseActivity group = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/rockdaily")));
        waitFor(() -> top(group) instanceof OwnerFragment && texts(top(group).getView()).contains("Гаражный звук - Осенний блюз"));
        final BaseActivity other = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/nobody")));
        waitFor(() -> "Ссылка не поддерживается".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown link shows a toast and is handed back to the system with the same URL.
        assertEquals("https://vk.com/nobody", shadowOf(other).getNextStartedActivity().getDataString());
    }

    @Test
    public void notificationActionIsLoggedToAnswers() {
        start(new Intent("dev.garsator.blackpla.notification"));
        // The event reaches ShadowLog because the Answers class in stubs writes events with
        // android.util.Log under the "Answers" tag.
        assertTrue(ShadowLog.getLogsForTag("Answers").get(0).msg.startsWith("NotificationOpen"));
    }

    @Test
    public void lyricsAndAdsScreens() throws Exception {
        login();
        final BaseActivity activity = start();
        // Lyrics 301 are fetched and shown. Going back returns to MainFragment.
        activity.add(LyricsFragment.newInstance(301));
        waitFor(() -> texts(top(activity).getView()).contains("Ветер с севера поёт\nНад замёрзшею рекой"));
        activity.onBackPressed();
        assertTrue(top(activity) instanceof MainFragment);
        activity.hideAds();
        assertTrue(top(activity) instanceof AdsFragment);
        // "Подписаться" on the ads screen joins the group and marks the user as a club member.
        withText(top(activity).getView(), "Подписаться").performClick();
        waitFor(() -> server.data.getJSONArray("groups").getJSONObject(0).getJSONArray("members").length() == 2);
        assertTrue(AppSettings.getInstance().isClub());
    }

    @Test
    public void errorDialogsShowOneAtATime() {
        BaseActivity activity = start();
        AudioVK audio = new AudioVK();
        audio.artist = "Тихий двор";
        audio.title = "Дорога домой";
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.errorLoad, audio);
        AlertDialog error = dialog();
        assertTrue(texts(error.getWindow().getDecorView()).toString().contains("Тихий двор - Дорога домой"));
        // An errorVK posted while the load-error dialog is open is not shown: the latest dialog
        // stays the same.
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.errorVK, 0);
        idle();
        assertEquals(error, dialog());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.errorVK, 0);
        idle();
        // Once the first dialog is closed, the next errorVK shows its own dialog.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Аудиозапись изъята"));
    }

    @Test
    public void notificationsOpenScreensAskPermissionAndReturnResultsOnce() {
        BaseActivity activity = start();
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.openFragment, LyricsFragment.newInstance(302));
        idle();
        assertTrue(top(activity) instanceof LyricsFragment);
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.requestPermission, 0);
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        final List<Intent> results = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_PICK);
        // START_ACTIVITY carries the intent and a callback, and the result of that intent goes to
        // the callback.
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.START_ACTIVITY, intent, (ActivityHelper.OnResultActivity) results::add);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent());
        activity.onActivityResult(9966, Activity.RESULT_OK, new Intent());
        // A further result with request code 9966 does not reach the callback again, so it holds
        // one result.
        assertEquals(1, results.size());
    }

    @Test
    public void chatsNeedTheirOwnLoginThenListTheDialogs() throws Exception {
        login();
        final BaseActivity activity = start();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.chats, 0);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // An OK result with no token leaves the chats logged out and shows a toast.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent());
        assertEquals("Вы не вошли в чаты", ShadowToast.getTextOfLatestToast());
        assertFalse(ChatsAPI.instance().isLogin());
        activity.startActivityForResult(intent, 8484);
        // A second login through the page, with its own token for user 1002, logs the chats in.
        ShadowActivity login = loginPage(intent, "access_token=ivan-token-2c9d&user_id=1002");
        shadowOf(activity).receiveResult(intent, login.getResultCode(), login.getResultIntent());
        // The chats screen is a ListView holding three dialogs. Tapping entry 2 opens that peer's
        // OwnerFragment.
        waitFor(() -> top(activity) instanceof ChatsFragment && ((ListView) top(activity).getView()).getCount() == 3);
        assertTrue(ChatsAPI.instance().setMeInfo());
        shadowOf((ListView) top(activity).getView()).performItemClick(2);
        waitFor(() -> top(activity) instanceof OwnerFragment && texts(top(activity).getView()).contains("Синие крыши - Утро"));
    }
}
