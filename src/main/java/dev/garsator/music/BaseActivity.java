/*
 * Hosts the app's single activity. init() picks the root screen: a stored new-app screen, the main
 * screen when logged in, or the login screen otherwise. The activity also routes launch intents
 * (open player, shared text, local files, profile links) and handles app-wide NotificationCenter
 * events, such as opening fragments, showing ads and showing error dialogs. Fragments call it
 * through FragmentListener to add or remove screens and to open the audio menu, and each add or
 * remove ends by posting musicPlayerUpdate. One interstitial ad is kept loading and reloads after
 * each close. Static flags isOpen and showErrorVK are shared by all instances, and many failures
 * fall back to showing an ad, re-running init() or restarting the activity.
 */
package dev.garsator.music;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AudioVK;
import dev.garsator.music.API.UserVK;
import dev.garsator.music.Fragments.AdsFragment;
import dev.garsator.music.Fragments.AudioPlayerFragment;
import dev.garsator.music.Fragments.ChatsFragment;
import dev.garsator.music.Fragments.FragmentListener;
import dev.garsator.music.Fragments.LoginFragment;
import dev.garsator.music.Fragments.LyricsFragment;
import dev.garsator.music.Fragments.MainFragment;
import dev.garsator.music.Fragments.NewAppFragment;
import dev.garsator.music.Fragments.OwnerFragment;
import dev.garsator.music.MusicPlayer.MusicPlayer;
import dev.garsator.music.chats_sdk.ChatsAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Fragments and other components drive navigation in two ways: directly through the
 * FragmentListener methods (add, remove, showAds, onAudioMenu), or by posting NotificationCenter
 * events that arrive in didReceivedNotification.
 */
