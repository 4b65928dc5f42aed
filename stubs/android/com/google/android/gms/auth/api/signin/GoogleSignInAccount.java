// Stand-in for Google Play services: com.google.android.gms.auth.api.signin.GoogleSignInAccount,
// the account entered on the stand-in sign-in screen. Its id is made from the e-mail, so the same
// e-mail always gives the same id.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.util.UUID;

public class GoogleSignInAccount {
    private final String displayName;
    private final String email;

    GoogleSignInAccount(String displayName, String email) {
        this.displayName = displayName;
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        long bits = UUID.nameUUIDFromBytes(email.toLowerCase().getBytes()).getMostSignificantBits();
        return String.valueOf(bits & Long.MAX_VALUE);
    }

    // The stand-in screen asks for no photo.
    public Uri getPhotoUrl() {
        return null;
    }
}
