/*
 * Support-library fragment that records its runtime class's simple name in onCreate, before the
 * superclass call. It also carries a public ServiceListener and an int index that starts at 0, for
 * subclasses and callers to use.
 */
package ir.sollavik.customer.fragment;

import android.os.Bundle;

import ir.sollavik.customer.callback.ServiceListener;

public class BaseFragment extends android.support.v4.app.Fragment {
    public int index = 0;
    public ServiceListener listener;
    public String className;

    public void setListener(ServiceListener listener) {
        this.listener = listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        className = this.getClass().getSimpleName();
        super.onCreate(savedInstanceState);
    }
}
