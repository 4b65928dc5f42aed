// Stand-in for the Google Places SDK's autocomplete screen
// (com.google.android.libraries.places.widget.AutocompleteActivity): the user enters the place's
// name, address, latitude and longitude and presses OK. Without Places.initialize it answers RESULT_ERROR.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;

import java.util.UUID;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Places.isInitialized()) {
            setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_STATUS, "Places must be initialized first."));
            finish();
            return;
        }
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        String country = getIntent().getStringExtra(Autocomplete.EXTRA_COUNTRY);
        title.setText(country == null ? "Search a place" : "Search a place (" + country + ")");
        title.setTextSize(20);
        layout.addView(title);

        final EditText name = field(layout, "Name", InputType.TYPE_CLASS_TEXT);
        final EditText address = field(layout, "Address", InputType.TYPE_CLASS_TEXT);
        int number = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        final EditText latitude = field(layout, "Latitude", number);
        final EditText longitude = field(layout, "Longitude", number);

        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(v -> {
            try {
                LatLng latLng = new LatLng(Double.parseDouble(latitude.getText().toString().trim()),
                        Double.parseDouble(longitude.getText().toString().trim()));
                Intent data = new Intent();
                // The place ID is a new random UUID on each OK, unlike the Places SDK, whose IDs
                // come from Google and name the same place every time.
                data.putExtra(Autocomplete.EXTRA_ID, UUID.randomUUID().toString());
                data.putExtra(Autocomplete.EXTRA_NAME, name.getText().toString().trim());
                data.putExtra(Autocomplete.EXTRA_ADDRESS, address.getText().toString().trim());
                data.putExtra(Autocomplete.EXTRA_LAT_LNG, latLng);
                setResult(RESULT_OK, data);
                finish();
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Enter the latitude and longitude", Toast.LENGTH_LONG).show();
            }
        });
        layout.addView(ok);

        setContentView(layout);
    }

    private EditText field(LinearLayout layout, String hint, int inputType) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setInputType(inputType);
        layout.addView(edit);
        return edit;
    }
}
