/*
 * Loads the audios of one owner, optionally limited to one album, and shows them in a white
 * RecyclerView built in code. onCreateView attaches the adapter empty and builds the audio.get
 * parameters from the arguments. It then fetches on a new thread and hands the parsed list to the
 * adapter through Helper.runOnUIThread. While the view exists it observes musicPlayerUpdate and
 * updateAllList and only redraws on either; it never fetches again.
 */
package dev.garsator.music.Fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AudioVK;
import dev.garsator.music.Adapters.AudioAdapter;
import dev.garsator.music.AppLog;
import dev.garsator.music.Helper;
import dev.garsator.music.NotificationCenter;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The audios of an owner (a user, or a group by its negative id), from audio.get; with an
 * album_id argument, those of that album.
 */
public class OwnerFragment extends Fragment implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Attached before any data arrives; its audios field is replaced whole when the request
     * returns.
     */
    private final AudioAdapter adapter = new AudioAdapter();

    public static OwnerFragment newInstance(int ownerId) {
        OwnerFragment fragment = new OwnerFragment();
        Bundle args = new Bundle();
        args.putInt("owner_id", ownerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(getActivity());
        list.setBackgroundColor(Color.WHITE);
        list.setClickable(true);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.musicPlayerUpdate);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateAllList);
        final API.Params params = new API.Params("audio.get");
        params.put("owner_id", getArguments().getInt("owner_id"));
        // AlbumsAudioFragment sets album_id; without it, audio.get covers all of the owner's
        // audios.
        if (getArguments().containsKey("album_id")) {
            params.put("album_id", getArguments().getInt("album_id"));
        }
        // At most 500 items are requested, in one request with no paging.
        params.put("count", 500);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<AudioVK> audios = new ArrayList<>();
                try {
                    JSONArray items = API.getInstance().get(params).getJSONObject("response").getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        audios.add(AudioVK.newInstance(items.getJSONObject(i)));
                    }
                } catch (Throwable e) {
                    // A network or parsing failure is only logged, and the items parsed before it
                    // are still shown, so an empty list can mean an error.
                    AppLog.e("OwnerFragment", String.valueOf(e));
                }
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is swapped through Helper.runOnUIThread, never on the worker
                        // thread, because this adapter feeds the RecyclerView.
                        adapter.audios = audios;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
        return list;
    }

    @Override
    public void onDestroyView() {
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.musicPlayerUpdate);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateAllList);
        super.onDestroyView();
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        adapter.notifyDataSetChanged();
    }
}
