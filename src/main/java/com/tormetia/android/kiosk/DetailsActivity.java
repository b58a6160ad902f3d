/*
 * Portrait-only screen that shows one detail pane, chosen by the "position" extra, under a
 * breadcrumb bar. onCreate pushes the "name" extra as a crumb and installs the pane with a
 * fragment transaction. It then passes the fragment manager and crumb fragment to
 * AppSettingsFragment.popCrumbsWithPanes. When the settings pane reports a click through
 * OnSettingClickedListener, settingClicked opens a nested pane with the same manager and crumb
 * fragment.
 */
package com.tormetia.android.kiosk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.tormetia.android.kiosk.fragments.AppSettingsFragment;
import com.tormetia.android.kiosk.fragments.ApplicationFragment;
import com.tormetia.android.kiosk.fragments.BreadCrumbFragment;
import com.tormetia.android.kiosk.fragments.EnrollmentFragment;
import com.tormetia.android.kiosk.fragments.StartKioskFragment;
import com.tormetia.android.kiosk.fragments.SupportFragment;
import com.tormetia.android.kiosk.interfaces.OnSettingClickedListener;
import com.tormetia.asm.MokiASM;
import com.tormetia.manage.api.MokiManage;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailsActivity  extends IDialogActivity implements OnSettingClickedListener {
    BreadCrumbFragment crumbFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() doesn't return, so in landscape the rest of onCreate still runs before the
        // activity closes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            finish();
        }
        setContentView(R.layout.details);
        // main must be set here, because the inherited showDialog and removeDialog add views to it
        // and remove them from it.
        main = (RelativeLayout) findViewById(R.id.mainview);
        // A missing position defaults to 0, the settings pane.
        int index = getIntent().getIntExtra("position", 0);
        String name = getIntent().getStringExtra("name");

        crumbFragment = (BreadCrumbFragment) getFragmentManager().findFragmentById(R.id.breadcrumbs);
        // Without a name extra no crumb is pushed.
        if (name != null) {
            crumbFragment.pushCrumb(name);
        }
        setFragment(index);

        AppSettingsFragment.popCrumbsWithPanes(getFragmentManager(), crumbFragment);
    }

    public void backClicked(View v) {
        finish();
    }

    private void setFragment(int index) {
        Fragment details = null;
        switch (index) {
            case 0:
                AppSettingsFragment appSettings = new AppSettingsFragment();
                // The settings pane gets the first group's Settings array from the visible schema
                // and the Values object from current settings; the opt calls return null instead
                // of throwing when a key is missing.
                JSONArray settingsArray =
                        MokiASM.sharedInstance().getVisibleSchemaSettings().optJSONArray("Groups").optJSONObject(0)
                                .optJSONArray("Settings");
                appSettings.setSettings(MokiManage.sharedInstance().getSettings().optJSONObject("Values"));
                appSettings.setSettingsArray(settingsArray);
                appSettings.setOnSettingClickedListener(this);
                details = appSettings;
                break;
            case 1:
                details = new ApplicationFragment();
                break;
            case 2:
                details = new EnrollmentFragment();
                break;
            case 3:
                details = new SupportFragment();
                break;
            case 4:
                details = new StartKioskFragment();
                break;
            // Any other index leaves details null.
            default:
                break;
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // replace swaps out whatever fragment is currently in the details container.
        ft.replace(R.id.details, details);
        ft.commit();
    }

    @Override
    public void settingClicked(String type, String title, JSONArray settingsArray, JSONObject settings, Activity context) {
        // Opens a nested settings pane for the clicked setting, using this activity's fragment
        // manager and crumb fragment.
        AppSettingsFragment.openPane(getFragmentManager(), crumbFragment, this, type, title, settingsArray, settings);
    }

}
