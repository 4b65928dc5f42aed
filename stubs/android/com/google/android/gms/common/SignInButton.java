// Stand-in for Google Play services: com.google.android.gms.common.SignInButton, a plain Button.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.google.android.gms.common.api.Scope;

public class SignInButton extends Button {
    public static final int SIZE_STANDARD = 0;

    private int size = SIZE_STANDARD;
    private Scope[] scopes;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Sign in");
        }
    }

    /**
     * Only stored; the library button changes its look with the size.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public void setScopes(Scope[] scopes) {
        this.scopes = scopes;
    }
}
