/*
 * Extends AlertDialog.Builder with two setup steps: a custom title in which one phrase is shown in
 * bold, and a content view that lists permissions through PermissionListAdapter. Both steps
 * inflate layouts with the Activity's inflater and pass them to the builder, so they affect
 * dialogs created after the call.
 */
package com.samsung.android.lib.permissionlib.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.lib.permissionlib.PermissionLibResources;
import com.samsung.android.lib.permissionlib.log.Logger;
import com.samsung.android.lib.permissionlib.view.adapter.PermissionListAdapter;

import java.util.Map;

public class PermissionDialogBuilder extends AlertDialog.Builder {
    private final String TAG = "PermissionDialogBuilder";

    private final Activity activity;
    private final Logger logger = new Logger();

    public PermissionDialogBuilder(Activity activity) {
        super(activity);

        this.activity = activity;
    }

    public void setTitleWithHighlight(String titleFmt, String highlightPhrase) {
        logger.debug(TAG, "setTitle : " + titleFmt + " , " + highlightPhrase);

        // titleFmt takes the phrase through String.format. For "Allow %s to access" and "Camera",
        // the text is "Allow Camera to access" and the bold span runs from 6 to 12. If the phrase
        // also appears earlier in the format text, that first occurrence is bolded instead.
        String titleStr = String.format(titleFmt, highlightPhrase);

        Spannable title = new SpannableStringBuilder(titleStr);
        ((SpannableStringBuilder) title)
                .setSpan(new StyleSpan(Typeface.BOLD),
                        titleStr.indexOf(highlightPhrase), titleStr
                                .indexOf(highlightPhrase)
                                + highlightPhrase.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogTitle = inflater.inflate(
                PermissionLibResources.LayoutRes.dialog_title, null);

        ((TextView) dialogTitle
                .findViewById(PermissionLibResources.IdRes.tv_title))
                .setText(title);

        // setCustomTitle replaces the builder's standard title with the inflated view.
        super.setCustomTitle(dialogTitle);
    }

    public void setPermissionList(boolean hideContentText,
                                  Map<String, String> permissionStringMap) {
        // A null map only logs an error and does not change the builder's content view.
        if (permissionStringMap != null) {
            logger.debug(TAG, "setContentView : " + hideContentText + " , "
                    + permissionStringMap.keySet());

            LayoutInflater inflater = activity.getLayoutInflater();

            View dialogContent = inflater
                    .inflate(PermissionLibResources.LayoutRes.dialog_content,
                            null);

            ListView listView = (ListView) dialogContent
                    .findViewById(PermissionLibResources.IdRes.lv_permissionList);
            PermissionListAdapter listAdapter = new PermissionListAdapter(activity,
                    permissionStringMap);

            listView.setAdapter(listAdapter);
            // The list is disabled and has no divider, so its rows only display the permissions
            // and do not respond to clicks.
            listView.setEnabled(false);
            listView.setDivider(null);

            // The content text's visibility is set in both branches, so the flag alone decides it.
            if (hideContentText) {
                dialogContent
                        .findViewById(PermissionLibResources.IdRes.tv_contentText)
                        .setVisibility(View.GONE);
            } else {
                dialogContent
                        .findViewById(PermissionLibResources.IdRes.tv_contentText)
                        .setVisibility(View.VISIBLE);
            }

            setView(dialogContent);
        } else {
            logger.error(TAG, "permissionMap is null");
        }
    }
}
