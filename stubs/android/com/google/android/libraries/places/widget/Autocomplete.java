// Stand-in for the Google Places SDK: com.google.android.libraries.places.widget.Autocomplete. The
// intent opens the stand-in autocomplete screen (AutocompleteActivity), whose answer carries the
// place the user entered.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {

    static final String EXTRA_ID = "place_id";
    static final String EXTRA_NAME = "place_name";
    static final String EXTRA_ADDRESS = "place_address";
    static final String EXTRA_LAT_LNG = "place_lat_lng";
    static final String EXTRA_COUNTRY = "country";
    static final String EXTRA_STATUS = "status_message";

    public static class IntentBuilder {
        private final Intent intent = new Intent();

        /**
         * The mode and the list of place fields are ignored in this stub; in the Places SDK the
         * mode picks fullscreen or overlay display and the fields decide which Place data comes
         * back.
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public IntentBuilder setCountry(String country) {
            intent.putExtra(EXTRA_COUNTRY, country);
            return this;
        }

        /**
         * The type filter is ignored here, unlike the Places SDK, which limits the predictions to
         * that type.
         */
        public IntentBuilder setTypeFilter(TypeFilter typeFilter) {
            return this;
        }

        public Intent build(Context context) {
            return intent.setClass(context, AutocompleteActivity.class);
        }
    }

    public static Place getPlaceFromIntent(Intent data) {
        LatLng latLng = data.getParcelableExtra(EXTRA_LAT_LNG);
        return new Place(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_ADDRESS), latLng);
    }

    public static Status getStatusFromIntent(Intent data) {
        return new Status(AutocompleteActivity.RESULT_ERROR, data.getStringExtra(EXTRA_STATUS));
    }
}
