/*
 * Binds a list of tracks to rows of the settings_item layout and turns taps into player actions.
 * The public audios list is the adapter's data. Each row looks up its track in Application's file
 * registry by item key, and a tap hands this same list and the tapped track to MusicPlayer.
 */
package dev.garsator.music.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.garsator.music.API.AudioVK;
import dev.garsator.music.AppSettings;
import dev.garsator.music.Application;
import dev.garsator.music.Fragments.AudioPlayerFragment;
import dev.garsator.music.Fragments.FragmentListener;
import dev.garsator.music.MusicPlayer.MusicPlayer;
import dev.garsator.music.NotificationCenter;
import dev.garsator.music.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of audios: "artist - title", the duration, a mark for a downloaded file, and its size and
 * bitrate when AppSettings.showCover. A tap plays the list from that track and opens the player
 * screen; a long tap posts showMenu.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.Holder> {
    public ArrayList<AudioVK> audios = new ArrayList<>();

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AudioVK audio = audios.get(position);
        holder.title.setText(audio.artist + " - " + audio.title);
        // Shows whole seconds as minutes and two-digit seconds; for example, 185 gives 3:05.
        String info = String.format(Locale.US, "%d:%02d", audio.duration / 60, audio.duration % 60);
        // The registry entry, not the list item, supplies the file size.
        AudioVK file = Application.getFile(audio.getItemId());
        if (file != null) {
            info += " ✔";
            // The check duration > 0 keeps the bitrate division from dividing by zero.
            if (AppSettings.showCover && audio.duration > 0) {
                // For example, 5242880 bytes over 185 s show 5.0 megabytes and 5242880 * 8 / 1000
                // / 185 = 226 kilobits per second, since the division is on longs.
                info += String.format(Locale.US, " %.1f МБ, %d кбит/с", file.size / 1048576f, file.size * 8 / 1000 / audio.duration);
            }
        }
        holder.info.setText(info);
    }

    @Override
    public int getItemCount() {
        return audios.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        TextView title, info;

        Holder(final View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            info = itemView.findViewById(R.id.info);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item view's context must be a FragmentListener, or the cast on the next
                    // line throws ClassCastException.
                    MusicPlayer.getInstance().setPlayer(audios, audios.get(getAdapterPosition()));
                    ((FragmentListener) itemView.getContext()).add(AudioPlayerFragment.newInstance());
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long tap, so no click follows it.
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.showMenu, audios.get(getAdapterPosition()));
                    return true;
                }
            });
        }
    }
}
