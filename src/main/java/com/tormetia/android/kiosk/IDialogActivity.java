/*
 * Base activity that overlays views on a layout the subclass provides: showDialog stretches the
 * child to fill the layout and centers it, and removeDialog takes it off again.
 */
package com.tormetia.android.kiosk;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class IDialogActivity extends Activity {
    /**
     * Must be assigned by the subclass before showDialog or removeDialog is called;
     * DetailsActivity does so in onCreate.
     */
    RelativeLayout main;

    public void showDialog(View child) {
        RelativeLayout.LayoutParams parms =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        parms.addRule(RelativeLayout.CENTER_IN_PARENT);
        child.setLayoutParams(parms);
        main.addView(child);
    }

    public void removeDialog(View child) {
        main.removeView(child);
    }
}
