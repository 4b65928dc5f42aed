// Stand-in for the Google sign-in screen of Google Play services: the user enters a name and an
// e-mail and presses OK; the result Intent carries them to GoogleSignInApi.getSignInResultFromIntent.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SignInStandInActivity extends Activity {
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText(title());
        title.setTextSize(20);
        layout.addView(title);

        final EditText name = new EditText(this);
        name.setHint("Name");
        layout.addView(name);

        final EditText email = new EditText(this);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(email);

        Button ok = new Button(this);
        ok.setText("OK");
        // OK always returns RESULT_OK, even with empty fields; a blank e-mail is then an empty
        // string, not null.
        ok.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra(EXTRA_NAME, name.getText().toString().trim());
            data.putExtra(EXTRA_EMAIL, email.getText().toString().trim());
            setResult(RESULT_OK, data);
            finish();
        });
        layout.addView(ok);

        setContentView(layout);
    }

    /** The service the user signs in to. */
    protected String title() {
        return "Sign in with Google";
    }
}
