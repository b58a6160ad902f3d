/*
 * Lists managed apps as rows, each showing a name and a toggle whose checked state means the app
 * has an APK path. A tap on the toggle does not commit anything: the click handler puts the toggle
 * back and opens a confirmation dialog through the host activity. Confirming calls the
 * ApplicationListener with true to install or false to remove. Removal also drops the row from the
 * shared list and redraws the list. Cancelling sets the toggle back to the state it had before the
 * tap.
 */
package com.tormetia.android.kiosk.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tormetia.android.kiosk.IDialogActivity;
import com.tormetia.android.kiosk.R;
import com.tormetia.android.kiosk.interfaces.ApplicationListener;
import com.tormetia.android.kiosk.models.ManagedApp;

import java.util.ArrayList;

public class ApplicationsAdapter extends ArrayAdapter<ManagedApp> {


	private final String TAG = "ApplicationsAdapter";
	/**
	 * This is the same list given to the superclass; removeApp edits it in place and getCount
	 * reads its size.
	 */
	private ArrayList<ManagedApp> apps;
	private LayoutInflater inflater;
	private ApplicationListener listener;
	/**
	 * Cast to IDialogActivity each time a dialog opens, so the activity must implement that
	 * interface or the first tap throws ClassCastException.
	 */
	Activity activity;
	
	public ApplicationsAdapter(Context context, ApplicationListener listener, 
			int textViewResourceId, ArrayList<ManagedApp> apps, Activity activity) {
		super(context, textViewResourceId, apps);
		this.listener = listener;
		this.apps = apps;
		inflater  = LayoutInflater.from(this.getContext());
		this.activity = activity;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		View view = v;
		if (view == null) {
			// A row is inflated only when no recycled view is passed in; a recycled row gets a new
			// click listener below, which replaces the old one.
			view = inflater.inflate(R.layout.applications_list_item, null);			
		}
		
		final ManagedApp app;
		
		if (apps.size() > 0){
			
			app = apps.get(position);
			
			TextView appName = (TextView) view.findViewById(R.id.app_name);
			final ToggleButton appToggle = (ToggleButton) view.findViewById(R.id.button);
			appName.setText(app.getName());
			
			appToggle.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// By the time onClick runs the ToggleButton has already flipped itself.
					// Unchecked here means the user switched an installed app off, which offers
					// removal; checked means the user switched it on, which offers install.
					ToggleButton b = (ToggleButton) v;
					if (!b.isChecked())
						confirmRemoveApp(position, app, b);
					else 
						confirmInstallApp(app, b);
					// Undoes that flip so the row keeps its old state while the dialog is open.
					// For example, tapping an installed app turns the toggle unchecked, the remove
					// dialog opens, and this line sets it back to checked.
					b.setChecked(!b.isChecked());
				}
			});
			
			// This runs after the listener is attached, but setChecked does not fire the click
			// listener, so binding a row never opens a dialog.
			appToggle.setChecked(app.getApkPath() != null);
		}

		return view;
	}


	@Override
	public int getCount() {
		return apps.size();
	}
	
	private void confirmRemoveApp(final int position, final ManagedApp app, final ToggleButton button) {
		final IDialogActivity act = (IDialogActivity) activity;
		
		final View alert = act.getLayoutInflater().inflate(R.layout.dialog, null);
		
		TextView msg = (TextView) alert.findViewById(R.id.title);
		msg.setText(R.string.app_remove_title);
		TextView msg2 = (TextView) alert.findViewById(R.id.message);
		msg2.setText(R.string.app_remove_warning);
		
		final Button cancel = (Button) alert.findViewById(R.id.cancel);
		cancel.setBackgroundColor(act.getResources().getColor(R.color.light_blue));
		Button confirm = (Button) alert.findViewById(R.id.confirm);
		confirm.setText(R.string.app_remove_confirm);
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				act.removeDialog(alert);
				// Restores checked, the state the toggle had before the tap, since removal is only
				// offered from a checked toggle.
				button.setChecked(true);
			}
		});
		
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// position was captured when the row was bound; the redraw in removeApp rebinds
				// the rows, so later taps use current positions.
				removeApp(position, app);
				act.removeDialog(alert);
			}
		});
		
		act.showDialog(alert);
	}
	
	private void removeApp(final int position, final ManagedApp app) {
		// The listener is told before the row is removed, while app is still in the list.
		listener.handleAppAction(app, false);
		apps.remove(position);
		// Redraws the list so the rows after the removed one move up and get their new positions.
		notifyDataSetChanged();
	}
	
	private void confirmInstallApp(final ManagedApp app, final ToggleButton button) {
		final IDialogActivity act = (IDialogActivity) activity;
		
		final View alert = act.getLayoutInflater().inflate(R.layout.dialog, null);
		
		TextView msg = (TextView) alert.findViewById(R.id.title);
		msg.setText(R.string.app_install_title);
		TextView msg2 = (TextView) alert.findViewById(R.id.message);
		msg2.setText(R.string.app_install_warning);
		
		final Button cancel = (Button) alert.findViewById(R.id.cancel);
		cancel.setBackgroundColor(act.getResources().getColor(R.color.light_blue));
		Button confirm = (Button) alert.findViewById(R.id.confirm);
		confirm.setText(R.string.app_install_confirm);
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				act.removeDialog(alert);
				// Back to unchecked, the state before the tap.
				button.setChecked(false);
			}
		});
		
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the listener is called and the list is not changed; the toggle's checked
				// state is next set from getApkPath() when the row is rebound.
				installApp(app);
				act.removeDialog(alert);
			}
		});
		
		act.showDialog(alert);
	}
	
	private void installApp(final ManagedApp app) {
		listener.handleAppAction(app, true);
	}
}