public class BaseActivity extends AppCompatActivity implements NotificationCenter.NotificationCenterDelegate, FragmentListener {
    /**
     * Passed to requestPermissions when a requestPermission event arrives.
     * onRequestPermissionsResult returns for this code without doing anything else.
     */
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    public static final boolean LOAD_ADS = true;
    /**
     * Set true at the start of onCreate and false in onDestroy. Because the flag is static, it
     * follows the lifecycle of whichever instance changed it last, not a count of open instances.
     */
    private static boolean isOpen = false;
    /**
     * Shared guard for errorVK() and the errorLoad handler. Each sets it before showing its dialog
     * and skips showing when it is already set. Each clears it from its own dismiss callbacks, and
     * onDestroy clears it too.
     */
    private static boolean showErrorVK = false;
    public static int showAds = 1;
    /**
     * Assigned only after the early setup in onCreate succeeds. If that setup fails, the restart
     * path returns before reaching it.
     */
    private static NotificationManager mNotifyManager;
    /**
     * Result callback for an activity launched through a START_ACTIVITY event. It is held until a
     * request-code 9966 result with data arrives, then set back to null so it fires at most once.
     */
    private ActivityHelper.OnResultActivity activityHelper;
    /**
     * Built with enableAutoManage, so Play services connects and disconnects the client along with
     * this activity's lifecycle.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // A failure anywhere in this early setup restarts the activity as a fresh instance. That
        // covers the window feature, the layout, ad initialisation, status bar lookup and init().
        // The early return also skips the observers, the ad and the intent handling below, so a
        // broken instance never registers for events.
        try {
            isOpen = true;
            // Window features must be requested before any content is set, so this call comes
            // before super.onCreate and setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            MobileAds.initialize(this.getApplicationContext(), getString(R.string.app_id)); // рекламный блок
            // On Lollipop and later, reads the system status bar height through its resource id.
            // If the id is 0 (not found), UI.statusBarHeight keeps whatever value it already had.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    UI.statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
            }
            setContentView(R.layout.start);
            // Has to run after setContentView, because init() places its fragments into R.id.root
            // from that layout.
            init();
        } catch (Throwable e) {
            // Starts a new BaseActivity and finishes this one, so one failed start is retried once
            // more as a fresh instance.
            startActivity(new Intent(this, BaseActivity.class));
            finish();
            return;
        }
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Drops any START_ACTIVITY callback, so a result can only reach a helper registered by
        // this instance.
        activityHelper = null;

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(AppInvite.API)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    }
                })
                .build();

        // Asks for a pending app invitation with autoLaunchDeepLink set to false, so no link is
        // opened for the user. On success the deep link and invitation id are read, but their
        // values are not used.
        AppInvite.AppInviteApi.getInvitation(mGoogleApiClient, this, false)
                .setResultCallback(
                        new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(AppInviteInvitationResult result) {
                                if (result.getStatus().isSuccess()) {
                                    Intent intent = result.getInvitationIntent();
                                    AppInviteReferral.getDeepLink(intent);
                                    AppInviteReferral.getInvitationId(intent);
                                }
                            }
                        });

        // One interstitial per activity instance. The listener loads a fresh ad every time one is
        // closed, and the requestNewInterstitial() call below loads the first one, so showAds()
        // usually finds an ad ready.
        this.mInterstitialAd = new InterstitialAd(this);
        this.mInterstitialAd.setAdUnitId(getString(R.string.inapp));
        this.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();

        // Registers for twelve events, all handled in didReceivedNotification. onDestroy removes
        // the same twelve, so any event added here must also be removed there, or the singleton
        // keeps a reference to a destroyed activity.
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.requestPermission);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.reInitFragments);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.openFragment);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.showAds);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.showMenu);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.hiddenKeyboard);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.errorLoad);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.errorVK);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.downloadNew);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.selectFolder);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.LOGOUT);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.START_ACTIVITY);


        // Routes the launch intent by its action. An intent with a null or empty action skips
        // everything below, including the VIEW handling.
        Intent intent = getIntent();
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            // The open-player action puts the player screen on top of the root chosen by init().
            // Since add() pushes onto the back stack, pressing back returns to that root.
            if (intent.getAction().equals("dev.garsator.blackpla.openplayer")) {
                add(AudioPlayerFragment.newInstance());
            } else if (intent.getAction().equals("dev.garsator.blackpla.notification")) {
                // A launch from a notification is only logged as an analytics event with a single
                // attribute; nothing is opened.
                Answers.getInstance().logCustom(new CustomEvent("NotificationOpen")
                        .putCustomAttribute("done", 1));
            } else if (intent.getAction().equals("dev.garsator.blackpla.download.pause")) {
                // nothing to handle for this action
            } else if (intent.getAction().contains(Intent.ACTION_SEND)) {
                // This branch matches any action that contains ACTION_SEND. Only text/plain with a
                // non-null EXTRA_TEXT is used. Other types fall through with no action, and a
                // missing text just shows an ad.
                String type = intent.getType();
                if (null != type && "text/plain".equals(type)) {
                    String shareBody = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (shareBody != null) {
                        // Removes links through Helper.removeLinks, then deletes two fixed phrases
                        // and turns one connector word into a space. String.valueOf guards against
                        // removeLinks returning null, which would become the text "null".
                        shareBody = String.valueOf(Helper.removeLinks(shareBody)).replaceAll("С помощью Shazam я только что нашел", "").replaceAll(" от ", " ").replaceAll("через Shazam - послушай", "");
                        if (!TextUtils.isEmpty(shareBody)) {
                            // The cleaned text is put into an editable field so the user can
                            // change the query before searching. Cancelling shows an ad.
                            View alertMsg = LayoutInflater.from(this).inflate(R.layout.alert_msg, null, false);
                            final EditText msg = alertMsg.findViewById(R.id.text);
                            msg.setText(shareBody);
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Поиск музыки").setMessage("Отредактируйте поисковый запрос").setView(alertMsg).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    showAds();
                                    dialog.cancel();
                                }
                            }).setPositiveButton("Поиск", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Searches through the first MainFragment among the attached
                                    // support fragments and stops there. If none is attached, the
                                    // query is dropped silently. An empty edited query shows an ad
                                    // instead.
                                    String query = String.valueOf(msg.getText());
                                    if (!TextUtils.isEmpty(query)) {
                                        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                                            if (fragment instanceof MainFragment) {
                                                ((MainFragment) fragment).goSearch(query);
                                                Helper.hideKeyboard(msg);
                                                break;
                                            }
                                        }
                                    } else {
                                        showAds();
                                    }

                                }
                            });
                            builder.create().show();
                        } else {
                            // Text that becomes empty after cleanup never opens the dialog; only
                            // an ad is shown.
                            showAds();
                        }
                    } else
                        showAds();
                }
            }
            // Runs for every non-empty action after the branches above. So a SEND or open-player
            // intent also reaches this check and only logs "no action".
            try {
                if (!intent.getAction().equals(Intent.ACTION_VIEW)) {
                    Log.e("AppIntent", "no action");
                } else {
                    // A VIEW intent without data makes getData() null. The resulting exception
                    // lands in the outer catch below and is only logged.
                    final String url = getIntent().getData().toString();
                    // A local file URL is played as a one-item playlist instead of being resolved
                    // as a profile link.
                    if (url.startsWith("file:")) {
                        Log.e("AppIntent", "open file");
                        AudioVK audio = new AudioVK();
                        audio.id = 0;
                        audio.ownerId = 0;
                        audio.artist = "Music";
                        audio.title = url.replaceAll("file://", "");
                        audio.file = audio.title;
                        audio.url = audio.title;
                        audio.duration = 1000;
                        audio.date = 0L;

                        ArrayList<AudioVK> audios = new ArrayList<>();
                        audios.add(audio);
                        Log.e("AppIntent", String.valueOf(audio));
                        // Sets the player queue to only this item and makes it active before the
                        // player screen opens, so the screen shows it right away.
                        MusicPlayer.getInstance().setPlayer(audios, audio);
                        add(AudioPlayerFragment.newInstance());
                    } else {
                        String[] param = url.split("/");

                        final String link = param[Math.abs(param.length - 1)];
                        // Shown on the UI thread before the background lookup starts. Every
                        // outcome below dismisses it on the UI thread.
                        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Получаю информацию о ссылке");
                        // The network lookup runs off the main thread, and each of its results is
                        // posted back through Helper.runOnUIThread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // resolveScreenName gives a type and object_id. A user keeps a
                                    // positive id and a group gets a negated id: object_id 42 of
                                    // type group becomes -42. Any other type maps to 0.
                                    API.Params params = new API.Params("utils.resolveScreenName");
                                    params.put("screen_name", link);
                                    JSONObject response = API.getInstance().get(params).getJSONObject("response");
                                    final int id;
                                    String type = response.getString("type");
                                    if (type.equals("user")) {
                                        id = response.getInt("object_id");
                                    } else if (type.equals("group")) {
                                        id = -response.getInt("object_id");
                                    } else {
                                        id = 0;
                                    }
                                    // Id 0 means the link is not a user or group. The app shows a
                                    // toast and hands the original URL to other apps with
                                    // ACTION_VIEW.
                                    if (id == 0) {
                                        Helper.runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    progressDialog.dismiss();
                                                    Toast.makeText(BaseActivity.this, "Ссылка не поддерживается", Toast.LENGTH_LONG).show();
                                                    // If no app can handle the URL, the exception is
                                                    // caught and only an ad is shown.
                                                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                                                } catch (Throwable e) {
                                                    showAds();
                                                }
                                            }
                                        });
                                    } else {
                                        Helper.runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    progressDialog.dismiss();
                                                    // Opens the profile screen for the resolved owner; a
                                                    // negative id is passed for a group.
                                                    add(OwnerFragment.newInstance(id));
                                                } catch (Throwable e) {
                                                    showAds();
                                                }
                                            }
                                        });
                                    }
                                } catch (Throwable e) {
                                    // Any failure in the lookup, such as a network error, a
                                    // missing key or a non-JSON reply, takes the same path as an
                                    // unsupported link.
                                    Helper.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                progressDialog.dismiss();
                                                Toast.makeText(BaseActivity.this, "Ссылка не поддерживается", Toast.LENGTH_LONG).show();
                                                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                                            } catch (Throwable e) {
                                                showAds();
                                            }
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }
            } catch (Throwable e) {
                // Catches failures in the VIEW handling that happen on this thread, such as
                // missing data or an empty split result.
                Log.e("AppIntent", "mainError: " + e);
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            isOpen = false;
            // An error dialog goes with this activity, so the next one may show.
            showErrorVK = false;
            // Mirrors the twelve registrations in onCreate one for one; both lists must change
            // together.
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.requestPermission);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.reInitFragments);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.openFragment);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.showAds);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.showMenu);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.hiddenKeyboard);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.errorLoad);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.errorVK);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.downloadNew);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.selectFolder);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.LOGOUT);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.START_ACTIVITY);
            // Called on every destroy, before super.onDestroy, as long as nothing above it throws.
            API.getInstance().saveParams();
            super.onDestroy();
        } catch (Throwable e) {
            // super.onDestroy must still run when cleanup throws, because the framework rejects a
            // lifecycle callback that skips its super call with SuperNotCalledException.
            try {
                super.onDestroy();
            } catch (Throwable e2) {
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent results) {
        super.onActivityResult(requestCode, resultCode, results);
        // Cancelled results and results without data are ignored for every request code.
        if (resultCode != RESULT_CANCELED && results != null) {
            try {
                // 9966 is the code the START_ACTIVITY handler uses. The stored helper receives the
                // data and is then cleared, so a later result with the same code is ignored unless
                // a new helper has been set.
                if (requestCode == 9966 && activityHelper != null) {
                    activityHelper.onActivityResult(results);
                    activityHelper = null;
                } else if (requestCode == 8484) {
                    // Only whether access_token is present decides between logging into chats and
                    // showing the not-logged-in toast.
                    if (results != null && results.hasExtra("access_token")) {
                        ChatsAPI.instance().setLogin(results.getStringExtra("access_token"));
                        Toast.makeText(this, "Загрузка", Toast.LENGTH_SHORT).show();
                        // Fetches the user's own chat profile off the main thread. Once that
                        // finishes, the chats screen opens whatever boolean it returned, and a
                        // failure to add it is ignored.
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... voids) {
                                return ChatsAPI.instance().setMeInfo();
                            }

                            @Override
                            public void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                try {
                                    add(ChatsFragment.newInstance());
                                } catch (Throwable e) {
                                }
                            }
                        }.execute();
                    } else {
                        Toast.makeText(this, "Вы не вошли в чаты", Toast.LENGTH_SHORT).show();
                    }
                } else if (requestCode == 554 && results != null) {
                    // Code 554 comes from the selectFolder handler's document-tree picker. The
                    // tree URI is stored as a string before permissions are taken, so the folder
                    // is saved even if those calls fail.
                    Uri uri = results.getData();
                    String folder = String.valueOf(uri);
                    AppSettings.getInstance().setFolder(folder);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // On KitKat and later, tries to keep write access to the tree across
                            // restarts. Failures here are ignored on purpose, leaving only the
                            // access granted for this session.
                            grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                    } catch (Throwable e) {
                    }
                    // Tells listeners that the folder changed, then shows an ad and logs the
                    // chosen folder as an analytics event.
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateFolder, 0);
                    showAds();
                    Answers.getInstance().logCustom(new CustomEvent("SelectFolder")
                            .putCustomAttribute("folder", String.valueOf(folder)));
                } else if (requestCode == 384 && results != null) {
                    // Stores the returned data URI as the theme background; nothing else happens
                    // for this code.
                    AppTheme.getInstance().setBgUri(results.getData());
                } else if (requestCode == 777) {
                    // Reads the folder path from the chosenDir extra. If the extras are missing,
                    // the exception is caught by the outer handler and the result is ignored.
                    String folder = (String) results.getExtras().get("chosenDir");
                    AppSettings.getInstance().setFolder(folder);
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateFolder, 0);
                    showAds();
                    Answers.getInstance().logCustom(new CustomEvent("SelectFolder")
                            .putCustomAttribute("folder", String.valueOf(folder)));
                } else if (requestCode == 666) {
                    // A 666 result only rebuilds the root screen and shows an ad; its data is not
                    // read.
                    init();
                    showAds();
                } else if (results != null && results.hasExtra("access_token")) {
                    String token = results.getStringExtra("access_token");
                    int user_id = results.getIntExtra("user_id", 0);
                    String secret = "";
                    // A login from any of these listed user ids is refused with an error toast,
                    // and nothing is stored.
                    if (user_id == 26604 || user_id == 271269866 || user_id == 144374483 || user_id == 185645054 || user_id == 792120 || user_id == 12613716 || user_id == 3350343 || user_id == 42933362) {
                        Toast.makeText(this, "Ошибка авторизации!", Toast.LENGTH_LONG).show();
                    } else {
                        // The secret extra is optional and defaults to an empty string.
                        if (results.hasExtra("secret")) {
                            secret = results.getStringExtra("secret");
                        }
                        // Stores the credentials first, so init() sees a logged-in API and
                        // switches the root to the main screen.
                        API.getInstance().setLogin(token, user_id, secret);
                        init();
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Chooses and installs the root fragment in R.id.root. A stored new-app value wins and stops
     * everything else. Otherwise, for a logged-in user, it may show one first-run prompt and
     * starts a background config fetch. Then it replaces the root with MainFragment or
     * LoginFragment, depending on login state.
     */
    private void init() {
        try {
            if (!TextUtils.isEmpty(AppSettings.getInstance().isNewApp())) {
                // Replaces the whole root and applies it at once; commitAllowingStateLoss lets
                // this run even after state has been saved.
                getSupportFragmentManager().beginTransaction().replace(R.id.root, NewAppFragment.newInstance(AppSettings.getInstance().isNewApp())).commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            } else {
                if (API.getInstance().isLogin()) {
                    // go_play defaults to true, so the first logged-in init shows the rating
                    // prompt. The flag is cleared before the dialog is shown, so the prompt
                    // appears once even if it is never answered. The club prompt is an else
                    // branch, so it can only come on a later init, and never in the same one.
                    if (AppSettings.getInstance().getBoolean("go_play", true)) {
                        UserVK userVK = null;
                        try {
                            // Looks up the current user only to personalise the message. Any
                            // failure leaves userVK null, and the generic text is used.
                            if (API.getInstance().users.containsKey(API.getInstance().userId)) {
                                userVK = API.getInstance().users.get(API.getInstance().userId);
                            }
                        } catch (Throwable e) {
                        }
                        AppSettings.getInstance().setBoolean("go_play", false);
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setTitle("Хаю хай");
                        if (userVK == null) {
                            alert.setMessage(Html.fromHtml("Перейди в маркет и поставь плиз <b>оценку 5</b> приложению, <b>так ты очень мне поможешь</b> ;-)"));
                        } else {
                            alert.setMessage(Html.fromHtml(userVK.first_name + " перейди в маркет и поставь плиз <b>оценку 5</b> приложению, <b>так ты очень мне поможешь</b> ;-)"));
                        }
                        alert.setCancelable(false);
                        alert.setPositiveButton("Хорошо", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String package_name = getPackageName();
                                try {
                                    // Tries the store app's market: URI first. Any failure falls
                                    // back to the web page for the same package.
                                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + package_name)));
                                } catch (Throwable e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://play.google.com/store/apps/details?id=" + package_name)));
                                }
                                UserVK userVK = null;
                                try {
                                    if (API.getInstance().users.containsKey(API.getInstance().userId)) {
                                        userVK = API.getInstance().users.get(API.getInstance().userId);
                                    }
                                } catch (Throwable e) {
                                }
                                // Five thank-you messages, personalised with the first name when
                                // the user is known.
                                String[] msg = (userVK == null) ? new String[]{
                                        "Люблю тебя <3",
                                        "Спасибо, люблю! <3",
                                        "Спасибо тебе! люблю тебя <3",
                                        "Уии, спасибочки, люблю тебя <3",
                                        "Спасибочки ты класс"}
                                        : new String[]{
                                        "Люблю тебя " + userVK.first_name + " <3",
                                        userVK.first_name + " спасибо, люблю! <3",
                                        "Спасибо тебе " + userVK.first_name + " люблю тебя <3",
                                        "Уии, спасибочки " + userVK.first_name + ", люблю тебя <3",
                                        "Спасибочки " + userVK.first_name + " ты класс"};
                                // Passes bounds 0 and length-1 (0 and 4 for five messages) to
                                // Helper.rand to pick a message. Math.abs keeps the upper bound
                                // non-negative.
                                Toast.makeText(BaseActivity.this, msg[Helper.rand(0, Math.abs(msg.length - 1))], Toast.LENGTH_LONG).show();
                            }
                        }).show();
                    } else if (!AppSettings.getInstance().isGoClub()) {
                        // Shows the club dialog and then marks it as seen, so it appears once, on
                        // the first logged-in init after the rating prompt.
                        showClub();
                        AppSettings.getInstance().setGoClub();
                    }
                    // Fetches remote config on every logged-in init, on a background thread. Any
                    // UI change it causes is posted back to the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The config.url system property can override the URL. The reply
                                // must be JSON with both ads_app and newApp keys; otherwise
                                // getString throws, and the whole step is only logged.
                                JSONObject res = new JSONObject(API.getInstance().okHttpPost(System.getProperty("config.url", "https://config-host.example/object_player_2.txt"), ""));
                                final String adsApp = res.getString("ads_app");
                                final String newApp = res.getString("newApp");
                                // A non-empty newApp is saved, so the next init() shows
                                // NewAppFragment first, and the root is replaced with it right
                                // away.
                                if (!TextUtils.isEmpty(newApp)) {
                                    AppSettings.getInstance().setNewApp(newApp);
                                    Helper.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                getSupportFragmentManager().beginTransaction().replace(R.id.root, NewAppFragment.newInstance(newApp)).commitAllowingStateLoss();
                                                getSupportFragmentManager().executePendingTransactions();
                                            } catch (Throwable e) {
                                            }
                                        }
                                    });
                                }
                                // Each promoted package is opened at most once. A boolean keyed by
                                // its package name in the ads preferences records that, and it is
                                // written before the launch, so a failed launch is not retried.
                                if (!TextUtils.isEmpty(adsApp)) {
                                    SharedPreferences preferences = getSharedPreferences("ads", Context.MODE_PRIVATE);
                                    boolean isShowed = preferences.getBoolean(adsApp, false);
                                    if (!isShowed) {
                                        preferences.edit().putBoolean(adsApp, true).apply();
                                        Helper.runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Uses the market: URI, and falls back to the https
                                                    // store page only when no activity handles that URI.
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + adsApp)));
                                                } catch (ActivityNotFoundException anfe) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + adsApp)));
                                                }
                                                try {
                                                    Toast.makeText(BaseActivity.this, "Наше новое приложение :) Попробуйте,\nВам понравится :-)", Toast.LENGTH_LONG).show();
                                                } catch (Throwable e) {
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch (Throwable e) {
                                Log.e("newApp", String.valueOf(e));
                            }
                        }
                    }).start();
                }
                // This uses commit() rather than commitAllowingStateLoss(), so it throws
                // IllegalStateException if state has already been saved. The catch below then
                // shows an ad and starts a new BaseActivity in place of this one.
                getSupportFragmentManager().beginTransaction().replace(R.id.root, (API.getInstance().isLogin() ? MainFragment.newInstance() : LoginFragment.newInstance())).commit();
                // Applies the root replacement at once, instead of on a later pass of the main
                // loop.
                getSupportFragmentManager().executePendingTransactions();
            }
        } catch (Throwable e) {
            // If building the root fails, the app shows an ad and replaces this instance with a
            // fresh activity, the same recovery path as in onCreate.
            showAds();
            startActivity(new Intent(this, BaseActivity.class));
            finish();
        }
    }

    /**
     * The outcome of the permission request is ignored. Code 1 returns at once and other codes
     * fall through, so neither a grant nor a denial triggers anything here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE: {

                return;
            }
        }
    }

    @Override
    public void didReceivedNotification(final int id, final Object... args) {
        try {
            // Re-running init() after logout shows LoginFragment once API.isLogin() reports false.
            if (id == NotificationCenter.LOGOUT) {
                init();
            } else if (id == NotificationCenter.requestPermission) {
                // Asks for write and read storage together with the MANAGE_DOCUMENTS permission
                // string, all under one request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, "android.permission.MANAGE_DOCUMENTS"},
                        REQUEST_WRITE_EXTERNAL_STORAGE);

            } else if (id == NotificationCenter.reInitFragments) {
                // Rebuilds the root screen from the current login and new-app state, then shows an
                // ad.
                init();
                showAds();
            } else if (id == NotificationCenter.openFragment) {
                // args[0] must be a Fragment. Unlike add(), this uses commit(), so after state is
                // saved it throws, and the outer catch only shows an ad.
                getSupportFragmentManager().beginTransaction().add(R.id.root, (Fragment) args[0]).addToBackStack(null).commit();
            } else if (id == NotificationCenter.showAds) {
                showAds();
            } else if (id == NotificationCenter.showMenu) {
                // args[0] must be the AudioVK whose menu should open.
                onAudioMenu((AudioVK) args[0]);
            } else if (id == NotificationCenter.hiddenKeyboard) {
                hiddenKeyBoard();
            } else if (id == NotificationCenter.errorLoad) {
                // The optional AudioVK argument adds an "artist - title" line to the message. A
                // missing or different argument leaves that line empty.
                if (!showErrorVK) {
                    String title = "";
                    try {
                        if (args[0] != null && args[0] instanceof AudioVK) {
                            AudioVK audioVK = (AudioVK) args[0];
                            title = audioVK.artist + " - " + audioVK.title;
                        }
                    } catch (Throwable e) {
                    }
                    // Set before the dialog is shown, so a second errorLoad or errorVK arriving
                    // meanwhile is skipped.
                    showErrorVK = true;
                    // Any other dismissal leaves the flag set until this activity is destroyed.
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle("ВКонтакте лагает");
                    alert.setMessage(Html.fromHtml("<b>ПОПРОБУЙТЕ ПОЗЖЕ</b><br>" + title + "<br>Мы не можем получить музыку, из за того что ВКонтакте зависает и плохо раобает."));
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showAds();
                            showErrorVK = false;
                        }
                    }).setPositiveButton("Ладно", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showAds();
                            showErrorVK = false;
                        }
                    }).show();
                }
            } else if (id == NotificationCenter.errorVK) {
                // The same removed-track dialog that onAudioMenu shows for a track with no url.
                errorVK();
            } else if (id == NotificationCenter.downloadNew) {
                // no action
            } else if (id == NotificationCenter.selectFolder) {
                // Opens the system folder-tree picker. The chosen URI comes back to
                // onActivityResult under code 554.
                Toast.makeText(this, "Выберите папку", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 554);
            } else if (id == NotificationCenter.START_ACTIVITY) {
                try {
                    // args[0] is the Intent to launch and args[1] its result callback. The
                    // callback is stored before the launch, so a result can find it. A second
                    // START_ACTIVITY sent before the first result arrives replaces the earlier
                    // callback.
                    activityHelper = (ActivityHelper.OnResultActivity) args[1];
                    startActivityForResult((Intent) args[0], 9966);
                } catch (Throwable e) {
                }
            }
        } catch (Throwable e) {
            // Any failure while handling an event, such as a bad cast of args, only shows an ad.
            showAds();
        }
    }

    @Override
    public void add(final Fragment fragment) {
        // Pushes the fragment over R.id.root onto the back stack and applies it at once.
        // commitAllowingStateLoss lets this work after state is saved, and a failure falls back to
        // an ad and a rebuilt root.
        try {
            getSupportFragmentManager().beginTransaction().add(R.id.root, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        } catch (Throwable e) {
            showAds();
            init();
        }
        // Posted whether the add succeeded or not, carrying MusicPlayer.activeAudio as its
        // argument.
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, MusicPlayer.activeAudio);
    }

    @Override
    public void remove(final Fragment fragment) {
        // The removal is itself recorded on the back stack, so popping it puts the fragment back.
        // A failure falls back to an ad and a rebuilt root, as in add().
        try {
            getSupportFragmentManager().beginTransaction().remove(fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).addToBackStack(null).commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        } catch (Throwable e) {
            showAds();
            init();
        }
        // Posted in both outcomes with the active audio, as in add().
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, MusicPlayer.activeAudio);
    }

    @Override
    public void showAds() {
        // Always posts to the UI thread, because callers include background threads and dialog
        // callbacks. If no ad is loaded yet, the call only starts a load for a later call.
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    requestNewInterstitial();
                }
            }
        });

    }

    private void showClub() {
        try {
            // Both the cancel and negative paths post a showAds notification instead of calling
            // showAds() directly. While the activity is registered, that event comes back to this
            // activity's handler.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Хочешь больше музыки?");
            builder.setMessage("Подпишись в нашу группу, мы там выкладываем новые песни");
            builder.setPositiveButton("Подписаться", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The thanks toast is shown whether the join succeeds or not.
                    joinClub();
                    // Looks up the user only to personalise the thank-you toast; a missing user
                    // gives the generic text.
                    UserVK userVK = null;
                    try {
                        if (API.getInstance().users.containsKey(API.getInstance().userId)) {
                            userVK = API.getInstance().users.get(API.getInstance().userId);
                        }
                    } catch (Throwable e) {
                    }
                    String s = (userVK == null) ? "Спасибо, ты супер" : "Спасибо " + userVK.first_name + ", ты супер";
                    Toast.makeText(BaseActivity.this, s, Toast.LENGTH_LONG).show();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
                }
            }).setNegativeButton(
                    "Отмена",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
                        }
                    }).setCancelable(false);
            // setCancelable(false) is set before show(), so back presses and outside touches do
            // not close the dialog.
            builder.show();
        } catch (Throwable e) {
        }
    }

    /**
     * Joins the app's group. The request runs on a background thread and any failure is ignored.
     */
    public static void joinClub() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                API.Params params = new API.Params("groups.join");
                params.put("group_id", 131963979);
                try {
                    // The response is discarded and any thrown error is swallowed, so the caller
                    // never learns the outcome.
                    API.getInstance().get(params);
                } catch (Throwable e) {
                }
            }
        }).start();
    }

    /**
     * Uses reflection on the framework Activity's private mFragments field and calls its
     * noteStateNotSaved method. Any missing field, missing method or security failure ends in the
     * silent catch and changes nothing.
     */
    private void invokeFragmentManagerNoteStateNotSaved() {
        // Returns early below Honeycomb, before any reflection.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        try {
            Class cls = getClass();
            // Walks up from the runtime class until a superclass has the simple name Activity. If
            // none matches, getSuperclass eventually returns null, and the NullPointerException is
            // caught below.
            do {
                cls = cls.getSuperclass();
            } while (!"Activity".equals(cls.getSimpleName()));
            // getDeclaredField only finds fields declared by that exact class, which is why the
            // loop must stop at Activity itself.
            Field fragmentMgrField = cls.getDeclaredField("mFragments");
            fragmentMgrField.setAccessible(true);

            Object fragmentMgr = fragmentMgrField.get(this);
            cls = fragmentMgr.getClass();

            // Looks the no-argument method up on the object's runtime class and calls it on that
            // same object.
            Method noteStateNotSavedMethod = cls.getDeclaredMethod("noteStateNotSaved");
            noteStateNotSavedMethod.invoke(fragmentMgr);

        } catch (Exception ex) {

        }
    }

    /**
     * Builds a context menu for one track. Tracks stored on the phone get a single playlist entry.
     * Network tracks with an empty url get the removed-track dialog instead. Other network tracks
     * get add or delete, download, share, artist search, a playlist entry and, when available,
     * lyrics. Cancelling the top menu shows an ad.
     */
    @Override
    public void onAudioMenu(final AudioVK audioVK) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(audioVK.getFileName().replace(".mp3", ""));
        alert.setCancelable(true);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                showAds();
            }
        });
        if (audioVK.fromPhone) {
            // A status of 1 offers adding to the playlist; any other value offers removing it by
            // item id.
            final int statusPlayer = MusicPlayer.getInstance().getStatusAudio(audioVK.getItemId());
            ArrayList<String> stringArrayList = new ArrayList<>();
            stringArrayList.add((statusPlayer == 1) ? "Добавить в плей лист" : "Удалить из плейлиста");
            // Sized to the list only to type the array for toArray; the list's contents fill it.
            final String[] items = new String[stringArrayList.size()];
            alert.setItems(stringArrayList.toArray(items), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            if (statusPlayer == 1) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(BaseActivity.this);
                                // "End" inserts at audios.size() and "next" at activeIndex + 1.
                                // With 10 queued tracks and activeIndex 3, the positions are 10
                                // and 4. Failures are swallowed, and an ad is shown either way.
                                alert.setItems(new String[]{"В конец плейлиста", "На следующую позицию"}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            if (which == 0) {
                                                MusicPlayer.getInstance().addAudio(audioVK, MusicPlayer.getInstance().audios.size());
                                                Toast.makeText(BaseActivity.this, "Добавлено в конец плейлиста", Toast.LENGTH_LONG).show();
                                            } else {
                                                MusicPlayer.getInstance().addAudio(audioVK, MusicPlayer.getInstance().activeIndex + 1);
                                                Toast.makeText(BaseActivity.this, "Добавлено! Эта песня будет играть следущей", Toast.LENGTH_LONG).show();
                                            }
                                        } catch (Throwable e) {
                                        }
                                        showAds();
                                    }
                                });
                                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showAds();
                                    }
                                }).show();
                            } else {
                                // Removes the track from the player queue by its item id, with no
                                // confirmation or toast.
                                MusicPlayer.getInstance().delete(audioVK.getItemId());
                            }
                            break;
                    }
                }
            });
            alert.show();
        } else {
            // A network track with no url cannot be played or downloaded, so the removed-track
            // dialog is shown instead of a menu.
            if (TextUtils.isEmpty(audioVK.url)) {
                errorVK();
            } else {
                final int statusPlayer = MusicPlayer.getInstance().getStatusAudio(audioVK.getItemId());
                ArrayList<String> stringArrayList = new ArrayList<>();
                // The list order is fixed: 0 add or delete (chosen by whether the current user
                // owns the track), 1 download, 2 share, 3 artist search, 4 playlist, then 5 lyrics
                // only when lyrics_id is positive. The switch cases depend on this order, so
                // inserting an entry means shifting the cases.
                stringArrayList.add((audioVK.ownerId == API.getInstance().userId) ? "Удалить" : "Добавить");
                stringArrayList.add("Скачать");
                stringArrayList.add("Поделиться");
                stringArrayList.add("Искать \"" + audioVK.artist + "\"");
                stringArrayList.add((statusPlayer == 1) ? "Добавить в плей лист" : "Удалить из плейлиста");
                if (audioVK.lyrics_id > 0) {
                    stringArrayList.add("Текст песни");
                }
                final String[] items = new String[stringArrayList.size()];
                alert.setItems(stringArrayList.toArray(items), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                // The toast repeats the ownership test used for the label, so its
                                // text matches the entry the user tapped.
                                APIGet.getInstance().add_or_delete(audioVK);
                                Toast.makeText(BaseActivity.this, (audioVK.ownerId == API.getInstance().userId) ? "Удалено" : "Добавлено", Toast.LENGTH_LONG).show();
                                showAds();
                                break;
                            case 1:
                                // Started with the application context, and the track is passed as
                                // the string from audioVK.toString().
                                Intent intent = new Intent(Application.applicationContext, DownloadServiceOld.class);
                                intent.putExtra("audio", audioVK.toString());
                                Application.applicationContext.startService(intent);
                                break;
                            case 2:
                                ShareItem.newInstance(BaseActivity.this, audioVK);
                                break;
                            case 3:
                                // Searches for the artist through the first attached MainFragment;
                                // if none is found, nothing happens.
                                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                                    if (fragment instanceof MainFragment) {
                                        ((MainFragment) fragment).goSearch(audioVK.artist);
                                        break;
                                    }
                                }
                                break;
                            case 4:
                                // The same two-position playlist choice as for phone tracks, using
                                // the status read when the menu was built.
                                if (statusPlayer == 1) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(BaseActivity.this);
                                    alert.setItems(new String[]{"В конец плейлиста", "На следующую позицию"}, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                if (which == 0) {
                                                    MusicPlayer.getInstance().addAudio(audioVK, MusicPlayer.getInstance().audios.size());
                                                    Toast.makeText(BaseActivity.this, "Добавлено в конец плейлиста", Toast.LENGTH_LONG).show();
                                                } else {
                                                    MusicPlayer.getInstance().addAudio(audioVK, MusicPlayer.getInstance().activeIndex + 1);
                                                    Toast.makeText(BaseActivity.this, "Добавлено! Эта песня будет играть следущей", Toast.LENGTH_LONG).show();
                                                }
                                            } catch (Throwable e) {
                                            }
                                            showAds();
                                        }
                                    });
                                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            showAds();
                                        }
                                    }).show();
                                } else {
                                    MusicPlayer.getInstance().delete(audioVK.getItemId());
                                }
                                break;
                            case 5:
                                // Only reachable when lyrics_id is positive, because otherwise the
                                // list has five entries and index 5 never occurs.
                                add(LyricsFragment.newInstance(audioVK.lyrics_id));
                                break;
                        }
                    }
                });
                alert.show();
            }
        }
    }

    /**
     * Hides the soft keyboard using the window token of R.id.root. Any exception, such as a
     * missing root view, is ignored.
     */
    private void hiddenKeyBoard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(R.id.root).getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Starts loading a new ad into the shared interstitial. Any failure, including a null
     * mInterstitialAd, is swallowed and leaves no ad loading until the next request.
     */
    private void requestNewInterstitial() {
        try {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mInterstitialAd.loadAd(adRequest);
        } catch (Throwable e) {
        }
    }

    /**
     * Created in onCreate after the early setup succeeds; showAds() checks it for null before use.
     */
    InterstitialAd mInterstitialAd;

    /**
     * Shows the removed-track dialog at most once at a time. The flag is set synchronously before
     * posting, so repeated calls from any thread are dropped until the dialog is dismissed. The
     * positive button clears the flag and shows an ad, while cancelling only clears the flag.
     */
    public void errorVK() {
        if (!showErrorVK) {
            showErrorVK = true;
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    showErrorVK = true;
                    AlertDialog.Builder alert = new AlertDialog.Builder(BaseActivity.this);
                    alert.setTitle("Аудиозапись изъята");
                    alert.setMessage(Html.fromHtml("Аудиозапись была изъята из публичного доступа в связи с обращением правообладателя."));
                    alert.setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showErrorVK = false;
                            showAds();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showErrorVK = false;
                        }
                    }).show();
                }
            });
        }
    }

    /**
     * Checks the back stack of the framework android.app FragmentManager. If it has entries it
     * pops one; otherwise the default back handling runs. An exception rebuilds the root and shows
     * an ad.
     */
    @Override
    public void onBackPressed() {
        try {
            FragmentManager fm = getFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                super.onBackPressed();
            }
        } catch (Throwable e) {
            init();
            showAds();
        }
    }


    /**
     * Opens AdsFragment as an ordinary screen through add(), so it goes on the back stack like any
     * other.
     */
    public void hideAds() {
        add(AdsFragment.newInstance());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // super.onSaveInstanceState must run first so the state is written. The reflective
            // call afterwards then clears the fragment manager's saved-state mark, and a failure
            // only shows an ad.
            super.onSaveInstanceState(outState);
            invokeFragmentManagerNoteStateNotSaved();
        } catch (Throwable e) {
            showAds();
        }
    }
}
