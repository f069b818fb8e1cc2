/*
 * Lets the user restore a backup database from a fixed folder on external storage, or start an
 * export, each behind a yes/no confirmation dialog. A click on the import or export row is acted
 * on only when the stored "is_export_flag" is not 1 and BandConnectionManager reports its task
 * done. Confirming calls checkPermission2, which runs the action at once if read-storage
 * permission is held, or requests it and runs pendingAction from the result listener. Permission
 * results reach PermissionManager through a CallbackDispatcher listener registered in onCreateView
 * and removed in onDestroy. The single progressDialog field is shared by both confirmations, so a
 * second one is not created while one is open.
 */
package com.samsung.android.app.atracker.fragment;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.service.ATrackerService;
import com.samsung.android.lib.permissionlib.request.PermissionManager;
import com.samsung.android.lib.permissionlib.request.PermissionRequester;

import java.io.File;
import java.util.ArrayList;

public class DataImportExportFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

	public static final String TAG = "[ActivityTracker][" + DataImportExportFragment.class.getSimpleName() + "]";
	private Context context;
	private ActionBar actionBar;
	private LinearLayout importLayout;
	private LinearLayout exportLayout;
	private AlertDialog progressDialog;
	/**
	 * Values stored in pendingAction and switched on in checkPermission2 and its result listener.
	 */
	private final int ACTION_IMPORT = 0;
	private final int ACTION_EXPORT = 1;
	private Drawable actionBarBackground;
	private TextView headerText;
	private View headerButtonLayout;
	private View customActionBarView;

	private PermissionManager permissionHelper;

	/**
	 * Written on every checkPermission2 call because the result listener is created only once; it
	 * reads this field, so it runs the most recently requested action, not the one current when
	 * the helper was built.
	 */
	private int pendingAction;

	/**
	 * Holds only READ_EXTERNAL_STORAGE, set in the constructor; it is both checked and requested
	 * in checkPermission2.
	 */
	private final String[] permissions;

	/*
	 * Importing Data from external backup file
	 */
	private void importData() {

		String dialogTitle = context.getResources().getString(R.string.act_header_abb_import_data);

		// The backup folder is fixed under the external storage root; only its direct entries are
		// scanned, not subfolders.
		String pathToBack = Environment.getExternalStorageDirectory() + "/Samsung activity tracker/Backup/";
		final ArrayList<String> filenamesString = new ArrayList<>();
		final ArrayList<String> picPath = new ArrayList<>();
		File[] files = new File(pathToBack).listFiles();
		// listFiles returns null when the folder is missing or cannot be listed, so that case gets
		// the same "no data" toast as a folder without usable files.
		if (files == null) {

			Toast.makeText(context, R.string.act_tpop_no_data_to_import, Toast.LENGTH_LONG).show();

		} else {

			for (int i = 0; i < files.length; i++) {
				File file = files[i];

				// Hidden or unreadable entries and any name not ending in ".db" are skipped;
				// picPath and filenamesString are appended together so the same index refers to
				// the same file in both.
				if (!file.isHidden() && file.canRead()) {
					if (file.getName().endsWith(".db")) {
						picPath.add(file.getPath());
						filenamesString.add(file.getName());
					}
				}
			}
			if (filenamesString.size() == 0) {
				Toast.makeText(context, R.string.act_tpop_no_data_to_import, Toast.LENGTH_LONG).show();
			} else if (filenamesString.size() == 1) {

				// With exactly one candidate the restore starts immediately, without showing a
				// chooser.
				final String dbPath = new File(picPath.get(0)).getAbsolutePath();
				BandConnectionManager.peekInstance().startRestore(dbPath);

			} else {

				// The adapter only enlarges each row's text to 19dip; rows come from
				// filenamesString in scan order.
				final ArrayAdapter<String> chooserAdapter = new ArrayAdapter<String>(getActivity(), R.layout.profile_image_layout,
						R.id.text_view, filenamesString) {

					@Override
					public View getView(final int position, final View convertView, final ViewGroup parent) {

						View v = super.getView(position, convertView, parent);
						TextView textView = (TextView) v.findViewById(R.id.text_view);
						textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19f);

						return v;

					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(dialogTitle);
				builder.setAdapter(chooserAdapter, null);
				builder.setItems(filenamesString.toArray(new CharSequence[filenamesString.size()]), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// which is the tapped row's position, valid as an index into picPath
						// because both lists were filled in step.
						final File dbPath = new File(picPath.get(which));

						try {

							// The restore is posted to the current thread's looper, so it runs
							// after this click handler returns and after dismiss() below; an
							// exception from scheduling is printed and the dialog is still
							// dismissed.
							Handler handler = new Handler();
							handler.post(new Runnable() {

								@Override
								public void run() {
									BandConnectionManager.peekInstance().startRestore(dbPath.getAbsolutePath());

								}
							});

						} catch (Exception e) {
							e.printStackTrace();
						}

						dialog.dismiss();

					}
				});
				builder.create().show();

			}

		}
	}

	/*
	 * Confirming Exporting Data Popup
	 */

	private void confirmExport() {
		// While a confirmation is showing, further clicks do nothing; the field is cleared only by
		// the Yes or No handlers, and the dialog cannot be cancelled by back or an outside touch.
		if (progressDialog == null) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(ATrackerMain.getInstance());
			builder.setMessage(R.string.act_pop_detail_export_data).setCancelable(false)
					.setPositiveButton(R.string.act_button_yes, new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, final int id) {

							// The field is cleared before the permission check so that a later
							// click can show a new confirmation.
							progressDialog.dismiss();
							progressDialog = null;
							checkPermission2(ACTION_EXPORT);

						}
					}).setNegativeButton(R.string.act_button_no, new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, final int id) {
							progressDialog.dismiss();
							progressDialog = null;

						}
					});
			progressDialog = builder.create();
			progressDialog.setTitle(R.string.act_header_abb_export_data);

			progressDialog.show();

			// The message view exists only after show() has built the dialog's content, so this
			// lookup must follow show().
			TextView messageView = (TextView) progressDialog.findViewById(android.R.id.message);
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19f);

		}

	}

	/**
	 * Initiate PermissionManager to handle runtime Permission
	 *
	 * @param Action
	 *            i.e Import or Export Data
	 */
	private void checkPermission2(final int Action) {
		AppLogger.logDebug(TAG, "checkPermission()");
		pendingAction = Action;
		// The helper and its listener are built on the first confirmed action and reused;
		// onActivityResult and the permission forwarder rely on it being non-null by the time
		// results arrive.
		if (permissionHelper == null) {
			// Initialise PermissionManager
			this.permissionHelper = new PermissionManager(getActivity(), new PermissionRequester.ResultListener() {
				@Override
				public void onResult(String[] allowedPermissions, String[] deniedPermissions) {
					// If any requested permission is denied, only a log entry is written and
					// neither action runs.
					if (deniedPermissions.length > 0) {
						AppLogger.logInfo(TAG, "onPermissionDenied()");

					} else {
						AppLogger.logInfo(TAG, "onAllPermissionAllowed()");
						switch (pendingAction) {
						case ACTION_IMPORT:
							importData();
							break;
						case ACTION_EXPORT:
							BandConnectionManager.peekInstance().syncOrExport();
							break;
						}

					}
				}

			});
		}

		if (this.permissionHelper.isPermissionDenied(this.permissions)) {
			AppLogger.logInfo(TAG, "check runtime permissions");
			// The results get back to the helper through the listener registered in onCreateView() and
			// through the activity-result override.
			this.permissionHelper.requestPermissions(0, true, context.getResources().getString(R.string.act_app_name), this.permissions);
		} else {
			// Permission already held: the action runs synchronously here, with no result callback
			// involved.
			switch (Action) {
			case ACTION_IMPORT:
				importData();
				break;
			case ACTION_EXPORT:
				BandConnectionManager.peekInstance().syncOrExport();
				break;
			}
		}
	}

	/*
	 * Confirming Importing Data Popup
	 */

	public void confirmImport() {
		if (progressDialog == null) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(ATrackerMain.getInstance());
			builder.setMessage(R.string.act_pop_detail_import_data).setCancelable(false)
					.setPositiveButton(R.string.act_button_yes, new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, final int id) {

							progressDialog.dismiss();
							progressDialog = null;
							checkPermission2(ACTION_IMPORT);

						}
					}).setNegativeButton(R.string.act_button_no, new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, final int id) {
							progressDialog.dismiss();
							progressDialog = null;

						}
					});
			progressDialog = builder.create();
			progressDialog.setTitle(R.string.act_header_abb_import_data);

			progressDialog.show();

			TextView messageView = (TextView) progressDialog.findViewById(android.R.id.message);
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19f);

		}
	}

	public DataImportExportFragment() {
		this.permissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, };
	}

	/**
	 * Replaces the standard action bar content with a custom header whose button pops back; onDestroy()
	 * restores the standard options. Also registers the forwarder that hands permission results to
	 * the helper.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLogger.logDebug(TAG, "onCreateView()");
		super.onCreate(savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_data_import_export, container, false);
		context = getActivity();

		actionBarBackground = context.getResources().getDrawable(R.drawable.s_band_action_bar_bg);
		actionBar = getActivity().getActionBar();

		customActionBarView = inflater.inflate(R.layout.action_bar_custom, null);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setBackgroundDrawable(actionBarBackground);

		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(customActionBarView, layout);

		headerButtonLayout = customActionBarView.findViewById(R.id.header_btn_layout);
		headerText = (TextView) customActionBarView.findViewById(R.id.header_text);
		headerText.setText(R.string.act_header_abb_import_export_data);
		headerButtonLayout.setOnClickListener(this);

		importLayout = (LinearLayout) rootView.findViewById(R.id.data_import);
		importLayout.setOnClickListener(this);

		exportLayout = (LinearLayout) rootView.findViewById(R.id.data_export);
		exportLayout.setOnClickListener(this);

		// An earlier forwarder is unregistered first because onConfigurationChanged calls
		// onCreateView again; without it, each rotation would leave one more forwarder registered.
		connectionManager = CallbackDispatcher.getInstance();
		if (managerListener != null) {
			connectionManager.unregisterListener(managerListener);
		}
		managerListener = new CallbackDispatcher.PermissionResultListener() {
			@Override
			public void onPermissionResult(int requestCode, String[] permissions, int[] grantResult) {
				// Hands the framework's permission result to the helper, which then calls the
				// ResultListener built in checkPermission2.
				permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResult);
			}
		};

		// Registering listener to forward permission results to PermissionManager
		connectionManager.registerListener(managerListener);

		return rootView;
	}

	/**
	 * Kept as fields so onDestroy can unregister the same listener instance that onCreateView
	 * registered.
	 */
	private CallbackDispatcher connectionManager;
	private CallbackDispatcher.PermissionResultListener managerListener;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The helper exists only after the first confirmed import or export, so results arriving
		// before that are ignored here.
		if (permissionHelper != null) {
			permissionHelper.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onDestroy() {
		AppLogger.logDebug(TAG, "onDestroy()");

		// Undoes the custom-only display options set in onCreateView(), so the next screen gets its
		// home-as-up and title back.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(false);

		// Pairs with the registration in onCreateView().
		connectionManager.unregisterListener(managerListener);

		super.onDestroy();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_layout:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.data_import:
			// Import and export share this gate: a click does nothing while the stored flag is 1
			// or while BandConnectionManager reports its task as not done.
			int flag = PreferenceHelper.getInt(ATrackerService.getInstance(), "is_export_flag");
			if (flag == 1 || !BandConnectionManager.peekInstance().isTaskDone() == true) {
			} else {
				confirmImport();
			}
			break;
		case R.id.data_export:

			int flag2 = PreferenceHelper.getInt(ATrackerService.getInstance(), "is_export_flag");
			if (flag2 == 1 || !BandConnectionManager.peekInstance().isTaskDone() == true) {
			} else {
				confirmExport();
			}
			break;
		}
	}

	/**
	 * Clears the root view and inflates it again through onCreateView(), so the layout for the new
	 * configuration is used and all wiring and listener registration run again.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		ViewGroup rootSettingView = (ViewGroup) getView();
		rootSettingView.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View settingChildView = onCreateView(inflater, rootSettingView, null);

		rootSettingView.addView(settingChildView);
		super.onConfigurationChanged(newConfig);
	}

}
