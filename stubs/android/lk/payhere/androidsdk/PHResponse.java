// Stand-in for the PayHere SDK: lk.payhere.androidsdk.PHResponse, the answer of the payment screen.
package lk.payhere.androidsdk;

import java.io.Serializable;

/**
 * Immutable payment answer: isSuccess is true only when status equals STATUS_SUCCESS.
 */
public class PHResponse<T> implements Serializable {

    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_ERROR_CANCELED = -2;

    private final int status;
    private final String message;
    private final T data;

    public PHResponse(int status, String message, T data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return status == STATUS_SUCCESS;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "PHResponse{status=" + status + ", message='" + message + "', data=" + data + "}";
    }
}
