/*
 * Screens cast getActivity() to this type, so any activity hosting them must implement it.
 */
package dev.garsator.music.Fragments;

import android.support.v4.app.Fragment;

import dev.garsator.music.API.AudioVK;

/**
 * What the screens ask of the activity that holds them.
 */
public interface FragmentListener {
    void add(Fragment fragment);

    void remove(Fragment fragment);

    void showAds();

    void onAudioMenu(AudioVK audioVK);
}
