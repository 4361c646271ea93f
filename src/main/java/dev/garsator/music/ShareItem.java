/*
 * Walks the user through sharing one audio. A first dialog picks the kind of target, and an
 * optional second one picks a conversation or an administered group from a list fetched through
 * API. A last dialog takes the message text and calls sendPost. The wall flag travels from the
 * first choice to sendPost unchanged.
 */
package dev.garsator.music;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AudioVK;
import dev.garsator.music.API.OwnerVK;

import java.util.ArrayList;

/**
 * Shares an audio to my wall, to a dialog or to a group I administer, with a typed message.
 */
public class ShareItem {

    public static void newInstance(final Activity activity, final AudioVK audio) {
        // VK attachment form: owner 1001 and audio 2 give "audio1001_2".
        final String attachment = "audio" + audio.ownerId + "_" + audio.id;
        new AlertDialog.Builder(activity).setTitle("Поделиться")
                .setItems(new String[]{"На мою стену", "В диалог", "В группу"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        // A dialog gets a message, a group a post on its wall.
                        API.OnAPIResult choose = new API.OnAPIResult() {
                            @Override
                            @SuppressWarnings("unchecked")
                            public void onResult(Object arr) {
                                // The cast assumes the callback hands back an ArrayList of
                                // OwnerVK. which == 2 marks the group path, so the dialog path
                                // passes wall=false.
                                chooseOwner(activity, (ArrayList<OwnerVK>) arr, which == 2, attachment);
                            }
                        };
                        if (which == 0) {
                            // Option 0 skips the owner list and posts straight to the logged-in
                            // user's own wall.
                            message(activity, API.getInstance().userId, true, attachment);
                        } else if (which == 1) {
                            API.getInstance().getOwners(0, choose);
                        } else {
                            API.getInstance().getAdmins(choose);
                        }
                    }
                }).show();
    }

    private static void chooseOwner(final Activity activity, final ArrayList<OwnerVK> owners, final boolean wall, final String attachment) {
        // Names are shown in list order, so the tapped index maps back to the same owner below.
        String[] names = new String[owners.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = owners.get(i).name;
        }
        new AlertDialog.Builder(activity).setTitle("Куда отправить")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        message(activity, owners.get(which).id, wall, attachment);
                    }
                }).show();
    }

    private static void message(Activity activity, final int ownerId, final boolean wall, final String attachment) {
        // Inflated with no root; the view lives only inside this dialog.
        View view = LayoutInflater.from(activity).inflate(R.layout.alert_msg, null, false);
        final EditText text = view.findViewById(R.id.text);
        new AlertDialog.Builder(activity).setTitle("Сообщение").setView(view)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read when Отправить is pressed, not when the dialog opens;
                        // Отмена closes the dialog without any call.
                        API.getInstance().sendPost(ownerId, wall, String.valueOf(text.getText()), attachment);
                    }
                }).show();
    }
}
