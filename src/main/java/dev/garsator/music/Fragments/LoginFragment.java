/*
 * Shows a login prompt on the shared screen layout whose only action is to launch LoginActivity
 * for a result.
 */
package dev.garsator.music.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dev.garsator.music.LoginActivity;
import dev.garsator.music.R;

/**
 * Asks to log in; the button starts LoginActivity, whose result BaseActivity takes.
 */
public class LoginFragment extends Fragment {

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen, container, false);
        ((TextView) view.findViewById(R.id.info)).setText("Войдите через ВКонтакте, чтобы слушать свою музыку");
        Button button = view.findViewById(R.id.button);
        button.setText("Войти");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started through the activity, not the fragment. The result and its request code
                // of 1 therefore reach the activity's onActivityResult unchanged instead of being
                // routed back to this fragment.
                getActivity().startActivityForResult(new Intent(getActivity(), LoginActivity.class), 1);
            }
        });
        return view;
    }
}
