/*
 * Shows the current track of the MusicPlayer singleton and a play/pause button on the shared
 * screen layout. While the view exists it subscribes to musicPlayerUpdate, and every notification
 * re-reads the player's state through update. That way the labels follow track changes, pauses and
 * resumes.
 */
package dev.garsator.music.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dev.garsator.music.MusicPlayer.MusicPlayer;
import dev.garsator.music.NotificationCenter;
import dev.garsator.music.R;

/**
 * The playing track's artist and title, with play/pause.
 */
public class AudioPlayerFragment extends Fragment implements NotificationCenter.NotificationCenterDelegate {
    private TextView info;
    private Button button;

    public static AudioPlayerFragment newInstance() {
        return new AudioPlayerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen, container, false);
        info = view.findViewById(R.id.info);
        button = view.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicPlayer.getInstance().playPause();
            }
        });
        // Removed again in onDestroyView, which ties the subscription to the life of the view
        // rather than the fragment.
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.musicPlayerUpdate);
        // Filled once now, because no notification may arrive until the player changes.
        update();
        return view;
    }

    @Override
    public void onDestroyView() {
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.musicPlayerUpdate);
        super.onDestroyView();
    }

    private void update() {
        // With no track yet, the info text keeps what the layout set. The button still gets the
        // play label, because isPlaying is false without a player.
        if (MusicPlayer.activeAudio != null) {
            info.setText(MusicPlayer.activeAudio.artist + "\n" + MusicPlayer.activeAudio.title);
        }
        button.setText(MusicPlayer.getInstance().isPlaying() ? "Пауза" : "Играть");
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        update();
    }
}
