/*
 * Binds a list of Friend records into ranked rows, each showing rank, time, speed and distance,
 * with a marker on the logged-in member's own row and an avatar that opens that member's home
 * screen when tapped. The adapter keeps the caller's list rather than a copy, so the owning screen
 * changes that list and then calls notifyDataSetChanged. A separate selection list is filled and
 * cleared by checkAll and uncheckAll, but getView does not read it.
 */
package com.telmetia.app.view.sport;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altario.app.util.DownloadUtil;
import com.altario.app.util.NumUtil;
import com.altario.app.util.Validator;
import com.telmetia.app.MyApplication;
import com.telmetia.app.R;
import com.telmetia.app.entity.Friend;
import com.telmetia.app.entity.LoginConfig;
import com.telmetia.app.util.ViewUtil;
import com.telmetia.app.view.BaseRunnerActivity;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class CompetitionAdapter extends BaseAdapter {


    private LayoutInflater mInflater;
    private BaseRunnerActivity mContext;
    /**
     * Holds the caller's list object itself, so rows reflect whatever the owner has put in it at
     * the last notifyDataSetChanged.
     */
    List<Friend> mListData = null;
    /**
     * Selected friends; it only changes through checkAll and uncheckAll.
     */
    List<Friend> mListSelected = new ArrayList<Friend>();
    private MyApplication mApp;
    private LoginConfig mLogin;

    /**
     * The login config is read once here, so a later login change is not seen by rows bound
     * afterwards.
     */
    public CompetitionAdapter(BaseRunnerActivity context, List<Friend> list) {
        mContext = context;
        mListData = list;
        mInflater = LayoutInflater.from(mContext);
        mApp = (MyApplication) mContext.getApplication();
        mLogin = mApp.getLoginConfig();
    }

    public List<Friend> getDataSelected() {
        return mListSelected;
    }


    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The holder is created only for a newly inflated row and reused through the tag when
            // the row is recycled.
            convertView = mInflater.inflate(R.layout.list_item_complete, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Friend f = mListData.get(position);
        // Rank is one-based: position 0 is shown as rank 1.
        ViewUtil.setRankNum(position + 1, holder.iv_icon, holder.tv_rank);
        holder.tv_time.setText(f.getTimeByFormat(f.time));
        holder.tv_speed.setText(f.speed + " km/h");
        holder.tv_distance.setText(NumUtil.format(f.distance, 2) + " km");
        // memberid must be non-null here; the check marks only the row whose member id matches the
        // logged-in id.
        if (f.memberid.equals(mLogin.getId())) {
            holder.iv_my_score.setVisibility(View.VISIBLE);
        } else {
            holder.iv_my_score.setVisibility(View.INVISIBLE);
        }
        String url = f.getHeadUrl(mApp);
        // With no avatar URL, the default head image is set so a recycled row does not keep the
        // previous friend's picture.
        if (Validator.isNotEmpty(url)) {
            DownloadUtil.loadImage(holder.iv_head, url, null, R.mipmap.head_default, R.mipmap.head_default);
        } else {
            holder.iv_head.setImageResource(R.mipmap.head_default);
        }

        // The listener is set again on every bind so a recycled row opens the friend now shown in
        // it, not an earlier one.
        holder.iv_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ViewUtil.toUserHomeActivity(mContext, f.name, f.memberid);
            }
        });

        return convertView;
    }



    public class ViewHolder {
        @ViewInject(id = R.id.iv_head)
        public ImageView iv_head;
        @ViewInject(id = R.id.iv_icon)
        public ImageView iv_icon;

        @ViewInject(id = R.id.iv_my_score)
        public ImageView iv_my_score;
        @ViewInject(id = R.id.tv_rank)
        public TextView tv_rank;
        @ViewInject(id = R.id.tv_time)
        public TextView tv_time;

        @ViewInject(id = R.id.tv_distance)
        public TextView tv_distance;

        @ViewInject(id = R.id.tv_speed)
        public TextView tv_speed;

        public ViewHolder(View convertView) {
            // Fills the annotated fields by resolving each id inside the inflated row.
            FinalActivity.initInjectedView(this, convertView);
        }
    }

    public void uncheckAll() {
        mListSelected.clear();
        notifyDataSetChanged();
    }

    public boolean isAllChecked() {
        // Only the two counts are compared, so two empty lists also count as all checked.
        if (mListSelected.size() == mListData.size()) {
            return true;
        } else {
            return false;
        }
    }

    public void checkAll() {
        // Cleared first so that calling checkAll twice does not add each friend twice.
        mListSelected.clear();
        mListSelected.addAll(mListData);
        notifyDataSetChanged();
    }

    public int getCheckedItemCount() {
        return mListSelected.size();
    }

}
