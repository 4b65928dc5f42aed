// Stand-in for the PayHere SDK: lk.payhere.androidsdk.model.Customer.
package lk.payhere.androidsdk.model;

import java.io.Serializable;

/**
 * Customer details; both addresses exist from construction and are filled in place through their
 * getters.
 */
public class Customer implements Serializable {

    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private final Address address = new Address();
    private final Address deliveryAddress = new Address();

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Address getAddress() {
        return address;
    }

    public Address getDeliveryAddress() {
        return deliveryAddress;
    }
}
