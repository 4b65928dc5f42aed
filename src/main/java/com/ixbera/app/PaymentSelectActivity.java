/*
 * Shows a choice between cash and card payment, with cash preselected and the card detail fields
 * hidden. The two radio buttons are kept exclusive by their own listeners, and the card layout is
 * visible only while the card option is checked.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

@SuppressLint("SetTextI18n")
public class PaymentSelectActivity extends AppCompatActivity {

    EditText etName,etCardNum,etCardMon,etCardYear,etCardCVV;
    RadioButton rbDebit,rbCash;
    LinearLayout layoutCard;
    Button btnUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_select);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        etName = findViewById(R.id.etName);
        etCardNum = findViewById(R.id.etCardNum);
        etCardMon = findViewById(R.id.etCardMon);
        etCardYear = findViewById(R.id.etCardYear);
        etCardCVV = findViewById(R.id.etCardCVV);
        layoutCard = findViewById(R.id.layoutCard);
        btnUpdate = findViewById(R.id.btnUpdate);

        rbDebit = findViewById(R.id.rbDebit);
        rbCash = findViewById(R.id.rbCash);
        // The card option is disabled, so the user cannot pick it by tapping; its listener below
        // runs only if it is checked from code.
        rbDebit.setEnabled(false);

        rbCash.setChecked(true);
        layoutCard.setVisibility(View.GONE);

        // Each listener acts only when its button becomes checked, unchecking the other button.
        // The other listener then sees false and does nothing, so the pair never loops.
        rbCash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    rbDebit.setChecked(false);
                    layoutCard.setVisibility(View.GONE);
                }
            }
        });

        rbDebit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    rbCash.setChecked(false);
                    layoutCard.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
