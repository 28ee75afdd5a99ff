/*
 * Same as in revision 1, so Book and its edges carry revisions 1 and 2 once merged.
 */
package shop;

public class Book extends Item {
    public Book(String name) {
        super(name);
    }
}
