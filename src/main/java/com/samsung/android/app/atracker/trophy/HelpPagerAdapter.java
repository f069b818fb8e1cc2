/*
 * Feeds a ViewPager with help pages, each built from one icon, one title and one body resource
 * chosen by page position from three parallel arrays. The pager calls getCount, then
 * instantiateItem to inflate a page, fill it and attach it to the container. The returned view
 * itself serves as the page key, so isViewFromObject matches by identity and destroyItem detaches
 * that same view.
 */
package com.samsung.android.app.atracker.trophy;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.app.atracker.R;

public class HelpPagerAdapter extends PagerAdapter implements View.OnClickListener {
    /**
     * All three arrays are read at the same index, and the page count comes from this one, so they
     * must keep the same length and order; each holds seven entries.
     */
    private int[] icon_ids = {
            R.drawable.first_launch_led, R.drawable.first_launch_step, R.drawable.first_launch_data,
            R.drawable.first_launch_time, R.drawable.first_launch_trophy, R.drawable.first_launch_alarm,
            R.drawable.first_launch_setting
    };
    private int[] title_ids = {
            R.string.act_header_abb_help_connect_tracker, R.string.act_header_abb_help_title_set_goals,
            R.string.act_header_abb_help_title_mode, R.string.act_header_abb_help_title_challenge,
            R.string.act_header_abb_help_title_medals, R.string.act_header_abb_help_title_notifications,
            R.string.act_header_abb_help_deregister
    };

    private int[] body_ids = {
            R.string.act_body_abb_help_connect, R.string.act_body_abb_help_set_goals,
            R.string.act_body_abb_help_change_mode, R.string.act_body_abb_help_challenge,
            R.string.act_body_abb_help_medals, R.string.act_body_abb_help_notifications,
            R.string.act_body_abb_help_deregister
    };
    private LayoutInflater inflater;

    public HelpPagerAdapter(Context context, LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public int getCount() {

        return icon_ids.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent so that the explicit addView below is the only attach; passing
        // the container as root would attach the page during inflation as well.
        View helpLayout = inflater.inflate(R.layout.help_view_page, null);
        ImageView helpIcon = (ImageView) helpLayout.findViewById(R.id.help_image);
        TextView helpTitle = (TextView) helpLayout.findViewById(R.id.help_title);
        TextView helpBody = (TextView) helpLayout.findViewById(R.id.help_body);

        helpIcon.setImageResource(icon_ids[position]);
        helpTitle.setText(title_ids[position]);
        helpBody.setText(body_ids[position]);

        ((ViewPager) container).addView(helpLayout);
        // Returning the view rather than a separate key object is what lets isViewFromObject and
        // destroyItem work by simple identity and cast.
        return helpLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    @Override
    public void onClick(View v) {
    }
}
