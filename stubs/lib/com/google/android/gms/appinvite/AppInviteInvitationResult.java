// Stand-in for Play services' AppInviteInvitationResult (no invitation service here): never a
// success, with no invitation intent.
package com.google.android.gms.appinvite;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class AppInviteInvitationResult {
    public Status getStatus() {
        return new Status(false);
    }

    public Intent getInvitationIntent() {
        return null;
    }
}
