/*
 * Same as in revision 1, so Item and getName() carry revisions 1 and 2 once merged.
 */
package shop;

public class Item {
    protected String name;

    public Item(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
