/*
 * Turns a list of Sport entries into ListView rows, reusing each inflated row through a ViewHolder
 * kept as the row's tag. getView colours a row by its type and picks the action button's label,
 * colour, visibility and enabled state from isjoin, the end and running state, the creator and the
 * free places. It then loads the main picture and fills the strip of participant heads. The click
 * listener, set once per holder, reads the Sport from the button's tag, asks for confirmation and
 * calls JoinSport, which sends the request on a background thread and updates the Sport and the
 * list on the UI thread. When a type 2 join succeeds, loadBsDjsDataAsyn also writes match times
 * into the shared SysConfig and saves it.
 */
package com.telmetia.app.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altario.app.core.MyCallback;
import com.altario.app.util.DialogUtil;
import com.altario.app.util.DownloadUtil;
import com.altario.app.util.Validator;
import com.telmetia.app.MyApplication;
import com.telmetia.app.R;
import com.telmetia.app.entity.BaseBeanRunners;
import com.telmetia.app.entity.DjsBean;
import com.telmetia.app.entity.LoginConfig;
import com.telmetia.app.entity.Sport;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.manager.SportManger;
import com.telmetia.app.util.ViewUtil;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SportListAdapter extends BaseAdapter {
	/**
	 * Shared across calls and reassigned by every getView, so it only ever points at the holder of
	 * the row being bound.
	 */
	private ViewHolder holder = null;
	private Activity context;
	private List<Sport> mListData;
	private LayoutInflater mInflater;
	private MyApplication mApp;
	private String mBaseUrl;
	private LoginConfig mLoginConfig;

	/**
	 * -1 matches no position, because positions start at 0, so no row is highlighted until
	 * setSelectItem is called.
	 */
	private int selectItem = -1;
	private int colorHd;
	private int colorBs;
	private int colorGray;

	@SuppressLint("NewApi")
	public SportListAdapter(Activity context, List<Sport> data) {
		this.context = context;
		this.mListData = data;
		this.mInflater = LayoutInflater.from(context);
		this.mLoginConfig = ((MyApplication) context.getApplication())
				.getLoginConfig();
		mApp = (MyApplication) context.getApplication();

		mBaseUrl = mApp.getPicSSO();

		// Colours are read once here rather than once per row; type 2 rows use colorBs, and other
		// rows use colorHd for the name and colorGray for the rest.
		colorHd = context.getResources().getColor(R.color.txt_blue_deep);
		colorBs = context.getResources().getColor(R.color.yellow);
		colorGray = context.getResources().getColor(R.color.txt_gray);
	}

	@Override
	public int getCount() {
		return this.mListData.size();
	}

	@Override
	public Sport getItem(int index) {
		return this.mListData.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the id, so ids are not stable if mListData is reordered.
		return index;
	}

	/**
	 * Read only inside getView, so the highlight moves only when rows are bound again.
	 */
	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated with no parent and its holder is stored as the tag; a recycled row
		// gets its holder back from the tag, and every field is set again below.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_sport, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Sport s = this.mListData.get(position);

		// Type 2 rows get the yellow text, the other background and an organiser label; any other
		// type gets a creator label.
		if (s.type == 2) {
			holder.llayout.setBackgroundResource(R.xml.bg_gray_white);
			holder.tv_name.setTextColor(colorBs);
			holder.tv_time.setTextColor(colorBs);
			holder.tv_num_joined.setTextColor(colorBs);
			holder.tv_desc.setTextColor(colorBs);
			holder.tv_name.setText("主办单位：" + s.name);
		} else {
			holder.llayout.setBackgroundResource(R.xml.bg_white_gray);
			holder.tv_name.setTextColor(colorHd);
			holder.tv_time.setTextColor(colorGray);
			holder.tv_num_joined.setTextColor(colorGray);
			holder.tv_desc.setTextColor(colorGray);
			holder.tv_name.setText("创建者：" + s.name);
		}

		if(s.getHeadUrl(mApp)!=null){
			DownloadUtil.loadImage(holder.iv_photo, s.getHeadUrl(mApp),
					R.mipmap.head_default, R.mipmap.head_default,
					R.mipmap.head_default);
		}

		holder.tv_time.setText(s.getTimeRange());

		holder.tv_num_joined.setText(s.rcount + " 人参加");
		holder.tv_desc.setText("描述：" + s.decription);
		// The click listener reads the Sport from this tag, so a recycled button always acts on
		// the item it currently shows.
		holder.btn_do.setTag(s);

		ViewUtil.setSexUI(holder.iv_sex, s.sex);

		int txt_gray = mApp.getResources().getColor(R.color.txt_gray);
		// Start disabled and in the layout's red because the row may be recycled; only the joinable
		// branch below enables the button.
		holder.btn_do.setEnabled(false);
		holder.btn_do.setTextColor(mApp.getResources().getColor(R.color.red));

		// A blank isjoin gives a status label only: ended in gray, otherwise running or not
		// started in the layout's red, and the button stays disabled.
		if (Validator.isBlank(s.isjoin)) {
			holder.btn_do.setVisibility(View.INVISIBLE);
			if (s.isOver()) {
				holder.btn_do.setVisibility(View.VISIBLE);
				holder.btn_do.setText("已结束");
				holder.btn_do.setTextColor(txt_gray);
			} else if (s.isRunning()) {
				holder.btn_do.setText("进行中");
				holder.btn_do.setVisibility(View.VISIBLE);
			} else {
				holder.btn_do.setText("未开始");
				holder.btn_do.setVisibility(View.VISIBLE);
			}
		} else if (s.isOver()) {
			holder.btn_do.setVisibility(View.VISIBLE);
			holder.btn_do.setText("已结束");
			holder.btn_do.setTextColor(txt_gray);
		} else if (!"1".equals(s.isjoin) && !s.memberId.equals(mLoginConfig.getUserId())) {
			if ("0".equals(s.isjoin)) {
				if (s.canJoin()) {
					holder.btn_do.setVisibility(View.VISIBLE);
					holder.btn_do.setText("加入");
					holder.btn_do.setTextColor(txt_gray);
					holder.btn_do.setEnabled(true);
				} else {
					holder.btn_do.setVisibility(View.VISIBLE);
					holder.btn_do.setText("满员");
					holder.btn_do.setTextColor(txt_gray);
					
				}
			} else{
				holder.btn_do.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.btn_do.setVisibility(View.VISIBLE);
			holder.btn_do.setText("已加入");
			holder.btn_do.setTextColor(Color.RED);
		}

		// A picpath starting with "http" is used as it is; otherwise it is appended to mBaseUrl,
		// e.g. "/a.jpg" becomes mBaseUrl + "/a.jpg". A blank picpath shows the default head.
		if (!Validator.isBlank(s.picpath)) {
			String url;
			if (s.picpath.indexOf("http") == 0) {
				url = s.picpath;
			} else {
				url = mBaseUrl + s.picpath;
			}
			DownloadUtil.loadImage(holder.iv_photo, url, R.mipmap.head_default,
					R.mipmap.head_default, R.mipmap.head_default);
		} else {
			holder.iv_photo.setImageResource(R.mipmap.head_default);
		}

		setUIHeadList(holder.ll_list_head, s.picList);

		// Every row sets its own background, so a recycled row never keeps an old highlight.
		if (this.selectItem == position) {
			// 设置选中的行的背景
			convertView.setBackgroundResource(R.color.gray_light_bg);

		} else {
			convertView.setBackgroundResource(R.drawable.bg_white_gray);
		}

		return convertView;

	}

	/**
	 * Hides every child first, so a row with fewer pictures shows none from its last use. It then
	 * fills from the last child backward: with 5 children and 2 pictures, picture 0 goes into
	 * child 4 and picture 1 into child 3. If there are more pictures than children, the index goes
	 * below zero; those entries fail inside the try and are skipped with a stack trace.
	 */
	private void setUIHeadList(LinearLayout ll_list_head,
			List<Sport.Head> picList) {
		int size = ll_list_head.getChildCount();
		for (int i = 0; i < size; i++) {
			ll_list_head.getChildAt(i).setVisibility(View.GONE);
		}

		if (picList != null) {
			// 头像从最后一个子视图开始向前填充
			for (int i = 1; i <= picList.size(); i++) {
				int index = size - i;

				try {
					ImageView iv = (ImageView) ll_list_head.getChildAt(index);
					iv.setVisibility(View.VISIBLE);
					String pic =   picList.get(i-1).picpath ;
					// Unlike the main picture, any path that contains "http" anywhere is used as
					// it is; other paths are appended to mBaseUrl.
					if(pic==null||pic.indexOf("http")<0){
						pic = mBaseUrl +  pic  ;
					}
					DownloadUtil.loadImage(iv, pic,
							R.mipmap.head_default, R.mipmap.head_default,
							R.mipmap.head_default);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

	}

	/**
	 * Does the join on a new thread and applies the result through runOnUiThread, because the
	 * views and mListData are touched only on the UI thread.
	 */
	private void JoinSport(final TextView btn_do, final Sport s) {
		new Thread() {
			BaseBeanRunners result;

			public void run() {
				final String memberId = mApp.getLoginConfig().getUserId();
				String pwd = mApp.getLoginConfig().getPassword();
				result = SportManger.joinSport(memberId, pwd, s.indexid);
				context.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// On success the Sport itself is changed: isjoin becomes "1", rcount goes
						// up by one ("3" becomes "4"), and the current user's head is added to
						// picList. The toast with errorDesc is shown whether or not the join
						// succeeded.
						if (result.isSuccess()) {
							btn_do.setText("已加入");

							if(s.type==2){
								loadBsDjsDataAsyn(memberId);

							}

							s.isjoin = "1";
							s.rcount = String.valueOf(Integer.parseInt(s.rcount) + 1);

							Sport.Head h = s.new Head();
							h.memberid = mApp.getSysConfig().getMemberId();
							h.picpath = mApp.getSysConfig().getPicpath();
							s.picList.add(h);
							
							// Binds the rows again, so this row now takes the joined branch and
							// shows the added head.
							notifyDataSetChanged();
						}

						DialogUtil.showToasMsg(context, result.errorDesc);
					}
				});

			}

		}.start();

	}
	
	/**获取不拖动排行信息
	 * @param memberId
	 */
	private void loadBsDjsDataAsyn(final String memberId) {
		// Fetches the rank on a new thread, then updates SysConfig on the UI thread.
		new Thread(){
			public void run() {
				final DjsBean bean = SportManger.djsBsRank(memberId);
				
				context.runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						SysConfig mSysConfig = mApp.getSysConfig();
						// Both branches save. A failure overwrites the stored match times and name
						// with empty strings, so no old values stay in SysConfig.
						if(bean.isSuccess()){
	        				mSysConfig.setLatestMatchTime(bean.getLatestMatchTime());
	        				mSysConfig.setMatchEndTime(bean.getMatchEndTime());
	        				mSysConfig.setHdmc(bean.getHdmc());
	        				mApp.saveSysConfig(mSysConfig);
	        			}else{
	        				//作废之前获取的时间
	        				mSysConfig.setLatestMatchTime("");
	        				mSysConfig.setMatchEndTime("");
	        				mSysConfig.setHdmc("");
	        				mApp.saveSysConfig(mSysConfig);
	        			}
					}
				});
			}
		}.start();
	}

	/**
	 * Inner, not static, so its listener can reach context and JoinSport on the adapter.
	 */
	public class ViewHolder {

		@ViewInject(id = R.id.iv_photo)
		public ImageView iv_photo;

		@ViewInject(id = R.id.iv_sex)
		public ImageView iv_sex;

		@ViewInject(id = R.id.btn_do)
		public TextView btn_do;

		@ViewInject(id = R.id.tv_name)
		public TextView tv_name;
		@ViewInject(id = R.id.tv_time)
		public TextView tv_time;
		@ViewInject(id = R.id.tv_num_joined)
		public TextView tv_num_joined;
		@ViewInject(id = R.id.tv_desc)
		public TextView tv_desc;

		@ViewInject(id = R.id.ll_list_head)
		public LinearLayout ll_list_head;
		
		@ViewInject(id = R.id.ll_layout)
		public LinearLayout llayout;

		public ViewHolder(View convertView) {
			// Must run before btn_do is used below, since the annotated fields are null until it
			// fills them.
			FinalActivity.initInjectedView(this, convertView);

			btn_do.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final Sport s = (Sport) v.getTag();

					/**
					 * 未加入且未满员时，确认后加入活动
					 **/
					if ("0".equals(s.isjoin) && s.canJoin()) {
						DialogUtil.showAlertOkCancel(context,
								"您确定要参加该活动？", new MyCallback<Boolean>() {

									@Override
									public void onCallback(Boolean ok) {
										if (ok) {
											JoinSport(btn_do, s);
										}
									}
								});
					}
				}
			});
		}
	}

}
