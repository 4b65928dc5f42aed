// Stand-in for the PayHere SDK: lk.payhere.androidsdk.model.Item.
package lk.payhere.androidsdk.model;

import java.io.Serializable;

/**
 * Immutable item: id, name and quantity only.
 */
public class Item implements Serializable {

    private final String id;
    private final String name;
    private final int quantity;

    public Item(String id, String name, int quantity) {
        this.id = id;
        this.name = name;
        this.quantity = quantity;
    }
}
