// Stand-in for Google Play services: com.google.android.gms.auth.api.signin.GoogleSignInApi. The
// sign-in intent opens SignInStandInActivity, where the user enters the account; the last
// account signed in (in this process) is what a silent sign-in gives back.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

public class GoogleSignInApi {
    private GoogleSignInAccount lastAccount;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInStandInActivity.class);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(SignInStandInActivity.EXTRA_EMAIL) == null) {
            return new GoogleSignInResult(null);
        }
        lastAccount = new GoogleSignInAccount(data.getStringExtra(SignInStandInActivity.EXTRA_NAME),
                data.getStringExtra(SignInStandInActivity.EXTRA_EMAIL));
        return new GoogleSignInResult(lastAccount);
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<>(new GoogleSignInResult(lastAccount));
    }
}
