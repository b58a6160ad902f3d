/*
 * A settings cell that shows a tab pane: a row of equal-width tab buttons with an underline, and
 * below it the setting cells of the selected tab. The selected index is read from, and written to,
 * the shared settings JSON under the pane's "Key". Clicking an unselected tab stores its index
 * there and broadcasts an invalidate intent, but it does not rebuild this cell itself.
 * buildViewForTab runs only for the selected tab and resizes the whole cell to fit that tab's
 * settings.
 */
package com.tormetia.android.kiosk.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tormetia.android.kiosk.interfaces.OnSettingClickedListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsTabCell extends SettingsTableViewCell  implements View.OnClickListener {

    LinearLayout buttonBar;
    LinearLayout settingsLayout;
    JSONObject tabPane;
    JSONArray tabs;

    public SettingsTabCell(Activity context, JSONObject tabPane, JSONObject settings, OnSettingClickedListener clicked, ViewGroup.LayoutParams params) {
        super(context, settings, clicked, params);

        // The parent's label is removed, and its setting, type and key fields are repointed from
        // the constructor's settings to the tab pane.
        removeView(label);
        setting = tabPane;
        this.tabPane = tabPane;
        type = setting.optString("Type");
        key = setting.optString("Key");
        tabs = tabPane.optJSONArray("Tabs");

        buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);

        settingsLayout = new LinearLayout(context);
        settingsLayout.setOrientation(LinearLayout.VERTICAL);
        settingsLayout.setPadding(toDP(20), 0, 0, 0);
        addView(settingsLayout);

        RelativeLayout.LayoutParams rlp;

        // The bar is 69dp tall, and the 2px underline below sits at a 68dp top margin, so it
        // overlaps the bar's bottom edge.
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, toDP(69));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp.addRule(RelativeLayout.ALIGN_LEFT);
        buttonBar.setLayoutParams(rlp);
        addView(buttonBar);

        ImageView underline = new ImageView(context);

        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.setMargins(0, toDP(68), 0, 0);
        underline.setLayoutParams(rlp);
        int id = getResources().getIdentifier("header_under_line", "drawable", context.getPackageName());
        underline.setImageResource(id);
        addView(underline);

        Paint paint = new Paint();
        Rect bounds = new Rect();

        // optInt returns 0 when the key is missing, so the first tab is selected by default. An
        // index outside the tab range selects nothing and builds no settings.
        int selectedTab = settings.optInt(tabPane.optString("Key"));

        for (int i = 0; i < tabs.length(); i++) {
            JSONObject tab = tabs.optJSONObject(i);
            Button tabButton = new Button(context);
            tabButton.setText(tab.optString("Title"));

            int backgroundId = getResources().getIdentifier(
                    "tab_button_background", "drawable", context.getPackageName());

            tabButton.setBackgroundResource(backgroundId);
            tabButton.setOnClickListener(this);
            tabButton.setTag(i);

            paint.setTypeface(tabButton.getTypeface());
            paint.setTextSize(tabButton.getTextSize());
            paint.getTextBounds(tabButton.getText().toString(), 0, tabButton.getText().length(), bounds);

            // shrink the text until it fits the tab width
            while (bounds.width() > toDP(200)) {
                tabButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabButton.getTextSize() * .9f);
                paint.setTextSize(tabButton.getTextSize());
                paint.getTextBounds(tabButton.getText().toString(), 0, tabButton.getText().length(), bounds);
            }

            // A zero width with weight 1 splits the bar evenly among all tabs.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            tabButton.setLayoutParams(llp);
            buttonBar.addView(tabButton);
            // The id must be set before buildViewForTab, because that method positions the
            // settings layout BELOW this id.
            buttonBar.setId(141);

            if (i == selectedTab) {
                tabButton.setSelected(true);
                buildViewForTab(tab);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Only clicks on tab buttons are handled here. The tag is the Integer index set in the
        // constructor, and clicking the tab already selected does nothing.
        if (v.getParent().equals(buttonBar)) {
            if (!v.isSelected()) {
                try {
                    settings.put(tabPane.optString("Key"), (Integer) v.getTag());
                    Intent invalidateIntent = new Intent("com.tormetia.asm.view.InvalidateTable");
                    context.sendBroadcast(invalidateIntent);
                } catch (JSONException e) {
                    Log.e(getClass().getSimpleName(), e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Creates one cell per entry in "Settings", with a 2px divider between neighbours but none
     * after the last. The height is summed from each cell's layout params, so three cells 100px
     * high give 100+2+100+2+100 = 304. The cell's own height then becomes 69dp plus that sum.
     */
    private void buildViewForTab(JSONObject tab) {
        settingsLayout.removeAllViews();
        JSONArray tabSettings = tab.optJSONArray("Settings");
        int height = 0;

        for (int i = 0; i < tabSettings.length(); i++) {
            JSONObject setting = tabSettings.optJSONObject(i);


            SettingsTableViewCell cell = new SettingsTableViewCell(context, settings, clicked, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            cell.setSetting(setting);
            settingsLayout.addView(cell);

            if (i < tabSettings.length() - 1) {
                ImageView underline = new ImageView(context);

                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);

                underline.setLayoutParams(llp);
                int id = getResources().getIdentifier("header_under_line", "drawable", context.getPackageName());
                underline.setImageResource(id);
                settingsLayout.addView(underline);
                height += cell.getLayoutParams().height + 2;
            } else {
                height += cell.getLayoutParams().height;
            }
        }

        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height = toDP(69) + height;
        setLayoutParams(lp);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        rlp.addRule(RelativeLayout.BELOW, buttonBar.getId());
        rlp.addRule(RelativeLayout.ALIGN_LEFT);
        settingsLayout.setLayoutParams(rlp);
    }
}
