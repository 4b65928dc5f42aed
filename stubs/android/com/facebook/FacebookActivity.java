// Stand-in for the Facebook SDK's sign-in screen (com.facebook.FacebookActivity): the same plain screen as the
// Google sign-in stand-in, where the user enters a name and an e-mail and presses OK; LoginManager turns the
// result into a LoginResult.
package com.facebook;

import com.google.android.gms.auth.api.signin.SignInStandInActivity;

public class FacebookActivity extends SignInStandInActivity {

    @Override
    protected String title() {
        return "Log in with Facebook";
    }
}
