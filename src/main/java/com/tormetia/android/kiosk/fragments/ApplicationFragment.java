/*
 * Lists the device's managed apps together with store apps, and installs or removes them on
 * request. onResume loads the list and registers a package-change receiver that reloads it;
 * onPause unregisters that receiver. getApps shows a spinner, merges the two lists in the
 * background and then sets a new adapter. handleAppAction is the ApplicationListener callback
 * given to that adapter. It shows a progress view through the host activity and runs the install
 * or uninstall in the background with an observer. The observer records the app name in shared
 * preferences, shows a toast on failure and removes the progress view.
 */
package com.tormetia.android.kiosk.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormetia.android.kiosk.IDialogActivity;
import com.tormetia.android.kiosk.R;
import com.tormetia.android.kiosk.adapter.ApplicationsAdapter;
import com.tormetia.android.kiosk.interfaces.ApplicationListener;
import com.tormetia.android.kiosk.interfaces.MDMDelegate;
import com.tormetia.android.kiosk.models.ManagedApp;
import com.tormetia.android.kiosk.system.ApplicationManager;
import com.tormetia.android.kiosk.utils.MDMUtils;
import com.tormetia.android.kiosk.utils.MyLog;
import com.tormetia.appregistration.model.Device;

import java.util.ArrayList;
import java.util.Timer;

