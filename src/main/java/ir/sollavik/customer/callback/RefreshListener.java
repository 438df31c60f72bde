/*
 * A single callback with no arguments, invoked when an implementer is asked to refresh.
 */
package ir.sollavik.customer.callback;

public interface RefreshListener {
    void onRefresh();
}
