// Stand-in for Play services' AppInviteReferral (no invitation service here): reads the deep
// link and invitation id back from an intent's extras.
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteReferral {
    public static String getDeepLink(Intent intent) {
        return intent == null ? null : intent.getStringExtra("deep_link");
    }

    public static String getInvitationId(Intent intent) {
        return intent == null ? null : intent.getStringExtra("invitation_id");
    }
}
