/*
 * Shows a song's lyrics on the shared screen layout with its button hidden. The lyrics id travels
 * in the arguments. onCreateView shows a loading text, requests audio.getLyrics on a new thread
 * and posts the outcome back through Helper.runOnUIThread, since the TextView may only be changed
 * on the UI thread.
 */
package dev.garsator.music.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.garsator.music.API.API;
import dev.garsator.music.Helper;
import dev.garsator.music.R;

/**
 * The text of a song, from audio.getLyrics.
 */
public class LyricsFragment extends Fragment {

    public static LyricsFragment newInstance(int lyricsId) {
        LyricsFragment fragment = new LyricsFragment();
        Bundle args = new Bundle();
        args.putInt("lyrics_id", lyricsId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen, container, false);
        view.findViewById(R.id.button).setVisibility(View.GONE);
        final TextView text = view.findViewById(R.id.info);
        text.setText("Загрузка");
        final API.Params params = new API.Params("audio.getLyrics");
        params.put("lyrics_id", getArguments().getInt("lyrics_id"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String lyrics;
                try {
                    // Any failure, whether network, a missing response or a missing text field,
                    // lands in the catch, and the fixed failure message is shown instead.
                    lyrics = API.getInstance().get(params).getJSONObject("response").getString("text");
                } catch (Throwable e) {
                    lyrics = "Не удалось получить текст песни";
                }
                // Copied into a final local because the inner Runnable can only capture final
                // variables.
                final String result = lyrics;
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        text.setText(result);
                    }
                });
            }
        }).start();
        return view;
    }
}
