/*
 * Runs Android runtime-permission requests for an Activity and reports granted and denied names to
 * a ResultListener. A request call records each name in a RequestState and sends names that are
 * first-time or need a rationale to the system prompt. Names that can no longer be prompted go to
 * a settings dialog instead. The prompt's answer comes back through onRequestPermissionsResult
 * (codes 0 and 1) and the settings screen's through onActivityResult. Both read the shared
 * currentRequest, so a request must come before them. Per-name first-time flags persist in the
 * SharedPreferences file "perm".
 */
package com.samsung.android.lib.permissionlib.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.samsung.android.lib.permissionlib.PermissionLibResources.StringRes;
import com.samsung.android.lib.permissionlib.log.Logger;
import com.samsung.android.lib.permissionlib.view.dialog.PermissionDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PermissionManager implements PermissionRequester {

    /**
     * Empty, so every log from this class is tagged with the Logger prefix alone.
     */
    private final String tag = "";

    private final String prefsName = "perm";
    private final int grantedCode = 0;
    private final int deniedCode = 1;
    private final int requestCode = 240;

    /**
     * The one settings dialog on screen, or null; showPermissionDialog will not build another
     * while it is set, and the dismiss listener clears it.
     */
    private AlertDialog dialog;

    private Logger logger;
    private final Activity activity;
    private final Service service;

    private final ResultListener callback;
    private RequestState currentRequest;
    /**
     * True when this app shares the "android" package's signing certificates; it chooses both the
     * settings intent and the dialog wording.
     */
    private boolean platformSignature;
    /**
     * Receives the permission result broadcast and reports the result to the callback.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logger.debug("", "onReceive : " + action);

            // Acts only on the library's result action and only with a listener; an entry counts
            // as granted when its state is 0 and it is pending, any nonzero state counts as
            // denied, and names that are neither are left out of both arrays.
            if (action.equals("com.samsung.android.lib.permissionlib.result") && callback != null) {

                ArrayList<String> denied = new ArrayList<String>();
                ArrayList<String> granted = new ArrayList<String>();

                // Reads currentRequest, so a request must have run before this broadcast arrives.
                for (PermissionEntry entry : currentRequest.getEntries()) {

                    if (entry.getState() == 0) {

                        if (entry.isPending()) {
                            granted.add(entry.getName());
                        }
                    } else {
                        denied.add(entry.getName());
                    }
                }
                String[] deniedPermissions = new String[denied.size()];
                String[] grantedPermissions = new String[granted.size()];

                callback.onResult(granted.toArray(grantedPermissions), denied.toArray(deniedPermissions));
            }
        }
    };

    /**
     * The activity must be non-null: initPlatformSignature calls getContext, which falls back to
     * the service, and the service is always null here.
     */
    public PermissionManager(Activity activity, ResultListener listener) {

        logger = new Logger();

        logger.debug(tag, "Constructor : activity, null, callback");

        this.activity = activity;
        this.service = null;
        this.callback = listener;

        initPlatformSignature();

        logOsVersion();
    }

    /**
     * Keeps the entries of map whose keys appear in names and drops names map lacks; for example
     * {A:x, B:y} filtered by [B, C] gives {B:y}.
     */
    private HashMap<String, String> filterMap(HashMap<String, String> map, String[] names) {
        HashMap<String, String> out = new HashMap<String, String>();

        for (String name : names) {

            if (map.containsKey(name)) {
                out.put(name, map.get(name));
            }
        }
        return out;
    }

    private void initPlatformSignature() {

        logger.debug(tag, "setSignature()");

        PackageManager manager = getContext().getPackageManager();
        // SIGNATURE_MATCH means both packages carry the same certificates; any other result leaves
        // platformSignature false.
        int state = manager.checkSignatures("android", getContext().getPackageName());

        platformSignature = state == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Sorts the requested names into states on currentRequest: 0 for held, 1 for not held, 2 for
     * not held and not to be prompted. Names to prompt go to the system, with code 1 when some
     * names are in state 2 so the result handler follows with the dialog, else code 0; when no
     * name can be prompted, the settings dialog opens at once.
     */
    private void requestPermissionsInternal(int request, boolean fromActivity, String title, HashMap<String, String> permissions) {

        if (permissions != null && permissions.size() > 0) {

            logger.debug(tag, "privateRequestPermissions : " + request + " " + fromActivity + " " + title + " " + permissions.keySet().toString());

            // Replaces any earlier request; every later callback sees only this one.
            currentRequest = new RequestState(request, fromActivity, title, permissions);

            Set<String> permissionNames = permissions.keySet();

            ArrayList<String> result = new ArrayList<String>();

            for (String name : permissionNames) {

                // Without an activity nothing is checked, so the request ends as if every name
                // were held.
                if (activity != null) {

                    if (activity.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                        currentRequest.setPermissionState(name, 1);
                        result.add(name);
                    }
                }
            }

            String[] deniedPermissions = new String[result.size()];
            result.toArray(deniedPermissions);

            if (deniedPermissions.length > 0) {

                List<String> pending = new ArrayList<>();
                List<String> states = new ArrayList<>();

                for (String name : deniedPermissions) {

                    // A name is prompted if it was never requested before or the system says a
                    // rationale should be shown; otherwise it is treated as no longer promptable
                    // and set to state 2.
                    boolean first = isFirstTimeCheck(name);

                    if (first || (activity != null && activity.shouldShowRequestPermissionRationale(name))) {
                        pending.add(name);
                    } else {
                        currentRequest.setPermissionState(name, 2);
                        states.add(name);
                    }
                    // Marked after the check, so the first-time test for this name reads false
                    // from the next request on.
                    markRequested(name);
                }

                int pendingLength = pending.size();
                int statesLength = states.size();

                if (activity != null) {

                    if (pendingLength > 0) {
                        String[] pendingPermissions = new String[pendingLength];
                        pending.toArray(pendingPermissions);

                        currentRequest.setPending(pendingPermissions, true);

                        // Code 1 tells onRequestPermissionsResult that some names are in state 2
                        // and still need the settings dialog; code 0 means the prompt's result is
                        // final.
                        if (statesLength > 0) {
                            activity.requestPermissions(pendingPermissions, 1);
                        } else {
                            activity.requestPermissions(pendingPermissions, 0);
                        }
                    } else {
                        // Every denied name is in state 2 here, so all are flagged pending and all
                        // are listed in the dialog.
                        currentRequest.setPending(deniedPermissions, true);
                        showPermissionDialog(filterMap(permissions, deniedPermissions));
                    }
                }
            } else {
                logger.verbose(tag, "All permissions are grated");
            }
        } else {
            logger.error(tag, "permissions : [ " + permissions + "]");
        }
    }

    /**
     * Platform-signed apps open the permission manager screen for this package via an extra;
     * others open the app details page addressed by a package: URI.
     */
    private void configureIntent(Intent intent) {

        if (platformSignature) {
            intent.setAction("android.intent.action.MANAGE_APP_PERMISSIONS");
            intent.putExtra("android.intent.extra.PACKAGE_NAME", getContext().getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
            intent.setData(uri);
        }
        intent.addFlags(8192);
    }

    private void showPermissionDialog(HashMap<String, String> permissions) {

        logger.debug(tag, "privateShowPermissionDialog : keySet : " + permissions.keySet());
        logger.debug(tag, "privateShowPermissionDialog : values : " + permissions.values());

        // Builds a dialog only when none is up and an activity exists; a call while one is showing
        // just logs.
        if (dialog == null && activity != null) {

            String title = getDialogMessage();

            PermissionDialogBuilder builder = new PermissionDialogBuilder(activity);
            builder.setPermissionList(currentRequest.fromActivity, permissions);
            builder.setTitleWithHighlight(title, currentRequest.title);
            builder.setPositiveButton(getContext().getString(StringRes.button_settings), new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    logger.debug("", "onPositiveButtonClicked()");

                    PermissionManager.this.dialog.dismiss();

                    // Started with code 255; onActivityResult ignores the codes it is given and
                    // rechecks every name, so passing this result there reports the outcome.
                    Intent intent = new Intent();
                    configureIntent(intent);

                    try {
                        activity.startActivityForResult(intent, 255);
                    } catch (SecurityException exception) {
                        exception.printStackTrace();
                        Toast.makeText(activity, "Check Signature error", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Requests marked fromActivity get the cancel label, all others the later label.
            String negative = "";
            if (currentRequest.fromActivity) {
                negative = activity.getResources().getString(StringRes.button_cancel);
            } else {
                negative = activity.getResources().getString(StringRes.button_later);
            }

            builder.setNegativeButton(negative, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    logger.debug("", "onNegativeButtonClickded()");

                    PermissionManager.this.dialog.dismiss();

                    ArrayList<String> denied = new ArrayList<String>();
                    ArrayList<String> granted = new ArrayList<String>();

                    // Same classification as the broadcast receiver: state 0 and pending is
                    // granted, any nonzero state is denied.
                    for (PermissionEntry entry : currentRequest.getEntries()) {

                        if (entry.getState() == 0) {

                            if (entry.isPending()) {
                                granted.add(entry.getName());
                            }
                        } else {
                            denied.add(entry.getName());
                        }
                    }

                    String[] deniedPermissions = new String[denied.size()];
                    String[] grantedPermissions = new String[granted.size()];

                    callback.onResult(granted.toArray(grantedPermissions), denied.toArray(deniedPermissions));
                }
            });

            // Clearing the field on every dismissal, from either button, lets a later request show
            // a new dialog.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PermissionManager.this.dialog = null;
                }
            });

            dialog = builder.create();
            // Neither back nor an outside touch closes it, so one of the two buttons must be
            // pressed, and each one either reports or opens settings.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        } else {
            logger.error(tag, "mDialog is already showing");
        }
    }

    private void logOsVersion() {
        logger.debug(tag, "OS Version is : " + Build.VERSION.SDK_INT);
    }

    /**
     * Reads a per-name boolean from the "perm" preferences; a name never written defaults to true
     * and markRequested sets it false, so only the first request for a name returns true until the
     * app's data is cleared.
     */
    private boolean isFirstTimeCheck(String permission) {

        SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        boolean isRuntimePermitted = prefs.getBoolean(permission, true);
        logger.verbose(tag, "isFristTimeOfCheckRuntimePermission : " + permission + " > " + isRuntimePermitted);

        return isRuntimePermitted;
    }

    /**
     * Returns true at the first name that the activity does not hold, or, failing that, the
     * service does not hold; null or empty input returns false.
     */
    private boolean hasDeniedPermission(String[] permissions) {

        boolean denied = true;

        if (permissions != null && permissions.length >= 1) {

            for (String permission : permissions) {

                if ((activity != null && (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)) ||
                        service != null && (service.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)) {

                    logger.info(tag, "Denied permission : " + permission);

                    return denied;
                }
            }
        }
        return false;
    }

    /**
     * Chooses by the request value the caller passed to requestPermissions, not the system
     * prompt's code: 1 selects the application wording and any other value the function wording,
     * each with a variant when platformSignature is true.
     */
    private String getDialogMessage() {

        String title = null;

        switch (currentRequest.requestCode) {
            case 1:
                if (platformSignature) {
                    title = getContext().getString(StringRes.request_permissions_application_with_platform_signature);
                } else {
                    title = getContext().getString(StringRes.request_permissions_application);
                }
                break;
            case 0:
            default:
                if (platformSignature) {
                    title = getContext().getString(StringRes.request_permissions_function_with_platform_signature);
                } else {
                    title = getContext().getString(StringRes.request_permissions_function);
                }
                break;
        }
        return title;
    }

    /**
     * Values are null because the public request methods take no descriptions; a duplicated name
     * collapses into one key.
     */
    private HashMap<String, String> toPermissionMap(String[] names) {
        HashMap<String, String> map = new HashMap<String, String>();

        for (String name : names) {
            map.put(name, null);
        }
        return map;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    private void markRequested(String name) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(name, false);
        editor.apply();
    }

    private Context getContext() {
        return activity != null ? activity : service;
    }

    /**
     * Ignores its arguments and recomputes from currentRequest: pending names are reported granted
     * or denied by a live check, and other names appear only when not held. Example: A pending and
     * now granted, B pending and still denied, C held from the start gives granted [A], denied
     * [B].
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        logger.debug(tag, "onActivityResult : " + requestCode + " , " + resultCode + " , " + data);

        final ArrayList<String> denied = new ArrayList<String>();
        final ArrayList<String> granted = new ArrayList<String>();

        try {

            for (PermissionEntry entry : currentRequest.getEntries()) {

                logger.debug(tag, "Result :  " + entry.getName() + " : " + entry.getState() + " : " + entry.isPending());

                Context context = getContext();

                if (entry.isPending()) {

                    if (context.checkSelfPermission(entry.getName()) == PackageManager.PERMISSION_GRANTED) {
                        granted.add(entry.getName());
                    } else {
                        denied.add(entry.getName());
                    }
                } else {

                    if (context.checkSelfPermission(entry.getName()) != PackageManager.PERMISSION_GRANTED) {
                        denied.add(entry.getName());
                    }
                }
            }

            String[] deniedPermissions = new String[denied.size()];
            String[] grantedPermissions = new String[granted.size()];

            callback.onResult(granted.toArray(grantedPermissions), denied.toArray(deniedPermissions));
        } catch (NullPointerException exception) {
            // A null currentRequest before any request, or a null listener, lands here; the trace
            // is printed and the listener is not called.
            exception.printStackTrace();
        }
    }

    /**
     * Needs an activity and API 23 or later, where runtime permissions exist; otherwise it only
     * logs.
     */
    public void requestPermissions(int request, boolean fromActivity, String title, String permission) {

        logger.debug(tag, "requestPermissions : " + request + " " + fromActivity + " " + title + " " + permission);

        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            HashMap<String, String> permissions = new HashMap<>();
            permissions.put(permission, null);

            requestPermissionsInternal(request, fromActivity, title, permissions);
        } else {
            logger.error(tag, "Activity is null or OS verions : " + Build.VERSION.SDK_INT);
        }
    }

    /**
     * Same as the single-name form; the array becomes a map with null values, so duplicates
     * collapse.
     */
    public void requestPermissions(int request, boolean fromActivity, String title, String[] permissions) {

        logger.debug(tag, "requestPermissions : " + request + " " + fromActivity + " " + title + " " + Arrays.toString(permissions));

        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissionsInternal(request, fromActivity, title, toPermissionMap(permissions));
        } else {
            logger.error(tag, "Activity is null or OS verions : " + Build.VERSION.SDK_INT);
        }
    }

    /**
     * Takes the system prompt's result, pairing permissions and results by index, so results must
     * be at least as long as permissions.
     */
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {

        logger.debug(tag, "onRequestPermissionsResult : " + request + " " + Arrays.toString(permissions) + " " + Arrays.toString(results));

        if (activity != null) {

            List<String> denied = new ArrayList<>();
            List<String> granted = new ArrayList<>();

            for (int i = 0, length = permissions.length; i < length; i++) {

                if (results[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permissions[i]);
                } else {
                    granted.add(permissions[i]);
                }
            }

            // The request value here is the code given to activity.requestPermissions, 0 or 1, not
            // the caller's request value.
            switch (request) {

                case 1:
                    List<String> states = new ArrayList<>();

                    // Rechecks every name that was in state 1 or 2 before the prompt; names still
                    // not held and with no rationale to show become state 2 and form the dialog's
                    // list, while names just granted drop out.
                    for (String name : currentRequest.getDeniedPermissions()) {

                        if (activity.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                            if (!activity.shouldShowRequestPermissionRationale(name)) {
                                currentRequest.setPermissionState(name, 2);
                                states.add(name);
                            }
                        }
                    }

                    String[] denyAndNoAskAgainnPermissions = new String[states.size()];
                    states.toArray(denyAndNoAskAgainnPermissions);

                    currentRequest.setPending(denyAndNoAskAgainnPermissions, true);

                    HashMap<String, String> map = currentRequest.getPermissionMap();
                    showPermissionDialog(filterMap(map, denyAndNoAskAgainnPermissions));

                    break;
                // Code 0 reports the prompt's own arrays directly, without reading currentRequest.
                case 0:
                default:
                    String[] deniedPermissions = new String[denied.size()];
                    String[] grantedPermissions = new String[granted.size()];

                    callback.onResult(granted.toArray(grantedPermissions), denied.toArray(deniedPermissions));
                    break;
            }
        } else {
            logger.error(tag, "Activity is null");
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so false is returned without checking.
     */
    public boolean isPermissionDenied(String permission) {

        logger.debug(tag, "isPermissionDenied : " + permission);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return hasDeniedPermission(new String[]{permission});
    }

    public boolean isPermissionDenied(String[] permissions) {

        logger.debug(tag, "isPermissionDenied : " + Arrays.toString(permissions));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return hasDeniedPermission(permissions);
    }

    /**
     * One requested name with its description value, its state (0 held at request time, 1 not
     * held, 2 not held and not promptable) and whether it was sent to the prompt or the dialog.
     */
    private class PermissionEntry {
        private String name;
        private String value;
        private int state;
        private boolean pending;

        PermissionEntry(String name, String value, int state, boolean pending) {
            this.name = name;
            this.value = value;
            this.state = state;
            this.pending = pending;

            logger.debug("", "Permission : " + name + " , " + value + " , " + state + " , " + pending);
        }

        String getName() {
            return name;
        }

        void setState(int state) {
            this.state = state;
        }

        void setPending(boolean pending) {
            this.pending = pending;
        }

        String getValue() {
            return value;
        }

        int getState() {
            return state;
        }

        boolean isPending() {
            return pending;
        }
    }

    /**
     * The shared record of the latest request; entries follow the HashMap's key order, and the
     * code, flag and title come from the public request call.
     */
    private class RequestState {
        final int requestCode;
        final boolean fromActivity;
        final String title;
        private final ArrayList<PermissionEntry> entries = new ArrayList<>();

        RequestState(int requestCode, boolean fromActivity, String title, HashMap<String, String> permissions) {

            this.requestCode = requestCode;
            this.fromActivity = fromActivity;
            this.title = title;

            for (String key : permissions.keySet()) {
                String value = permissions.get(key);
                PermissionEntry entry = new PermissionEntry(key, value, 0, false);
                entries.add(entry);
            }
        }

        /**
         * Linear search by name; an unknown name only logs, so no entry is ever added after
         * construction.
         */
        void setPermissionState(String name, int state) {

            int index = -1;

            for (int i = 0, length = entries.size(); i < length; i++) {

                if (entries.get(i).getName().equals(name)) {
                    index = i;
                    break;
                }
            }

            if (index > -1) {
                entries.get(index).setState(state);
            } else {
                logger.error("", "No permission");
            }
        }

        /**
         * Applies the flag to each given name in turn; an empty array changes nothing and unknown
         * names only log.
         */
        void setPending(String[] permissions, boolean pending) {

            for (String permission : permissions) {

                int index = -1;

                for (int i = 0, size = entries.size(); i < size; i++) {

                    if (entries.get(i).getName().equals(permission)) {
                        index = i;
                        break;
                    }
                }

                if (index > -1) {
                    entries.get(index).setPending(pending);
                } else {
                    logger.error("", "No permission");
                }
            }
        }

        /**
         * Returns the names in any nonzero state, in entry order.
         */
        String[] getDeniedPermissions() {

            ArrayList<String> denied = new ArrayList<String>();

            for (int i = 0, length = entries.size(); i < length; i++) {

                if (entries.get(i).getState() != 0) {
                    denied.add(entries.get(i).getName());
                }
            }
            String[] deniedPermissions = new String[denied.size()];
            denied.toArray(deniedPermissions);

            return deniedPermissions;
        }

        /**
         * Rebuilds the name-to-value pairs so filterMap can cut them down to the dialog's names.
         */
        HashMap<String, String> getPermissionMap() {

            HashMap<String, String> map = new HashMap<String, String>();

            for (int i = 0, length = entries.size(); i < length; i++) {
                map.put(entries.get(i).getName(), entries.get(i).getValue());
            }
            return map;
        }

        /**
         * The array is new, but its elements are the live entries, so changes made through them
         * affect this request.
         */
        PermissionEntry[] getEntries() {

            PermissionEntry[] array = new PermissionEntry[entries.size()];
            entries.toArray(array);

            return array;
        }
    }
}
