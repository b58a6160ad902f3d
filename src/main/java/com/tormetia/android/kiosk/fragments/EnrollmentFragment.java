/*
 * Shows whether the device is enrolled and drives enrolling and unenrolling it. onCreateView fills
 * the inherited list through buildView, which picks a registered or unregistered layout from the
 * shared Device flag, and registers finishedReg for the registration broadcasts until
 * onDestroyView. Enrolling runs in a chain: Submit saves the invite code, a background task looks
 * up details and starts GCM registration, Register calls gcmRegFinished, which registers with MDM
 * in the background, and finishedMDMRegistration then starts ASM registration. The finishing
 * broadcast marks the device registered, activates admin, syncs settings and rebuilds the view.
 * progressDialog is the shared progress state: null means none is shown.
 */
package com.tormetia.android.kiosk.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormetia.android.kiosk.ApplicationContext;
import com.tormetia.android.kiosk.IDialogActivity;
import com.tormetia.android.kiosk.R;
import com.tormetia.android.kiosk.constants.Constants;
import com.tormetia.android.kiosk.models.Register;
import com.tormetia.android.kiosk.utils.MyLog;
import com.tormetia.android.kiosk.utils.ScreenSizeUtils;
import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.model.Device;
import com.tormetia.asm.MokiASM;

/**
 * Implements the callback so that, once getRegistrationDetails passes this fragment to
 * Register.setCallbackObject, Register can continue the enrollment chain through gcmRegFinished.
 */
public class EnrollmentFragment extends CellListFragment implements Register.GCMRegFinishedCallback {

