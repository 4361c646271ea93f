/*
 * Tells the user to install the app under another package, whose name arrives in the arguments,
 * and sends the button to that package's store listing.
 */
package dev.garsator.music.Fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dev.garsator.music.R;

/**
 * Says the app has moved; the button opens the store page of the new package.
 */
public class NewAppFragment extends Fragment {

    public static NewAppFragment newInstance(String pkg) {
        NewAppFragment fragment = new NewAppFragment();
        Bundle args = new Bundle();
        args.putString("pkg", pkg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read once when the view is built; the click listener captures this value.
        final String pkg = getArguments().getString("pkg");
        View view = inflater.inflate(R.layout.screen, container, false);
        ((TextView) view.findViewById(R.id.info)).setText("Приложение переехало. Установите новую версию, чтобы и дальше слушать музыку.");
        Button button = view.findViewById(R.id.button);
        button.setText("Установить");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store app's own scheme is tried first. On a device with no app for it,
                // startActivity throws ActivityNotFoundException and the same listing opens as a
                // web page instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                }
            }
        });
        return view;
    }
}
