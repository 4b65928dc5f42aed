// Stand-in for the PayHere SDK's payment screen (lk.payhere.androidsdk.PHMainActivity). Billing
// cannot be had here: it always finishes at once with an unpaid answer.
package lk.payhere.androidsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import lk.payhere.androidsdk.model.StatusResponse;

public class PHMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PHResponse<StatusResponse> response = new PHResponse<>(PHResponse.STATUS_ERROR_CANCELED, "Payment not completed", null);
        setResult(RESULT_CANCELED, new Intent().putExtra("INTENT_EXTRA_RESULT", response));
        finish();
    }
}
