/*
 * Shows the edit profile layout and redirects the back key to the main screen, passing an extra
 * that names this screen as the one the user came from.
 */
package ir.sollavik.customer.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import ir.sollavik.customer.R;

public class ActEditProfile extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setupViews();
    }

    private void setupViews() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Repeat events from a held key are consumed without action, so holding back opens
            // main only once.
            if (event.getRepeatCount() > 0) return true;
            returnToMain();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void returnToMain() {
        Intent goToMain = new Intent(ActEditProfile.this, ActMain.class);
        goToMain.putExtra(getResources().getString(R.string.activityCameFromExtra), getResources().getString(R.string.ActEditProfile));
        startActivity(goToMain);
        finish();
    }
}
