/*
 * Lists the owners returned by API.getOwners in a plain white ListView and opens an OwnerFragment
 * for the one tapped. The list is returned empty and filled when the callback delivers its
 * ArrayList of OwnerVK. Names and owners are built in the same order, so a row's position indexes
 * straight into the owners list.
 */
package dev.garsator.music.Fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dev.garsator.music.API.API;
import dev.garsator.music.API.OwnerVK;

import java.util.ArrayList;

/**
 * The dialogs; tapping a user or a group opens its audios.
 */
public class ChatsFragment extends Fragment {

    public static ChatsFragment newInstance() {
        return new ChatsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ListView list = new ListView(getActivity());
        list.setBackgroundColor(Color.WHITE);
        API.getInstance().getOwners(0, new API.OnAPIResult() {
            @Override
            @SuppressWarnings("unchecked")
            public void onResult(Object arr) {
                // The cast is unchecked, so a result of any other type fails with
                // ClassCastException inside this callback.
                final ArrayList<OwnerVK> owners = (ArrayList<OwnerVK>) arr;
                ArrayList<String> names = new ArrayList<>();
                for (OwnerVK owner : owners) {
                    names.add(owner.name);
                }
                list.setAdapter(new ArrayAdapter<>(list.getContext(), android.R.layout.simple_list_item_1, names));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Example: an id of 2000000005 is ignored, while 12345, or a negative
                        // group id, opens that owner's audios.
                        int ownerId = owners.get(position).id;
                        // Chats (2000000000 + id) have no audios of their own.
                        if (ownerId < 2000000000) {
                            ((FragmentListener) getActivity()).add(OwnerFragment.newInstance(ownerId));
                        }
                    }
                });
            }
        });
        return list;
    }
}
