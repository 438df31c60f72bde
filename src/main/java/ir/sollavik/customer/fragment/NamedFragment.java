/*
 * Support-library fragment that stores its runtime class's simple name in className during
 * onCreate, so each subclass records its own name.
 */
package ir.sollavik.customer.fragment;

import android.os.Bundle;

public class NamedFragment extends android.support.v4.app.Fragment {
    public String className;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        className = this.getClass().getSimpleName();
        super.onCreate(savedInstanceState);
    }
}
