// Stand-in for the PayHere SDK: lk.payhere.androidsdk.model.InitRequest, the payment request.
package lk.payhere.androidsdk.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Payment request whose fields have setters only; the customer and item list exist from
 * construction and are filled in place through their getters.
 */
public class InitRequest implements Serializable {

    private String merchantId;
    private String merchantSecret;
    private double amount;
    private String currency;
    private String orderId;
    private String itemsDescription;
    private String custom1;
    private String custom2;
    private final Customer customer = new Customer();
    private final List<Item> items = new ArrayList<>();

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setMerchantSecret(String merchantSecret) {
        this.merchantSecret = merchantSecret;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setItemsDescription(String itemsDescription) {
        this.itemsDescription = itemsDescription;
    }

    public void setCustom1(String custom1) {
        this.custom1 = custom1;
    }

    public void setCustom2(String custom2) {
        this.custom2 = custom2;
    }

    public Customer getCustomer() {
        return customer;
    }

    public List<Item> getItems() {
        return items;
    }
}
