/*
 * Exists only in revision 2, so it, its constructor and its Inheritance edge carry revision 2
 * alone.
 */
package shop;

public class Magazine extends Item {
    public Magazine(String name) {
        super(name);
    }
}
