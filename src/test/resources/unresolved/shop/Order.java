/*
 * Calls Courier, which no source defines, so analysis warns yet still records send() and its
 * Access edge to count.
 */
package shop;

public class Order {
    private int count;

    public void send() {
        new Courier().deliver(count);
    }
}
