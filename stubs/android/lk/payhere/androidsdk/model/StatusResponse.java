// Stand-in for the PayHere SDK: lk.payhere.androidsdk.model.StatusResponse.
package lk.payhere.androidsdk.model;

import java.io.Serializable;

public class StatusResponse implements Serializable {

    private long paymentNo;

    public long getPaymentNo() {
        return paymentNo;
    }
}
