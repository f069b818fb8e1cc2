/*
 * Turns a map from permission names to optional messages into list rows. The constructor looks up
 * each permission's group through the PackageManager and stores the group label, the group icon
 * and the message in three parallel arrays. getView then draws row i from slot i of those arrays.
 * It tints the icon with the theme's colorPrimaryDark and picks single-line or two-line sizing by
 * whether the message is null. getItem and getItemId return fixed values, so rows are read only
 * through getView.
 */
package com.samsung.android.lib.permissionlib.view.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.lib.permissionlib.PermissionLibResources;
import com.samsung.android.lib.permissionlib.log.Logger;

import java.util.Iterator;
import java.util.Map;

public class PermissionListAdapter extends BaseAdapter {
    private final String TAG = "PermissionListAdapter";

    private final Context context;

    /**
     * Parallel arrays: slot i of titles, messages and icons describes the same row, and only slots
     * below count are filled.
     */
    private final String[] titles;
    private final String[] messages;
    private final int[] icons;

    /**
     * Rows filled so far; it is raised only after all three arrays are written for an entry, so it
     * is both the next free slot and the row count.
     */
    private int count;

    private final Logger logger = new Logger();

    public PermissionListAdapter(Context context,
                                 Map<String, String> permissionStringMap) {
        super();

        // size bounds the arrays up front; getCount reports only the rows that were filled.
        int size = permissionStringMap.size();

        this.context = context;
        titles = new String[size];
        messages = new String[size];
        icons = new int[size];

        Iterator<String> keys = permissionStringMap.keySet().iterator();
        PackageManager pm = context.getPackageManager();

        // Each entry has its own try: an unknown permission or group name skips only that entry,
        // and the filled rows stay packed at the front of the arrays.
        Resources resources = this.context.getResources();

        // i counts entries visited and count counts entries kept. With three entries whose second
        // permission is unknown, the loop ends with count 2: rows 0 and 1 hold the first and third
        // entries, and slot 2 stays empty.
        for (int i = 0; keys.hasNext() && i < size; ++i) {
            String key = keys.next();
            String message = permissionStringMap.get(key);

            try {
                PermissionInfo permissionInfo = pm.getPermissionInfo(key,
                        PackageManager.GET_PERMISSIONS);

                PermissionGroupInfo permissionGroupInfo = pm
                        .getPermissionGroupInfo(permissionInfo.group,
                                PackageManager.GET_PERMISSIONS);

                // The title is the group's label, read through this context's Resources by its
                // labelRes id; the message may be null, which getView treats as a single-line row.
                titles[count] = resources.getString(permissionGroupInfo.labelRes);
                messages[count] = message;
                icons[count] = permissionGroupInfo.icon;
                ++count;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        // Only filled rows are reported, so getView is not asked for the empty trailing slots.
        return count;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        // A new row inflates the layout once and caches its child views in a ViewHolder on the
        // view's tag; a recycled row takes the holder back from the tag instead of searching
        // again.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater
                    .inflate(
                            PermissionLibResources.LayoutRes.dialog_content_list_item,
                            null);

            viewHolder = new ViewHolder();
            viewHolder.itemLayout = (RelativeLayout) view
                    .findViewById(PermissionLibResources.IdRes.rl_listItem);
            viewHolder.iconView = (ImageView) view
                    .findViewById(PermissionLibResources.IdRes.iv_icon);
            viewHolder.mainText = (TextView) view
                    .findViewById(PermissionLibResources.IdRes.tv_mainText);
            viewHolder.subText = (TextView) view
                    .findViewById(PermissionLibResources.IdRes.tv_subText);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Resources resources = context.getResources();

        // The theme's colorPrimaryDark tints the icon, with 0 as the fallback if the attribute is
        // absent; SRC_IN keeps the icon's shape and paints it in that color. The TypedArray is
        // recycled right after the color is read.
        Drawable icon = resources.getDrawable(icons[i], context.getTheme());
        TypedArray tintAttrs = context.obtainStyledAttributes(
                new int[] {android.R.attr.colorPrimaryDark});
        icon.setTint(tintAttrs.getColor(0, 0));
        tintAttrs.recycle();
        icon.setTintMode(PorterDuff.Mode.SRC_IN);
        viewHolder.iconView.setImageDrawable(icon);

        viewHolder.mainText.setText(titles[i]);

        final String message = messages[i];

        final int minHeightId;
        final int startMarginId;
        final int topMarginId;
        final int endMarginId;
        final int bottomMarginId;

        // A message makes the row two-line: subText is shown and the multi-line min height and
        // bottom margin are used. Without one, subText is hidden and the single-line values apply.
        // Start, top and end margins are the same in both cases.
        if (message != null) {
            viewHolder.subText.setVisibility(View.VISIBLE);
            viewHolder.subText.setText(message);

            minHeightId = PermissionLibResources.DimenRes.content_list_item_mulit_line_min_height;
            startMarginId = PermissionLibResources.DimenRes.content_view_margin_start;
            topMarginId = PermissionLibResources.DimenRes.content_view_margin_top;
            endMarginId = PermissionLibResources.DimenRes.content_view_margin_end;
            bottomMarginId = PermissionLibResources.DimenRes.content_list_mulit_line_margin_bottom;
        } else {
            viewHolder.subText.setVisibility(View.GONE);

            minHeightId = PermissionLibResources.DimenRes.content_list_item_single_line_min_height;
            startMarginId = PermissionLibResources.DimenRes.content_view_margin_start;
            topMarginId = PermissionLibResources.DimenRes.content_view_margin_top;
            endMarginId = PermissionLibResources.DimenRes.content_view_margin_end;
            bottomMarginId = PermissionLibResources.DimenRes.content_list_single_line_margin_bottom;
        }

        int minHeight = resources.getDimensionPixelOffset(minHeightId);
        int startMargin = resources.getDimensionPixelOffset(startMarginId);
        int topMargin = resources.getDimensionPixelOffset(topMarginId);
        int endMargin = resources.getDimensionPixelOffset(endMarginId);
        int bottomMargin = resources.getDimensionPixelOffset(bottomMarginId);

        // New layout params and a new min height are set on each call, so a recycled view from a
        // two-line row does not keep that row's sizing.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(startMargin, topMargin, endMargin, bottomMargin);

        viewHolder.itemLayout.setMinimumHeight(minHeight);
        viewHolder.itemLayout.setLayoutParams(lp);

        return view;
    }

    private class ViewHolder {
        RelativeLayout itemLayout;
        ImageView iconView;
        TextView mainText;
        TextView subText;
    }
}
