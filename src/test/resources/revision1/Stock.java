/**
 * Has no package, so its class node belongs right under the root; add() increments count, an
 * Access edge in revision 1.
 */
public class Stock {
    int count;

    void add() {
        count++;
    }
}
