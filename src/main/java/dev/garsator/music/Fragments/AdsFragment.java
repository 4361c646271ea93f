/*
 * Builds a one-button support prompt on the shared screen layout. Tapping the button calls
 * BaseActivity.joinClub, stores the club flag in AppSettings, and then asks the host activity,
 * through FragmentListener, to drop this screen.
 */
package dev.garsator.music.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dev.garsator.music.AppSettings;
import dev.garsator.music.BaseActivity;
import dev.garsator.music.R;

/**
 * Offers joining the app's group to support it; joining sets the club flag.
 */
public class AdsFragment extends Fragment {

    public static AdsFragment newInstance() {
        return new AdsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen, container, false);
        ((TextView) view.findViewById(R.id.info)).setText("Поддержите приложение: подпишитесь на нашу группу");
        Button button = view.findViewById(R.id.button);
        button.setText("Подписаться");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.joinClub();
                // The flag is stored before the screen is removed, so it is already set when the
                // host reacts to the removal. The cast on the next line needs the host activity to
                // implement FragmentListener.
                AppSettings.getInstance().setClub();
                ((FragmentListener) getActivity()).remove(AdsFragment.this);
            }
        });
        return view;
    }
}
