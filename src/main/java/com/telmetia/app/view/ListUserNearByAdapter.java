/*
 * Binds a list of nearby users to rows of list_item_nearby, where each row shows name, sex icon,
 * distance and avatar, and tapping the avatar opens that user's home page. The adapter keeps a
 * reference to the caller's list object. The owning screen therefore changes the rows by mutating
 * that list and then calling notifyDataSetChanged or checkAll. Row views are recycled through a
 * ViewHolder stored as the view's tag.
 */
package com.telmetia.app.view;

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
import com.telmetia.app.entity.UserNear4j;
import com.telmetia.app.util.ViewUtil;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ListUserNearByAdapter extends BaseAdapter{
	List<UserNear4j.UserNear> mListData = null; //数据集合
	private BaseRunnerActivity mContext; //上下文
	private LayoutInflater mInflater;
	private String mUrl;
	
	public ListUserNearByAdapter(BaseRunnerActivity context,List<UserNear4j.UserNear> list){
		mContext=context;
		mListData=list;
		mInflater=LayoutInflater.from(mContext);
		// Base URL put in front of relative avatar paths; it is read once here, so a later change
		// in the application is not seen by this adapter.
		mUrl=((MyApplication)context.getBaseApplication()).getPicSSO();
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
		ViewHolder holder = null;
		
		//创建convertView
		if (convertView == null) {
			convertView=mInflater.inflate(R.layout.list_item_nearby, null);
			holder=new ViewHolder(convertView);
			// The holder is kept on the recycled view, so later binds skip the view lookups.
			convertView.setTag(holder);
		} else {
			holder=(ViewHolder)convertView.getTag();
		}
		
		//数据填充
		final UserNear4j.UserNear user=mListData.get(position);
		holder.tv_name.setText(user.name);
		ViewUtil.setSexUI(holder.iv_sex, user.sex);
		holder.iv_my_score.setVisibility(View.INVISIBLE);
		holder.tv_desc.setTextColor(mContext.getResources().getColor(R.color.txt_gray));
		holder.tv_desc.setText(user.distance);
		
		//加载头像
		String imgHead=user.picpath;
		if (Validator.isNotEmpty(imgHead)) {
			if (!imgHead.contains("http://")) {
				imgHead=mUrl + imgHead;
			}
			DownloadUtil.loadImage(holder.iv_head, imgHead,null,  R.mipmap.head_default,R.mipmap.head_default);
		} else {
			holder.iv_head.setImageResource(R.mipmap.head_default);
		}
		
		// 用户头像监听事件
        holder.iv_head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ViewUtil.toUserHomeActivity(mContext, user.name, user.memberid);
			}
		});
		
		return convertView;
	}
	
	public class ViewHolder{
		@ViewInject(id = R.id.iv_head)
		public ImageView iv_head; // 头像
		@ViewInject(id = R.id.tv_name)
		public TextView tv_name; // 姓名
		@ViewInject(id = R.id.iv_sex)
		public ImageView iv_sex; //性别
		@ViewInject(id = R.id.iv_my_score)
		public ImageView iv_my_score;
		@ViewInject(id = R.id.tv_desc)
		public TextView tv_desc; // 距离
		
		public ViewHolder(View convertView) {
			FinalActivity.initInjectedView(this, convertView);
		}
		
	}
	
	public void checkAll(){
		notifyDataSetChanged();
	}
	
	
}
