/*
 * Prompts for a password and returns it to the calling activity. Pressing Go on the keyboard or
 * calling submit finishes with RESULT_OK and a "password" extra. Calling cancel finishes with
 * RESULT_CANCELED and an empty intent.
 */
package com.tormetia.android.kiosk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class PasswordActivity extends Activity {
    private EditText password;
    private final String TAG = "SettingsPasswordActivity";
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.password);
        setupViews();

    }

    private void setupViews() {
        password = (EditText)findViewById(R.id.password_edit);
        //check to see if the user hit GO on keyboard
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Any other editor action is ignored, and returning false leaves the event
                // unconsumed.
                if( actionId == EditorInfo.IME_ACTION_GO)
                    executeDone(false);
                return false;
            }
        });
    }

    /**
     * submit and cancel take a View, which is the signature used for click handlers.
     */
    public void submit(View view){
        executeDone(false);
    }
    public void cancel(View view){
        executeDone(true);
    }

    /**
     * Both branches finish the activity. The password is returned exactly as typed, and it may be
     * empty.
     */
    private void executeDone(boolean cancelled){
        Intent data = new Intent();
        if (cancelled){
            setResult(RESULT_CANCELED, data);
        }
        else {
            setResult(RESULT_OK,data);
            data.putExtra("password", password.getText().toString());
        }
        finish();
    }
}
