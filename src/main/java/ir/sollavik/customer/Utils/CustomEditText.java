/*
 * Edit text that handles the Back key itself while the soft keyboard is up. It hides the keyboard
 * through InputMethodManager, drops focus and consumes the key, so Back reaches neither the input
 * method nor the activity.
 */
package ir.sollavik.customer.Utils;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

public class CustomEditText extends AppCompatEditText {

    /**
     * Kept so onKeyPreIme can look up the input method service.
     */
    private Context context;

    public CustomEditText(Context context) {
        super(context);
        this.context = context;
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Both the down and the up event of Back take this path, since the action is not checked.
        // Any other key returns false without calling the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
            this.clearFocus();
            return true;
        }
        return false;
    }
}
