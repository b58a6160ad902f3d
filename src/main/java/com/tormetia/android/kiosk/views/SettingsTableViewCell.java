/*
 * Builds one row of a settings screen from a JSON description and binds its editor to a shared
 * JSON values object. The constructor fixes the row height, spacing and the bold label. setSetting
 * then reads "Type" and "Key", removes any earlier editor, and builds a text field, toggle,
 * spinner, disclosure arrow, tab pane or nested list. Each editor's listener routes edits through
 * setValue, which writes into the values object and can trigger a save. Tapping the row forwards
 * its type, title and child "Settings" to the click listener.
 */
package com.tormetia.android.kiosk.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tormetia.android.kiosk.R;
import com.tormetia.android.kiosk.interfaces.OnSettingClickedListener;
import com.tormetia.android.kiosk.utils.ScreenSizeUtils;
import com.tormetia.manage.api.MokiManage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsTableViewCell extends RelativeLayout implements
		View.OnClickListener {

	/**
	 * Row height in dp, always passed through toDP. At density 1.5 it becomes 104 pixels.
	 */
	protected static final int DEFAULT_SETTING_HEIGHT = 69;

	/**
	 * Bound to one key; only afterTextChanged acts, pushing the whole current text through
	 * setValue after every edit.
	 */
	protected class EditTextWatcher implements TextWatcher {

		public String key;

		public EditTextWatcher(String key) {
			this.key = key;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String value = s.toString();
			setValue(key, value);
		}
	}

	/**
	 * Shared by toggle buttons; the key comes from the button's tag, which buildToggleSwitch sets
	 * before attaching this listener.
	 */
	protected final CompoundButton.OnCheckedChangeListener ToggleButtonCheckChanged = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			setValue((String) buttonView.getTag(), isChecked);
		}
	};

	/**
	 * Maps the chosen position back to that option's "Value" in the current setting's Options, not
	 * its title. Because setValue ignores an equal value, the spinner's initial selection callback
	 * rewrites nothing when the stored value matched an option.
	 */
	protected final AdapterView.OnItemSelectedListener SpinnerValueSelected = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			Object value = getValue(setting, position);
			setValue((String) parent.getTag(), value);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	protected Activity context;

	protected OnSettingClickedListener clicked;

	protected TextView label;
	protected View rightSideView;

	private LinearLayout listLayout;
	private SettingsTabCell tabCell;

	/**
	 * Description of this row (Type, Key, Title, Options and so on), as opposed to settings below,
	 * which holds the edited values and is changed in place.
	 */
	protected JSONObject setting;

	protected JSONObject settings;

	protected String type;

	protected String key;

	/**
	 * Pixel spacing from a dimension resource, used as the label's left margin and the editors'
	 * right margin.
	 */
	int viewSpacing;

	private boolean savingEnabled = false;

	int textSize;

	/**
	 * Display width in pixels, reduced to 70% in landscape; it caps the label at 47% and every
	 * right-side editor at 50%.
	 */
	double width;

	public SettingsTableViewCell(Activity context, JSONObject settings,
			OnSettingClickedListener clicked, ViewGroup.LayoutParams params) {
		super(context);
		this.context = context;

		this.clicked = clicked;
		this.settings = settings;

		// The caller's params object is modified and reused as this row's layout params.
		params.height = toDP(DEFAULT_SETTING_HEIGHT);
		params.width = LayoutParams.MATCH_PARENT;
		this.setLayoutParams(params);
		this.setBackgroundColor(Color.WHITE);

		if (ScreenSizeUtils.isSmallScreen(context)) {
			viewSpacing = (int) getResources()
					.getDimension(R.dimen.view_padding_small);
			textSize = 15;
		} else {
			viewSpacing = (int) getResources()
					.getDimension(R.dimen.view_padding_normal);
			textSize = 20;
		}

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Example: a 1280 px landscape display gives width 896; at density 1.5 the label wants 360
		// px, below the 421 px cap, so it keeps 360.
		width = display.getWidth();

		double labelWidth = toDP(240);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			width *= 0.7;
		if (labelWidth > width * 0.47)
			labelWidth = width * 0.47;

		label = new TextView(context);
		label.setTextSize(textSize);
		// A fixed id lets buildViewForList place the list below the label with
		// RelativeLayout.BELOW.
		label.setId(1);
		label.setTextColor(Color.BLACK);
		label.setTypeface(null, Typeface.BOLD);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				(int) labelWidth, toDP(DEFAULT_SETTING_HEIGHT));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		label.setGravity(Gravity.CENTER_VERTICAL);

		layoutParams.setMargins(viewSpacing, 0, 0, 0);
		label.setLayoutParams(layoutParams);
		label.setSingleLine(false);

		this.addView(label);

		this.setOnClickListener(this);
	}

	public void setTitle(String title) {
		label.setText(title);
	}

	/**
	 * Converts dp to pixels, adding 0.5 so the cast rounds to nearest: 69 dp at density 1.5 is
	 * 103.5, which becomes 104.
	 */
	int toDP(float dps) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dps * scale + 0.5f);
	}

	boolean getBoolean(String key) {
		return settings.optBoolean(key);
	}

	String getString(String key) {
		return settings.optString(key);
	}

	/**
	 * Titles keep the order of Options, so a spinner position maps straight back through getValue.
	 */
	String[] getTitles(JSONObject comboBox) {
		JSONArray options = comboBox.optJSONArray("Options");
		int length = options.length();
		String[] titles = new String[length];

		for (int i = 0; i < length; i++) {
			titles[i] = options.optJSONObject(i).optString("Title");
		}

		return titles;
	}

	Object getValue(JSONObject comboBox, int position) {
		JSONArray options = comboBox.optJSONArray("Options");
		return options.optJSONObject(position).opt("Value");
	}

	/**
	 * Returns the index of the first option whose Value equals the stored value, or 0 when none
	 * matches, so the spinner then shows the first option.
	 */
	int getSelectedIndex(JSONObject comboBox,
			JSONObject settings, String key) {
		int selected = 0;
		JSONArray options = comboBox.optJSONArray("Options");
		int length = options.length();
		Object value = settings.opt(key);

		for (int i = 0; i < length; i++) {
			Object optionValue = options.optJSONObject(i).opt("Value");
			if (optionValue.equals(value)) {
				selected = i;
				break;
			}
		}

		return selected;
	}

	public void setSetting(JSONObject setting) {
		if (this.setting == null || !(this.setting.equals(setting))) {
			removeViews();
			this.setting = setting;
			setTitle(setting);
			type = setting.optString("Type");
			key = setting.optString("Key");
			// Re-enables the row in case a previous Header setting disabled it; removeViews has
			// already cleared rightSideView, so only the row itself is affected. An unknown type
			// leaves just the label.
			setEnabled(true);

			if (type.equals("TextField")) {
				buildTextField(setting);
			} else if (type.equals("ToggleSwitch")) {
				buildToggleSwitch();
			} else if (type.equals("ComboBox")) {
				buildComboBox(setting);
			} else if (type.equals("Header")) {
				setEnabled(false);
			} else if (type.equals("Pane")) {
				buildPane();
			} else if (type.equals("TabPane")) {
				buildTabPane(setting);
			} else if (type.equals("List")) {
				buildViewForList(setting, settings);
			}
		}
	}

	/**
	 * The row takes the tab cell's height through new AbsListView params, replacing the params set
	 * in the constructor.
	 */
	private void buildTabPane(JSONObject setting) {
		tabCell = new SettingsTabCell(context, setting,
				settings, clicked, new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		AbsListView.LayoutParams rowLayoutParams = new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, tabCell.getLayoutParams().height);
		this.setLayoutParams(rowLayoutParams);
		RelativeLayout.LayoutParams tabCellLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		tabCellLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tabCellLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		tabCell.setLayoutParams(tabCellLayoutParams);
		this.addView(tabCell);
	}

	/**
	 * A pane shows only a disclosure arrow; opening it is left to onClick, which passes the
	 * "Settings" array to the listener.
	 */
	private void buildPane() {
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(getAlignRightLayoutParams(toDP(50)));
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The drawable is looked up by name at runtime.
		int disclosuerArrow = getResources().getIdentifier("disclosure_arrow",
				"drawable", context.getPackageName());
		imageView.setImageResource(disclosuerArrow);
		addView(imageView);
		rightSideView = imageView;
	}

	private void buildComboBox(JSONObject setting) {
		String[] titles = getTitles(setting);
		Spinner spinner = new Spinner(context);
		spinner.setLayoutParams(getAlignRightLayoutParams(toDP(150)));
		int cellId = getResources().getIdentifier("group_list_cell", "layout",
				context.getPackageName());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				cellId, titles);
		spinner.setAdapter(adapter);
		// The selection is set before the listener is attached, so this call is not reported
		// through SpinnerValueSelected.
		spinner.setSelection(getSelectedIndex(setting, settings, key));
		spinner.setBackgroundResource(R.drawable.spinner_layers);
		addView(spinner);
		rightSideView = spinner;
		spinner.setTag(key);
		spinner.setOnItemSelectedListener(SpinnerValueSelected);
		// With no options the spinner is disabled; a later setEnabled(true) on the row would
		// enable it again.
		if (titles.length == 0)
			spinner.setEnabled(false);
	}

	private void buildToggleSwitch() {
		ToggleButton toggleButton = new ToggleButton(context);

		RelativeLayout.LayoutParams parms = getAlignRightLayoutParams(ScreenSizeUtils
				.isSmallScreen(context) ? 150 : toDP(150));
		parms.height = toDP(34);
		toggleButton.setLayoutParams(parms);
		toggleButton.setChecked(getBoolean(key));
		toggleButton.setBackgroundResource(R.drawable.toggle_layers);
		// Blank labels and transparent text leave the toggle_layers background alone to show the
		// state.
		toggleButton.setTextOff("");
		toggleButton.setTextOn("");
		toggleButton.setText("");
		toggleButton.setTextColor(Color.TRANSPARENT);
		addView(toggleButton);
		rightSideView = toggleButton;
		toggleButton.setTag(key);
		toggleButton.setOnCheckedChangeListener(ToggleButtonCheckChanged);
	}

	private void buildTextField(JSONObject setting) {
		EditText editText = new EditText(context);
		// Width in dp: 300 by default, 250 in portrait, then capped at half of width by
		// getAlignRightLayoutParams.
		int boxWidth = 300;
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			boxWidth = 250;

		editText.setLayoutParams(getAlignRightLayoutParams(toDP(boxWidth)));
		addView(editText);
		rightSideView = editText;
		String value = getString(key);
		editText.setText(value);
		// Attached after setText, so loading the stored value does not write it back.
		editText.addTextChangedListener(new EditTextWatcher(key));
		editText.setInputType(0x00080091);
		// "Class" may be a single string or an array; classes are applied in order after the
		// default input type, so a Password class replaces it.
		Object classes = setting.opt("Class");
		if (classes != null) {
			if (classes instanceof JSONArray) {
				JSONArray classArray = (JSONArray) classes;
				for (int i = 0; i < classArray.length(); i++) {
					String klass = classArray.optString(i);
					handleEditTextClass(editText, klass);
				}
			} else {
				handleEditTextClass(editText, (String) classes);
			}
		}
		editText.setSingleLine();
	}

	/**
	 * Password swaps the input type; Color installs a hex filter limited to six characters. Any
	 * other class name only re-syncs the enabled state.
	 */
	private void handleEditTextClass(EditText editText, String klass) {
		if (klass.equals("Password")) {
			editText.setInputType(0x00080081);
		} else if (klass.equals("Color")) {
			InputFilter myFilter = new InputFilter() {
				char[] hexvalues = { '0', '1', '2', '3', '4', '5', '6', '7',
						'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

				// Uppercases the inserted range, keeps only its first character and drops it if it
				// is not a hex digit. Pasting "ab" inserts "A"; typing "g" inserts nothing; a
				// deletion's empty source passes unchanged.
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					CharSequence sequence = source.toString().toUpperCase()
							.subSequence(start, end);
					if (sequence.length() >= 1) {
						sequence = sequence.subSequence(0, 1);
						char character = sequence.charAt(0);
						boolean good = false;
						for (int i = 0; i < hexvalues.length; i++) {
							if (character == hexvalues[i]) {
								good = true;
								break;
							}
						}
						if (!good)
							return "";
					}
					return sequence;
				}
			};
			editText.setFilters(new InputFilter[] { myFilter,
					new InputFilter.LengthFilter(6) });
		}
		// rightSideView is the edit text here, since buildTextField assigns it before applying
		// classes.
		rightSideView.setEnabled(isEnabled());
	}

	/**
	 * Adds a top divider, then the item cells; buildListItems starts at 2 to count that divider,
	 * and the row grows to the list height plus one label height.
	 */
	private void buildViewForList(JSONObject list, JSONObject settings) {
		listLayout = new LinearLayout(context);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		listLayout.addView(getNewDivider());

		JSONArray itemTemplate = list.optJSONArray("ItemTemplate");
		// The list's entries are read from the values object under the list's own Key.
		JSONArray items = settings.optJSONArray(list.optString("Key"));

		int height = buildListItems(itemTemplate, items, 2);
		ViewGroup.LayoutParams params = getLayoutParams();
		int add_height = height + toDP(DEFAULT_SETTING_HEIGHT);
		params.height = add_height;
		this.setLayoutParams(params);

		RelativeLayout.LayoutParams settingsLayoutLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, height);
		settingsLayoutLayoutParams.addRule(RelativeLayout.BELOW, label.getId());
		settingsLayoutLayoutParams.addRule(RelativeLayout.ALIGN_LEFT);
		listLayout.setLayoutParams(settingsLayoutLayoutParams);
		this.addView(listLayout);
	}

	/**
	 * For each item, creates one read-only child cell per template entry, with the item object as
	 * that cell's values. A 2-pixel divider follows every cell but the last. Example at density
	 * 1.5 with two items and one template entry: 2 + (104 + 2) + 104 = 212.
	 */
	private int buildListItems(JSONArray itemTemplate, JSONArray items,
			int height) {
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			for (int j = 0; j < itemTemplate.length(); j++) {

				JSONObject templateItem = itemTemplate.optJSONObject(j);
				SettingsTableViewCell cell = new SettingsTableViewCell(context,
						item, clicked, new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT));
				cell.setSetting(templateItem);
				// Disabled after setSetting, because setSetting enables the cell.
				cell.setEnabled(false);
				listLayout.addView(cell);
				if (i == items.length() - 1 && j == itemTemplate.length() - 1) {
					height += cell.getLayoutParams().height;
				} else {
					listLayout.addView(getNewDivider());

					height += cell.getLayoutParams().height + 2;
				}
			}

		}
		return height;
	}

	/**
	 * The divider is 2 pixels tall, matching the 2 added per divider in buildListItems.
	 */
	private ImageView getNewDivider() {
		int headerUnderLine = getResources().getIdentifier(
				"header_under_line", "drawable", context.getPackageName());
		ImageView underline = new ImageView(context);
		LinearLayout.LayoutParams underlineLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 2);
		underline.setLayoutParams(underlineLayoutParams);
		underline.setImageResource(headerUnderLine);
		return underline;
	}

	/**
	 * Keeps the right-side editor's enabled state in step with the row.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		if (rightSideView != null)
			rightSideView.setEnabled(enabled);
	}

	private RelativeLayout.LayoutParams getAlignRightLayoutParams(int width) {
		if (width > this.width * 0.5)
			width = (int) (this.width * 0.5);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				width, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.setMargins(0, 0, viewSpacing, 0);
		return layoutParams;
	}

	/**
	 * Removes only views added by the build methods; the label stays and is retitled by
	 * setSetting.
	 */
	private void removeViews() {
		if (rightSideView != null) {
			removeView(rightSideView);
			rightSideView = null;
		}
		if (listLayout != null) {
			removeView(listLayout);
			listLayout = null;
		}
		if (tabCell != null) {
			removeView(tabCell);
			tabCell = null;
		}
	}

	private void setTitle(JSONObject setting) {
		String title = setting.optString("Title");
		setTitle(title);
	}

	/**
	 * Passes the values object itself, so a screen opened from here edits the same data.
	 */
	@Override
	public void onClick(View v) {
		if (clicked != null) {
			clicked.settingClicked(type, setting.optString("Title"),
					setting.optJSONArray("Settings"), settings, context);
		}
	}

	/**
	 * Writes only when the key already exists and the value differs, so keys missing from settings
	 * are never added. A save through MokiManage follows only while savingEnabled is set; a
	 * JSONException is logged and dropped.
	 */
	private void setValue(String key, Object value) {
		try {
			if (settings.opt(key) != null && !settings.opt(key).equals(value)) {
				settings.put(key, value);
				if (savingEnabled)
					MokiManage.sharedInstance().saveSettings();
			}
		} catch (JSONException e) {

			Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
		}
	}

	public boolean isSavingEnabled() {
		return savingEnabled;
	}

	/**
	 * Off by default, and the child cells built by buildListItems never turn it on.
	 */
	public void setSavingEnabled(boolean savingEnabled) {
		this.savingEnabled = savingEnabled;
	}
}
