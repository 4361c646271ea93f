/*
 * Runs the app's main screen: a toolbar menu picks what one RecyclerView shows, and the search box
 * replaces it with search results. select switches between the settings rows, the downloaded files
 * from Application and the user's audios fetched from the API. goSearch fills the same audio
 * adapter from a background request. The shown field records what is on screen, so notifications
 * know whether to reload the list or only redraw it. The four observers added in onCreateView are
 * removed in onDestroyView.
 */
package dev.garsator.music.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AudioVK;
import dev.garsator.music.APIGet;
import dev.garsator.music.Adapters.AudioAdapter;
import dev.garsator.music.Adapters.SettingsAdapter;
import dev.garsator.music.AppLog;
import dev.garsator.music.AppSettings;
import dev.garsator.music.AppTheme;
import dev.garsator.music.Application;
import dev.garsator.music.Helper;
import dev.garsator.music.LoginActivity;
import dev.garsator.music.NotificationCenter;
import dev.garsator.music.R;
import dev.garsator.music.chats_sdk.ChatsAPI;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The main screen: a menu of my audios, downloaded files, chats and settings over one list, and
 * the search.
 */
public class MainFragment extends Fragment implements NotificationCenter.NotificationCenterDelegate {
    /**
     * One audio adapter serves my audios, downloads and search results; show swaps its list and
     * re-attaches it.
     */
    private final AudioAdapter audioAdapter = new AudioAdapter();
    private final SettingsAdapter settingsAdapter = new SettingsAdapter();
    private RecyclerView list;
    private TextView total;
    private EditText search;
    /**
     * The menu item the list shows, or 0 for search results.
     */
    private int shown;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        total = view.findViewById(R.id.total);
        search = view.findViewById(R.id.search);
        // Only the keyboard's search action starts a search; other actions return false so the
        // editor handles them itself.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    goSearch(String.valueOf(v.getText()));
                    return true;
                }
                return false;
            }
        });
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.main);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                select(item.getItemId());
                return true;
            }
        });
        list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The settings rows carry no listeners of their own: each one gets its tap here.
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(final View child) {
                // The check uses the adapter that is current when the row attaches, so rows
                // attached while an audio list is showing get no listener from here.
                if (list.getAdapter() == settingsAdapter) {
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is looked up at tap time, not attach time, so it
                            // matches whatever the row is bound to when tapped.
                            onSettingsClick(list.getChildAdapterPosition(child));
                        }
                    });
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View child) {
            }
        });
        // updateAllList and sizes may reload the list, while musicPlayerUpdate and updateFolder
        // only redraw it; see didReceivedNotification.
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.musicPlayerUpdate);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateAllList);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.sizes);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateFolder);
        // Restores the menu stored last. select itself stores only non-chats menus, and each of
        // those sets an adapter before returning, which onResume relies on.
        select(AppSettings.getInstance().getActiveMenu());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppTheme.getInstance().paintBackground(getView());
        // Redraws with the current adapter so changes made while the screen was paused show up.
        list.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.musicPlayerUpdate);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateAllList);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.sizes);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateFolder);
        super.onDestroyView();
    }

    private void select(int menu) {
        // Chats is a separate screen, not a list. It is pushed on top when ChatsAPI reports a
        // login, otherwise LoginActivity is launched through the activity. Either way the stored
        // menu, shown and the list stay as they were.
        if (menu == R.id.chats) {
            if (ChatsAPI.instance().isLogin()) {
                ((FragmentListener) getActivity()).add(ChatsFragment.newInstance());
            } else {
                getActivity().startActivityForResult(new Intent(getActivity(), LoginActivity.class), 8484);
            }
            return;
        }
        AppSettings.getInstance().setActiveMenu(menu);
        shown = menu;
        total.setVisibility(menu == R.id.downloaded ? View.VISIBLE : View.GONE);
        if (menu == R.id.settings) {
            list.setAdapter(settingsAdapter);
        } else if (menu == R.id.downloaded) {
            showTotal();
            show(Application.getAudios());
        } else {
            // Any other menu id, my audios included, clears the list at once so old rows do not
            // stay visible, then fills it when getMyAudios calls back.
            show(new ArrayList<AudioVK>());
            API.getInstance().getMyAudios(new API.OnAPIResult() {
                @Override
                @SuppressWarnings("unchecked")
                public void onResult(Object arr) {
                    show((ArrayList<AudioVK>) arr);
                }
            });
        }
    }

    /**
     * Setting the adapter after replacing its list redraws the rows and also moves the list off
     * the settings adapter.
     */
    private void show(ArrayList<AudioVK> audios) {
        audioAdapter.audios = audios;
        list.setAdapter(audioAdapter);
    }

    private void showTotal() {
        // Divides Application.fileSizes by 1048576 (2^20) and keeps one decimal, so 5767168 gives
        // 5.5. Locale.US keeps a dot as the separator.
        total.setText(String.format(Locale.US, "Всего: %.1f МБ", Application.fileSizes / 1048576f));
    }

    private void onSettingsClick(int position) {
        // Positions are raw SettingsAdapter row indexes, so this switch must follow that adapter's
        // row order. Unlisted positions, and -1 for a row no longer bound, do nothing.
        switch (position) {
            case 1:
                AppSettings.getInstance().setShowCover();
                settingsAdapter.notifyItemChanged(1);
                break;
            case 2:
                // Opens a picker for any image type; the chosen image comes back to the activity's
                // onActivityResult under request code 384.
                getActivity().startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 384);
                break;
            case 4:
                API.getInstance().logout();
                // The logout runs first, and LOGOUT then lets observers react to it.
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.LOGOUT, 0);
                break;
            case 8:
                AppLog.sendLogs(getActivity(), API.LOG, APIGet.getInstance().getLogs(API.LOG));
                break;
            case 9:
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.selectFolder, 0);
                break;
        }
    }

    /**
     * Shows the audio.search results for the query in the list.
     */
    public void goSearch(final String query) {
        // Writing the query into the box keeps the box in step when a search is started from
        // outside the editor.
        search.setText(query);
        // Zero matches no menu id, so updateAllList and sizes no longer reload the results; they
        // only redraw them.
        shown = 0;
        total.setVisibility(View.GONE);
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.hiddenKeyboard, 0);
        // The request runs off the main thread. Its results, even an empty or partial list after a
        // failure, are shown back through Helper.runOnUIThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<AudioVK> audios = new ArrayList<>();
                API.Params params = new API.Params("audio.search");
                params.put("q", query);
                params.put("count", 200);
                try {
                    JSONArray items = API.getInstance().get(params).getJSONObject("response").getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        audios.add(AudioVK.newInstance(items.getJSONObject(i)));
                    }
                } catch (Throwable e) {
                    AppLog.e("MainFragment", "goSearch: " + e);
                }
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        show(audios);
                    }
                });
            }
        }).start();
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // Example: updateAllList while my audios is shown fetches them again; the same
        // notification during a search or on settings only gets the redraw below.
        if (id == NotificationCenter.updateAllList && shown == R.id.my_audios) {
            select(R.id.my_audios);
        } else if (id == NotificationCenter.sizes && shown == R.id.downloaded) {
            showTotal();
            show(Application.getAudios());
        } else if (list.getAdapter() != null) {
            // Every other case, musicPlayerUpdate and updateFolder included, just redraws the
            // current adapter.
            list.getAdapter().notifyDataSetChanged();
        }
    }
}
