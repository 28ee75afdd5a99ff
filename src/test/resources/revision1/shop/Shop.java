/*
 * add(String) constructs a Book and uses items, giving Call and Access edges; items' List type
 * gives the IsA edge.
 */
package shop;

import java.util.ArrayList;
import java.util.List;

public class Shop {
    private List<Item> items = new ArrayList<Item>();

    public void add(String name) {
        items.add(new Book(name));
    }

    public String first() {
        return items.get(0).getName();
    }
}
