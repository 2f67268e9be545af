/*
 * Renders ranking rows, reusing row views through ViewHolder, whose fields afinal injects by id.
 * For each row it computes the displayed rank number from the row position and the user's own
 * rank. It also marks the user's row, loads the avatar from an absolute or base-prefixed path, and
 * opens that user's home page when the avatar is tapped. The constructor reads the picture base
 * URL and the user id from the application once.
 */
package com.telmetia.app.view.fragment;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altario.app.util.DownloadUtil;
import com.altario.app.util.Validator;
import com.telmetia.app.MyApplication;
import com.telmetia.app.R;
import com.telmetia.app.entity.SportRank;
import com.telmetia.app.util.ViewUtil;
import com.telmetia.app.view.MainActivity;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ListRankAdapter extends BaseAdapter {
	/**
	 * In ListRankFragment this list holds the user's own rank entry first, followed by the ranking
	 * page.
	 */
	List<SportRank> mListData = null;
	private MainActivity mContext;
	private LayoutInflater mInflater;
	/* 根据不同标签，显示不同的排名数字 */
	private String mType;

	private String myId;
	/**
	 * Base URL prefixed to picture paths that are not already absolute.
	 */
	private String mUrl;
	/* 接口数据中，我的排行为第几名 */
	private int mRankMy;

	public ListRankAdapter(String type, MainActivity context, List<SportRank> list, Integer myRank) {
		this.mContext = context;
		this.mListData = list;
		this.mType = type;
		this.mInflater = LayoutInflater.from(this.mContext);
		mUrl = ((MyApplication) context.getBaseApplication()).getPicSSO();
		myId = context.getBaseApplication().getLoginConfig().getUserId();
		// Unboxes the rank, so a null myRank throws NullPointerException.
		mRankMy = myRank.intValue();
	}

	public int getCount() {
		return mListData.size();
	}

	public Object getItem(int index) {
		return index;
	}

	public long getItemId(int index) {
		return index;
	}

	public View getView(final int pos, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_rank, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final SportRank f = mListData.get(pos);
		holder.tv_name.setText(f.name);
		ViewUtil.setSexUI(holder.iv_sex, f.sex);
		// 设置排名号
		int rank = 0;
		// Example with mRankMy 3: positions 0 to 4 show 3, 1, 2, 4, 5, so the first row carries
		// the user's rank and later rows skip that number; with mRankMy 1, positions simply show
		// pos + 1.
		if (mRankMy == 1) {
			rank = pos + 1;
		} else {
			if (pos == 0) {
				rank = mRankMy;
			} else {
				rank = pos >= mRankMy ? pos + 1 : pos;
			}
		}
		ViewUtil.setRankNum(rank, holder.iv_icon, holder.tv_rank);

		// myId must not be null, since equals is called on it.
		if (myId.equals(f.memberid)) {
			holder.iv_my_score.setVisibility(View.VISIBLE);
			holder.tv_desc.setTextColor(Color.RED);
		} else {
			holder.iv_my_score.setVisibility(View.INVISIBLE);
			holder.tv_desc.setTextColor(mContext.getResources().getColor(R.color.txt_gray));
		}
		holder.tv_desc.setText(f.getData(mType));
		String imgHead = f.picpath;
		if (Validator.isNotEmpty(imgHead)) {
			if (!imgHead.contains("http://") && !imgHead.contains("https://")) {
				imgHead = mUrl + imgHead;
			}
			DownloadUtil.loadImage(holder.iv_head, imgHead, null, R.mipmap.head_default, R.mipmap.head_default);
		} else {
			holder.iv_head.setImageResource(R.mipmap.head_default);
		}
		// The listener is set on every bind, so a reused row opens the user it now shows.
		holder.iv_head.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ViewUtil.toUserHomeActivity(mContext, f.name, f.memberid);
			}
		});
		return convertView;
	}

	/**
	 * Only redraws the rows from the current list.
	 */
	public void checkAll() {
		notifyDataSetChanged();
	}

	public class ViewHolder {
		@ViewInject(id = R.id.iv_icon)
		public ImageView iv_icon;
		@ViewInject(id = R.id.iv_sex)
		public ImageView iv_sex;
		@ViewInject(id = R.id.iv_my_score)
		public ImageView iv_my_score;
		@ViewInject(id = R.id.iv_head)
		public ImageView iv_head;

		@ViewInject(id = R.id.tv_name)
		public TextView tv_name;
		@ViewInject(id = R.id.tv_desc)
		public TextView tv_desc;
		@ViewInject(id = R.id.tv_rank)
		public TextView tv_rank;

		public ViewHolder(View convertView) {
			FinalActivity.initInjectedView(this, convertView);
		}
	}
}