	/**
	 * Progress view shown through the IDialogActivity host; it is non-null only between
	 * showProgress and hideProgress, and the setProgress methods need it non-null.
	 */
	View progressDialog;
	/**
	 * Shared registration object; the registered view reads its short code.
	 */
	AppRegistration appReg;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("EnrollmentFragment", "onAttach " + this + ", " + activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.i("EnrollmentFragment", "onDettach " + this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();

		appReg = AppRegistration.sharedInstance("", context);

		// Must run before buildView, because buildView clears and refills list.
		createList();

		buildView();

		IntentFilter regReceiverFilter = new IntentFilter(
				AppRegistration.NOTIFICATION_REG_FINISHED);
		regReceiverFilter
				.addAction(AppRegistration.NOTIFICATION_UN_REG_FINISHED);
		// Only broadcasts sent with this permission are delivered. The registration is paired with
		// unregisterReceiver in onDestroyView, so each created view holds exactly one
		// registration.
		getActivity()
				.registerReceiver(
						finishedReg,
						regReceiverFilter,
						"com.tormetia.android.kiosk.permission.INTERNAL_BROADCASTS",
						null);

		View root;
		// On small screens the cells are wrapped in a ScrollView so that all rows can be reached.
		if (ScreenSizeUtils.isSmallScreen(getActivity())) {
			ScrollView scrollView = new ScrollView(getActivity());
			scrollView.addView(list);
			root = scrollView;
		} else {
			root = list;
		}

		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes any progress still on the host so that it does not outlive the view.
		if (progressDialog != null) {
			hideProgress();
		}
		getActivity().unregisterReceiver(finishedReg);
	}

	/**
	 * Handles both the registration-finished and unregistration-finished broadcasts; the "message"
	 * extra carries the outcome.
	 */
	BroadcastReceiver finishedReg = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String result = intent.getStringExtra("message");

			Log.i("RegReciever", result);

			// Any broadcast ends the wait, whether it reports success or failure.
			if (progressDialog != null) {
				hideProgress();
			}

			// On "FAILED" only a toast is shown, and the view is not rebuilt.
			if (result.equals("FAILED")) {
				Toast.makeText(getActivity(), "Enrollment failed: Bad Code",
						Toast.LENGTH_LONG).show();
			} else {

				// Only registration-finished saves the registered flag, activates admin and syncs
				// settings; unregistration-finished only rebuilds, and the layout then follows
				// whatever Device now holds.
				if (intent.getAction().equals(
						AppRegistration.NOTIFICATION_REG_FINISHED)) {
					Device device = Device.sharedInstance(context);
					device.setRegistered();
					device.save();

					Register.activateAdmin(EnrollmentFragment.this);

					// Any message containing "push" pushes settings; any other non-failed message
					// pulls them.
					if (result.contains("push")) {
						MokiASM.sharedInstance().pushSettings(null);
					} else {
						MokiASM.sharedInstance().pullSettings();
					}

				}

				buildView();
			}
		}
	};

	/**
	 * Hides progress, clears the list and rebuilds it from the Device registered flag, so calling
	 * it again after any state change gives the matching layout.
	 */
	private void buildView() {
		if (progressDialog != null) {
			hideProgress();
		}
		list.removeAllViews();

		if (Device.sharedInstance(getActivity()).getRegistered()) {
			buildRegisteredView();
		} else {
			buildUnregisteredView();
		}

	}

	/**
	 * Builds five rows separated by dividers: status, enrollment code, app version, company name
	 * and the Unenroll button.
	 */
	private void buildRegisteredView() {
		RelativeLayout topcell = getNewCell();

		RelativeLayout middlecell = getNewCell();

		RelativeLayout versioncell = getNewCell();

		RelativeLayout bottomcell = getNewCell();

		RelativeLayout buttoncell = getNewCell();

		TextView statusLabel = getNewLeftAlignedTextView("Status");

		TextView enrollmentCodeLabel = getNewLeftAlignedTextView("Enrollment Code");

		TextView versionLabel = getNewLeftAlignedTextView("Version");

		TextView enrolledWithLabel = getNewLeftAlignedTextView("Enrolled With");

		TextView enrollmentStatusLabel = getNewRightAlignedTextView("Enrolled");

		TextView enrollmentCodeValueLabel = getNewRightAlignedTextView(appReg
				.getShortCode());

		String version = "";

		// If the package cannot be found, the version row stays empty instead of failing.
		try {
			version = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		TextView versionValueLabel = getNewRightAlignedTextView(version);

		TextView tenantValueLabel = getNewRightAlignedTextView(Device
				.sharedInstance(context).getCompanyName());

		Button button = getNewButton("Unenroll this Device");

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The host activity must implement IDialogActivity, or the cast throws
				// ClassCastException.
				final IDialogActivity act = (IDialogActivity) getActivity();

				final View alert = act.getLayoutInflater().inflate(
						R.layout.dialog, null);

				((TextView) alert.findViewById(R.id.title)).setText("Unenroll Device?");
				((TextView) alert.findViewById(R.id.message))
						.setText("This will unenroll this device from MDM.");

				Button cancel = (Button) alert.findViewById(R.id.cancel);
				cancel.setBackgroundColor(act.getResources().getColor(
						R.color.light_blue));
				Button confirm = (Button) alert.findViewById(R.id.confirm);
				confirm.setText("Unenroll");

				cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						act.removeDialog(alert);
					}

				});

				confirm.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The confirm dialog is removed before progress is shown, so the two are
						// never shown together. Progress stays until a broadcast reaches
						// finishedReg or the view is destroyed.
						act.removeDialog(alert);

						showProgress("Unenrolling", "Deleting device info");

						unregister();
					}

				});

				act.showDialog(alert);
			}
		});

		topcell.addView(statusLabel);
		topcell.addView(enrollmentStatusLabel);

		middlecell.addView(enrollmentCodeLabel);
		middlecell.addView(enrollmentCodeValueLabel);

		versioncell.addView(versionLabel);
		versioncell.addView(versionValueLabel);

		bottomcell.addView(enrolledWithLabel);
		bottomcell.addView(tenantValueLabel);

		buttoncell.addView(button);

		list.addView(topcell);
		list.addView(getDivider());
		list.addView(middlecell);
		list.addView(getDivider());
		list.addView(versioncell);
		list.addView(getDivider());
		list.addView(bottomcell);
		list.addView(getDivider());
		list.addView(buttoncell);

	}

	/**
	 * Builds three rows: status, a single-line code field and Submit.
	 */
	private void buildUnregisteredView() {
		RelativeLayout topcell = getNewCell();
		RelativeLayout middlecell = getNewCell();
		RelativeLayout bottomcell = getNewCell();

		TextView statusLabel = getNewLeftAlignedTextView("Status");

		TextView enrollmentCodeLabel = getNewLeftAlignedTextView("Enrollment Code");

		TextView enrollmentStatusLabel = getNewRightAlignedTextView("Not Enrolled");

		final EditText codeEditText = new EditText(context);

		codeEditText.setLayoutParams(getAlignRightLayoutParams(toDP(200)));
		codeEditText.requestFocus();
		codeEditText.setSingleLine();

		// Keeps the soft keyboard showing so that the code can be typed straight away.
		getActivity().getWindow().setSoftInputMode(
				android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		Button button = getNewButton("Submit");

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty input does nothing: no progress is shown and nothing is saved.
				if (codeEditText.getText() != null
						&& codeEditText.getText().length() > 0) {
					showProgress("Enrolling", "Checking invite");

					Device device = Device.sharedInstance(context);

					// The code is saved on Device before the lookup, because later steps read it
					// back from there, such as getFullInviteCode in finishedMDMRegistration.
					device.setInviteCode(codeEditText.getText().toString());

					device.save();

					getRegistrationDetails(codeEditText.getText().toString());
				}
			}
		});

		topcell.addView(statusLabel);
		topcell.addView(enrollmentStatusLabel);

		middlecell.addView(enrollmentCodeLabel);
		middlecell.addView(codeEditText);

		bottomcell.addView(button);

		list.addView(topcell);
		list.addView(getDivider());
		list.addView(middlecell);
		list.addView(getDivider());
		list.addView(bottomcell);

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		Log.i("EnrollmentFragment", "onActivityResult request code: "
				+ requestCode + ", result code: " + resultCode);
		// The admin request code is the only one handled. OK reports idle in the background, and
		// CANCELED unenrolls. The view is rebuilt for every result.
		if (requestCode == Constants.ADMIN_REQUEST_CODE
				&& resultCode == Activity.RESULT_OK) {
			// sendIdle runs off the main thread; its result is ignored.
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(final Void... params) {
					ApplicationContext.getService().sendIdle(getActivity());

					return "";
				}

			}.execute();
		} else if (requestCode == Constants.ADMIN_REQUEST_CODE
				&& resultCode == Activity.RESULT_CANCELED) {
			unregister();
		}

		buildView();
	}

	private void unregister() {
		// Unregisters in the background. onPostExecute does nothing, so the screen is updated only
		// when a broadcast reaches finishedReg.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(final Void... params) {
				Register.unregisterDevice(getActivity(),
						Device.sharedInstance(getActivity()));
				return "";
			}

			@Override
			protected void onPostExecute(final String error) {

			}

		}.execute();
	}

	private void getRegistrationDetails(final String code) {
		// Must be set before the task starts, so that Register knows whom to call back with
		// gcmRegFinished.
		Register.setCallbackObject(this);

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(final Void... params) {
				return Register.getRegistrationDetailsAndStartGCMReg(
						getActivity(), code,
						Device.sharedInstance(getActivity()));
			}

			@Override
			protected void onPostExecute(final String result) {
				// An empty string means the step succeeded and the chain continues in
				// gcmRegFinished. Any other text is shown as the error, and unregister undoes the
				// partial enrollment.
				if (!result.equals("")) {
					hideProgress();
					Toast.makeText(getActivity(),
							"Error enrolling: " + result, Toast.LENGTH_LONG)
							.show();

					unregister();
				}
			}

		};

		task.execute();

	}

	@Override
	public void gcmRegFinished() {
		// Reuses the progress view that Submit opened; this relies on progressDialog still being
		// non-null.
		setProgressMessage("Registering MDM");

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(final Void... params) {
				String result;
				try {
					// Any exception is turned into text, so onPostExecute always receives a
					// string, and an empty string means success.
					result = Register.registerDevice(Device
							.sharedInstance(getActivity()), getActivity());
				} catch (Exception e) {
					e.printStackTrace();
					// An exception is logged and its text becomes the error.
					result = e.toString();
				}

				return result;
			}

			@Override
			protected void onPostExecute(final String result) {

				finishedMDMRegistration(result);

			}
		};

		task.execute();
	}

	/**
	 * Last step in the fragment. On success, ASM registration starts with the full invite code,
	 * and progress stays up until the finished broadcast arrives. On error, a toast is shown, the
	 * device is unregistered and progress is hidden.
	 */
	private void finishedMDMRegistration(String error) {
		MyLog.i("EnrollmentFragment", "Finished Registering Error: " + error);

		if (error.equals("")) {
			setProgressMessage("Registering ASM");

			ApplicationContext.getMokiManage().registerDevice(
					Device.sharedInstance(getActivity()).getFullInviteCode());
		} else {
			Toast.makeText(getActivity(), "Error enrolling: " + error,
					Toast.LENGTH_LONG).show();

			unregister();
			hideProgress();
		}
	}

	/**
	 * Inflates and shows the progress view only once; later calls just retitle it. For example,
	 * Submit shows "Enrolling" and gcmRegFinished then changes only the message.
	 */
	private void showProgress(final String title, final String message) {
		if (progressDialog == null) {
			progressDialog = getActivity().getLayoutInflater().inflate(
					R.layout.progress, null);

			IDialogActivity act = (IDialogActivity) getActivity();

			act.showDialog(progressDialog);
		}

		setProgressTitle(title);

		setProgressMessage(message);
	}

	/**
	 * Clearing the field lets the next showProgress inflate a new view.
	 */
	private void hideProgress() {
		IDialogActivity act = (IDialogActivity) getActivity();

		act.removeDialog(progressDialog);

		progressDialog = null;
	}

	private void setProgressMessage(final String message) {
		((TextView) progressDialog.findViewById(R.id.message))
				.setText(message);
	}

	private void setProgressTitle(final String title) {
		((TextView) progressDialog.findViewById(R.id.title)).setText(title);
	}

}