public class ApplicationFragment extends Fragment implements
		ApplicationListener, MDMDelegate {
	public static final String TAG = "ApplicationFragment";
	private ApplicationsAdapter adapter;
	private ListView appList;
	Timer appsTimer = new Timer();
	View spinner;
	private View root;
	/**
	 * Null while no progress view is shown; showProgress inflates one only when this is null.
	 */
	private View progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MyLog.i(TAG, "onCreateView");
		root = inflater.inflate(R.layout.applications, null);
		appList = (ListView) root.findViewById(R.id.app_list);
		spinner = root.findViewById(R.id.loading_spinner);
		return root;
	}

	public static final String APPS_TAG = "getappstokentag";

	@Override
	public void onResume() {
		super.onResume();
		Log.d(APPS_TAG, "scheduling apps timer");

		getApps();
		// Registered on each resume and unregistered in onPause, so the list reloads on package
		// changes only while the fragment is visible.
		getActivity().registerReceiver(mIntentReceiver,
				new IntentFilter("com.tormetia.android.kiosk.PACKAGE_CHANGE"));

	}

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			getApps();

		}
	};

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mIntentReceiver);

	}

	private void showSpinner() {
		spinner.setVisibility(View.VISIBLE);
		appList.setVisibility(View.INVISIBLE);
	}

	private void hideSpinner() {
		spinner.setVisibility(View.INVISIBLE);
		appList.setVisibility(View.VISIBLE);
	}

	private void getApps() {

		// getActivity is null once the fragment is detached; the spinner is then not shown, but
		// the load still runs.
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showSpinner();

				}
			});
		}

		Log.d(APPS_TAG, "Calling get apps");

		new AsyncTask<Void, Void, String>() {
			// This load's own lists: a load started meanwhile fills its own and leaves these alone.
			ArrayList<ManagedApp> apps;
			ArrayList<ManagedApp> storeApps = new ArrayList<ManagedApp>();

			@Override
			protected String doInBackground(Void... params) {
				// The returned string is always empty and is unused: onPostExecute reads apps
				// directly.
				String response = "";

				try {
					apps = new ArrayList<ManagedApp>();
					storeApps.clear();
					ArrayList<ManagedApp> managedApps = ApplicationManager
							.getManagedAppList(getActivity());

					apps.addAll(managedApps);
					String token = Device.sharedInstance(getActivity())
							.getApiToken();
					Log.d(APPS_TAG, "app token is " + token);
					storeApps
							.addAll(MDMUtils.getMDMUtils().getManagedApps(
									token, getActivity()));
					Log.d(APPS_TAG, "apps count is " + storeApps.size());

					// do not show a store app that is already managed

					for (ManagedApp app : storeApps) {
						boolean shouldAdd = true;

						for (ManagedApp systemApp : managedApps) {
							if (systemApp.getPackageName().equals(
									app.getPackageName())) {
								shouldAdd = false;
								break;
							}
						}
						if (shouldAdd) {
							apps.add(app);
						}
					}

				} catch (Exception e) {
					// A failure leaves apps with whatever was added before it; if the store call
					// fails, for example, only the managed apps are listed.
					Log.d(APPS_TAG, String.valueOf(e.getMessage()));
					MyLog.e(TAG, e.getMessage(), e);
				}

				return response;
			}

			@Override
			protected void onPostExecute(String response) {
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// A new adapter is made for each load, with this fragment as its
							// listener for app actions.
							adapter = new ApplicationsAdapter(getActivity(),
									ApplicationFragment.this,
									R.layout.applications, apps, getActivity());
							appList.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							appList.invalidate();
							appList.invalidateViews();
							hideSpinner();

						}
					});

				}

			}

		}.execute((Void) null);
	}

	@Override
	public void handleAppAction(final ManagedApp app, final boolean install) {
		// The progress view is shown before the background work starts, and only an observer
		// callback hides it.
		if (install) {
			showProgress("Please Wait",
					"App is being installed on the device");
		} else {
			showProgress("Please Wait", "App is being removed from the device");
		}
		new AsyncTask<Void, Void, ManagedApp>() {

			@Override
			protected ManagedApp doInBackground(Void... params) {
				if (install) {
					PackageInstallObserver observerInstall = new PackageInstallObserver();
					observerInstall.setAppName(app.getName());
					Log.i(TAG, "starting install");

					ApplicationManager.installApp(getActivity(), app,
							observerInstall, ApplicationFragment.this);
				} else {
					IPackageDeleteObserver observerDelete = new PackageDeleteObserver();
					Log.i(TAG, "ateempting to uninstall app: is null = "
							+ (app == null));
					Log.i(TAG, "uninstalling regular app");
					ApplicationManager.uninstallApp(getActivity(), app,
							observerDelete, ApplicationFragment.this);
				}

				return null;
			}

			@Override
			protected void onPostExecute(ManagedApp appWithUrlCached) {

			}

		}.execute((Void) null);

	}

	@Override
	public void appInstallProgress(boolean showMessage, String mmessage) {

	}

	/**
	 * Its callback runs off the UI thread, so toasts and hiding the progress view go through
	 * runOnUiThread.
	 */
	class PackageInstallObserver extends IPackageInstallObserver.Stub {
		private String appName;

		public void setAppName(String appName) {
			this.appName = appName;
		}

		@Override
		public void packageInstalled(String packageName, final int returnCode)
				throws RemoteException {
			if (returnCode == PackageManager.INSTALL_SUCCEEDED) {
				// The display name is stored only on success, keyed by package name.
				saveAppNameToPrefs(appName, packageName, true);
			}
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (returnCode != PackageManager.INSTALL_SUCCEEDED) {
						Toast.makeText(getActivity(),
								"Failed to install application", Toast.LENGTH_LONG)
								.show();
					}
					hideProgress();

				}
			});

		}
	}

	class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
		@Override
		public void packageDeleted(String packageName, final int returnCode)
				throws RemoteException {
			if (returnCode == PackageManager.DELETE_SUCCEEDED) {
				// The name argument is ignored when removing: the package's entry is deleted.
				saveAppNameToPrefs("", packageName, false);
			}
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (returnCode != PackageManager.DELETE_SUCCEEDED) {
						Toast.makeText(getActivity(),
								"Failed to remove application", Toast.LENGTH_LONG)
								.show();
					}
					hideProgress();

				}
			});

		}
	}

	/**
	 * Uses a private preferences file named after this app's package, mapping package name to
	 * display name.
	 */
	private void saveAppNameToPrefs(String appName, String packageName,
			boolean installing) {

		SharedPreferences prefs = getActivity().getSharedPreferences(
				getActivity().getPackageName(), Context.MODE_PRIVATE);
		if (installing) {
			prefs.edit().putString(packageName, appName).commit();
		} else {

			prefs.edit().remove(packageName).commit();
		}
	}

	/**
	 * The host activity must implement IDialogActivity. The first call inflates the view and shows
	 * it; later calls only change the title and message of the same view.
	 */
	private void showProgress(String title, String message) {
		if (progressDialog == null) {
			progressDialog = getActivity().getLayoutInflater().inflate(
					R.layout.progress, null);
			IDialogActivity act = (IDialogActivity) (getActivity());
			act.showDialog(progressDialog);

		}
		setProgressTitle(title);
		setProgressMessage(message);

	}

	private void hideProgress() {
		IDialogActivity act = (IDialogActivity) (getActivity());
		// Clearing the field makes the next showProgress inflate and show a fresh view.
		act.removeDialog(progressDialog);
		progressDialog = null;
	}

	private void setProgressMessage(String message) {
		// Needs progressDialog to be set, so only showProgress calls this after it has made the
		// view.
		TextView messageView = (TextView) progressDialog
				.findViewById(R.id.message);
		messageView.setText(message);
	}

	private void setProgressTitle(String title) {
		TextView titleView = (TextView) progressDialog.findViewById(R.id.title);
		titleView.setText(title);
	}

}
