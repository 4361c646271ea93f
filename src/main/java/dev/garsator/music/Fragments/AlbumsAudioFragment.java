/*
 * Packs an album's owner id and album id into the arguments. The inherited OwnerFragment view sees
 * album_id and limits its audio.get request to that album.
 */
package dev.garsator.music.Fragments;

import android.os.Bundle;

import dev.garsator.music.API.AlbumVK;

/**
 * The audios of an album.
 */
public class AlbumsAudioFragment extends OwnerFragment {

    public static AlbumsAudioFragment newInstance(AlbumVK album) {
        AlbumsAudioFragment fragment = new AlbumsAudioFragment();
        Bundle args = new Bundle();
        args.putInt("owner_id", album.ownerId);
        args.putInt("album_id", album.id);
        fragment.setArguments(args);
        return fragment;
    }
}
