// Stand-in for Play services' App Invites (no invitation service here): every invitation result
// is delivered to its callback and is never a success.
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class AppInvite {
    public static final Api API = new Api();
    public static final Invites AppInviteApi = new Invites();

    public static class Invites {
        public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity, boolean launchDeepLink) {
            // launchDeepLink is ignored; the real call launches the deep link itself when it is
            // true.
            return new PendingResult<>(new AppInviteInvitationResult());
        }
    }
}
