/*
 * Hosts the four-tab home screen: a ViewPager of fragments with a hand-built tab strip, a sliding
 * underline, and title-bar buttons that change with the selected tab. Tab position is the shared
 * key: the fragments list, the two icon arrays and the title switch in the page listener all use
 * indices 0 to 3 in the same order. onCreate measures the screen width before building the tabs,
 * registers two broadcast receivers that onDestroy unregisters, and starts a background version
 * check. Back must be pressed twice within two seconds to quit, and the share button screenshots
 * the screen, uploads the image and opens a share window.
 */
package com.telmetia.app.view;

import com.telmetia.app.util.HostUtil;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.altario.app.core.MyCallback;
import com.altario.app.util.DialogUtil;
import com.altario.app.util.FileDataUtil;
import com.altario.app.util.LogMe;
import com.altario.app.util.PhoneUtil;
import com.altario.app.view.BaseFragmentActivity;
import com.altario.app.view.fragment.BaseFragment;
import com.telmetia.app.IConst;
import com.telmetia.app.MyApplication;
import com.telmetia.app.R;
import com.telmetia.app.entity.Version4j;
import com.telmetia.app.entity.Version4j.Versioninfo;
import com.telmetia.app.manager.FileManager;
import com.telmetia.app.manager.SysManger;
import com.telmetia.app.util.ImageTools;
import com.telmetia.app.util.SocketUtil;
import com.telmetia.app.util.UmengPlatUtil;
import com.telmetia.app.view.component.AppUpdateAcitvity;
import com.telmetia.app.view.fragment.IntegrationFragment;
import com.telmetia.app.view.fragment.ListSportFragment;
import com.telmetia.app.view.fragment.MyFragment;
import com.telmetia.app.view.fragment.SettingsFragment;
import com.telmetia.app.view.sport.SprotCreateActivity;
import com.telmetia.service.ReConnectService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 首页
 * 
 */
public class MainActivity extends BaseFragmentActivity {
	/**
	 * Static reference set in onCreate; quitApp and the sharing upload use it as the context for
	 * quitting and for progress and toast dialogs.
	 */
	private static MainActivity ctx;
	
	/**
	 * Application object cast in onCreate; supplies the system config, login config and picture
	 * base URL used by the background threads.
	 */
	private static MyApplication mApp;
	
	/**
	 * Index of the selected tab; set in onPageSelected and read by the underline animation and the
	 * right title button.
	 */
	private int currentIndex;
	private int screenWidth;
	private LayoutInflater mInflater;
	
	private PagerAdapter pagerAdapter;
	private List<BaseFragment> fragments = new ArrayList<BaseFragment>();
	/**
	 * Unselected tab icons indexed by tab position, in the same order as fragments;
	 * resetTabTextView applies these.
	 */
	private int[] imgTabs = new int[]{R.mipmap.icon_tab_my, R.mipmap.icon_tab_sport, R.mipmap.icon_tab_rank, R.mipmap.icon_tab_setting};
	/**
	 * Selected tab icons in the same order; applied to whichever tab becomes current.
	 */
	private int[] imgTabs1 = new int[]{R.mipmap.icon_tab_my1, R.mipmap.icon_tab_sport1, R.mipmap.icon_tab_rank1, R.mipmap.icon_tab_setting1};
	@ViewInject(id = R.id.tab_under_line)
	private ImageView tab_under_line;
	@ViewInject(id = R.id.ll_tabItems)
	private LinearLayout ll_tabItems;
	@ViewInject(id = R.id.viewpager)
	private ViewPager viewPager;

	@ViewInject(id = R.id.tv_title)
	private TextView tv_title;
	@ViewInject(id = R.id.tv_right, click = "onClickRightText")
	private TextView tv_right;
	
	@ViewInject(id = R.id.tv_left, click = "onClickLeft")
	private TextView tv_left;
	
	private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {
		// 页面被选中时调用
		public void onPageSelected(int currIndex) {
			currentIndex = currIndex;
			// Grays every tab first so that only the newly selected tab stays highlighted.
			resetTabTextView();
			// Each tab item is a LinearLayout whose child 0 is the icon and child 1 the label,
			// matching the tab_item layout.
			LinearLayout ll = (LinearLayout) ll_tabItems.getChildAt(currentIndex);
			ImageView iv = (ImageView) ll.getChildAt(0);
			TextView tv = (TextView) ll.getChildAt(1);
			iv.setImageResource(imgTabs1[currIndex]);
			tv.setTextColor(getResources().getColor(R.color.red));
			
			
			// Title and buttons follow the tab: share button on 0, add button on 1, only the left
			// button on 2, and no buttons on 3.
			if(currIndex ==0){
			 setTitle("今日锻炼");
			 tv_right.setBackgroundResource(R.mipmap.icon_sport_share0);
			 tv_right.setVisibility(View.VISIBLE);
			 tv_left.setVisibility(View.GONE);
			}else if(currIndex==1){
			 setTitle("活动");
			 tv_right.setBackgroundResource(R.mipmap.btn_add);
			 // Clears any text so only the add background shows.
			 tv_right.setText("");
			 tv_right.setVisibility(View.VISIBLE);
			 tv_left.setVisibility(View.GONE);
			}else if(currIndex==2){
				 setTitle("排行榜");
				 tv_right.setVisibility(View.GONE);
				 tv_left.setVisibility(View.VISIBLE);
			}else if(currIndex==3){
				 setTitle("设置");
				 tv_right.setVisibility(View.GONE);
				 tv_left.setVisibility(View.GONE);
			}
		}

		// 当当前页面被滑动时调用
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Dragging forward from the current tab moves the line right by offset times one tab
			// width. With screenWidth 1080 and four tabs (270 px each), currentIndex 1 and offset
			// 0.5 give 0.5*270 + 1*270 = 405.
			if (currentIndex == position) {
				LayoutParams layoutParam = (LayoutParams) tab_under_line
						.getLayoutParams();
				layoutParam.leftMargin = (int) (positionOffset
						* (screenWidth * 1.0 / fragments.size()) + currentIndex
						* (screenWidth / fragments.size()));
				tab_under_line.setLayoutParams(layoutParam);
			} else if (currentIndex > position) {
				LayoutParams layoutParam = (LayoutParams) tab_under_line
						.getLayoutParams();
				layoutParam.leftMargin = (int) (-(1 - positionOffset)
						* (screenWidth * 1.0 / fragments.size()) + currentIndex
						* (screenWidth / fragments.size()));
				tab_under_line.setLayoutParams(layoutParam);
			}
		}

		// 滑动状态改变时调用
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView; the platform rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ctx = this;
		setContentView(R.layout.activity_main);
		mInflater = LayoutInflater.from(this);
		setTitle("今日锻炼");
		mApp = (MyApplication)getApplication();

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(outMetrics);

		// screenWidth must be set before initTabs, which divides it among the tabs.
		screenWidth = outMetrics.widthPixels;
		// The caller can choose the starting tab through the indexTab extra; it defaults to the
		// first tab.
		initTabs(getIntent().getIntExtra("indexTab", 0));
		setSystemBarStyle(R.color.red);
		
		IntentFilter filter = new IntentFilter();
	    filter.addAction("action_sys_msg");
	    // Both receivers registered here are unregistered in onDestroy.
	    registerReceiver(receiver, filter);
	    
	    IntentFilter filterLogout = new IntentFilter();
	    filterLogout.addAction("android.intent.action.ACTION_SHUTDOWN");
	    // Listens for the system shutdown broadcast so that a logout can be sent before the device
	    // powers off.
	    registerReceiver(receiverLogout, filterLogout);
	    
	    // Runs on a background thread and may replace this screen with the update screen.
	    checkVersionInfo();
	}

	/**
	 * 设置选中的tab项
	 * @param index
	 */
	private void setTabSelected(int index) {
		// Highlights one tab without resetting the others; it is used during setup, before any
		// page change fires.
		LinearLayout ll = (LinearLayout) ll_tabItems.getChildAt(index);
		ImageView iv = (ImageView) ll.getChildAt(0);
		TextView tv = (TextView) ll.getChildAt(1);
		iv.setImageResource(imgTabs1[index]);
		tv.setTextColor(getResources().getColor(R.color.red));
	}
	
	private NoticeReceiver receiver = new NoticeReceiver();
	private LogoutReceiver receiverLogout = new LogoutReceiver();
	/**
	 * 接收服务器指令
	 *
     */
	private class NoticeReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class LogoutReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			logout();
		}
		
		private void logout(){  
	        // The network send runs off the main thread; a failure is only printed, so shutdown
	        // goes on without a logout.
	        new Thread(){
		        	public void run(){
		        		try {
		        			String barcodeid = mApp.getSysConfig().getBarcode();
		        			SocketUtil.sendLogout(barcodeid);//发送登出指令
		        		} catch (Exception e) {
		        			e.printStackTrace();
		        		}
		        	}
	        }.start();
	     }
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registrations in onCreate; the reconnect service is also stopped when the
		// home screen goes away.
		unregisterReceiver(receiver);
		unregisterReceiver(receiverLogout);
		Intent reConnectService = new Intent(this, ReConnectService.class);
		stopService(reConnectService);
		super.onDestroy();
	}

	public void onClickLeft(View v){
		Intent i = new Intent(this,ListUserNearbyActivity.class);
		startActivity(i);
	}

	public void onClickRightText(View v) {
		// The right button is visible only on tabs 0 and 1, so the else branch is reached from the
		// activity tab and opens the create screen for a result.
		if (currentIndex == 0) {
			shareSport();
		} 
		else {//点击按钮，跳转到创建页面
			Intent i = new Intent(this, SprotCreateActivity.class);
			startActivityForResult(i, 0);
		}
	}


	
	public void setTitle(String title) {
		tv_title.setText(title);
	}

	/*
	 * 初始化选项卡
	 */
	private void initTabs(int indexTab) {
		fragments.add(new MyFragment());//我
		fragments.add(new ListSportFragment());//活动
		fragments.add(new IntegrationFragment());//排行榜
		fragments.add(new SettingsFragment());//设置
		// Each tab gets an equal share of the width: 1080 px across four tabs gives 270 px each.
		// The underline width uses the same value.
		int width = screenWidth / fragments.size();
		// The first tab starts with its selected icon and the rest start unselected.
		View v1 = createTabItem(width, "我", R.mipmap.icon_tab_my1);
		View v2 = createTabItem(width, "活动", R.mipmap.icon_tab_sport);
		View v3 = createTabItem(width, "排行榜", R.mipmap.icon_tab_rank);
		View v4 = createTabItem(width, "设置", R.mipmap.icon_tab_setting);
		ll_tabItems.addView(v1);
		ll_tabItems.addView(v2);
		ll_tabItems.addView(v3);
		ll_tabItems.addView(v4);
		// Needs the tab items already added, because it attaches a click listener to each child of
		// ll_tabItems.
		initTabUnderLine();
		setTabSelected(indexTab);
		pagerAdapter = new MyPageAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);
		// A limit of 3 keeps all four fragments alive, so switching tabs does not recreate them.
		viewPager.setOffscreenPageLimit(3);
		// Set after the listener is attached, so that a selection change reaches onPageSelected.
		viewPager.setCurrentItem(indexTab);
	}

	private class MyPageAdapter extends FragmentPagerAdapter {

		public MyPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			// Returns the prebuilt instances; initTabs fills the list before this adapter is
			// created.
			return fragments.get(index);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	/*
	 * 创建tab
	 */
	private View createTabItem(int width, String text, int imgResId) {
		// Inflated without a parent; the explicit layout params then fix the item to the given
		// width.
		LinearLayout ll = (LinearLayout) mInflater.inflate(R.layout.tab_item,
				null);
		ll.setLayoutParams(new LinearLayout.LayoutParams(width,
				LayoutParams.WRAP_CONTENT));
		TextView tv = (TextView) ll.findViewById(R.id.tv_tab);
		tv.setText(text);
		tv.setWidth(width);
		ImageView iv = (ImageView) ll.findViewById(R.id.iv_tab);
		iv.setImageResource(imgResId);
		return ll;
	}

	/*
	 * 初始化tab下面的线条宽度
	 */
	private void initTabUnderLine() {
		LayoutParams layoutParam = (LayoutParams) tab_under_line
				.getLayoutParams();
		layoutParam.width = screenWidth / fragments.size();
		tab_under_line.setLayoutParams(layoutParam);
		for (int i = 0; i < fragments.size(); i++) {
			// Copied into a final local so that each click listener keeps its own tab index.
			final int index = i;
			View v = ll_tabItems.getChildAt(i);
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					viewPager.setCurrentItem(index);
				}
			});
		}
	}

	/*
	 * 重置tab标签的颜色
	 */
	private void resetTabTextView() {
		int count = ll_tabItems.getChildCount();
		for (int i = 0; i < count; i++) {
			LinearLayout ll = (LinearLayout) ll_tabItems.getChildAt(i);
			ImageView iv = (ImageView) ll.getChildAt(0);
			TextView tv = (TextView) ll.getChildAt(1);
			iv.setImageResource(imgTabs[i]);
			tv.setTextColor(getResources().getColor(R.color.gray));
		}
	}
	
	/**
	 * True during the two seconds after the first back press; mHandler clears it.
	 */
	boolean isExit;
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any delayed message ends the exit window.
			isExit = false;
		}
	};
	
	/**
	 * 点击退出事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// super is not called for back, so the default action that would finish the activity
			// is skipped and quitting goes through quitApp.
			quitApp();
			return false;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	
	/**
	 * 退出应用程序
	 */
	@Override
	public void quitApp() {
		// The first press shows a hint and schedules a reset after 2000 ms; a second press within
		// that window quits through the application object.
		if (isExit == false) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			mApp.stopPberAndQuit(ctx, false);
		}
	}

	
	
	/**
	 * 分享运动数据
	 */
	public void shareSport(){
		UmengPlatUtil mp=UmengPlatUtil.getInstance(this);
		mp.shotScreen(this, new MyCallback<Bitmap>() {
			@Override
			public void onCallback(Bitmap bitmap) {
				// A null screenshot is ignored and gives no feedback.
				if (bitmap!=null) {
					// Saved under a fixed name in the app's root path, then handed to the upload.
					File	f=ImageTools.savePhotoToSDCard(bitmap, IConst.PATH_ROOT,"1_share.png");
					uploadPic4Share(f);
				}
				
			}
		});
		
	}
	/**
	 * 上传图片
	 * mFileSelected
	 */
	private void uploadPic4Share(final File mFileSelected) {
		// The progress dialog is shown before the null check, so both branches must dismiss it.
		DialogUtil.showProgress(ctx);
		if (mFileSelected != null) {
			new Thread() {
				public void run() {
					// The object name is derived from the logged-in user's id and is placed under
					// the pber/share/ prefix.
					final String fileName=FileDataUtil.createJpgFileName(mApp.getLoginConfig().getId().toString());
					final String key = "pber/share/"+ fileName;
					FileManager.getInstance(MainActivity.this).resumableUpload(mFileSelected.getAbsolutePath(), key, new SaveCallback() {
						@Override
						public void onSuccess(final String objectKey) {
							LogMe.d(key+"<<<<<<<<<<<<<<<<"+objectKey);
							// The upload callbacks switch to the UI thread before they touch
							// dialogs or the share window.
							MainActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									   DialogUtil.dismissProgress();
									   // The image link is the picture base plus the stored key,
									   // and the page link carries fileName as its imageUrl
									   // parameter.
									   String url=mApp.getPicSSO()+objectKey;
									   String urlJsp=HostUtil.url("http://203.0.113.10/pberServer/share.jsp?imageUrl=")+fileName;
									   UmengPlatUtil.getInstance(MainActivity.this).showShareWin("跑伴儿活动", "我在今天到目前为止的运动数据", url,urlJsp);
								}
							});
						}
						@Override
						public void onProgress(String objectKey, int byteCount, int totalSize) {
							
						}
						
						@Override
						public void onFailure(String objectKey, OSSException ossException) {
							// A failure prints the exception, then closes the progress dialog and
							// shows a toast.
							ossException.printStackTrace();
								MainActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										DialogUtil.dismissProgress();
										DialogUtil.showToasMsg(MainActivity.this, "图片上传失败！");
									}
								});
						}
					});
				}
					}.start();
		} else {
			// the screenshot could not be saved
			DialogUtil.dismissProgress();
			DialogUtil.showToasMsg(ctx, "图片上传失败！");
		}
	}
	
	
	
	//是否 有新的版本：
	public void checkVersionInfo(){
		new Thread(){
			Version4j v;
			public void run(){
				//请求版本
				SysManger mp=SysManger.getInstance();
				// Loaded off the main thread; the result is read only inside the UI-thread
				// runnable.
				v=mp.loadVersion();//版本信息
				runOnUiThread(new Runnable() {
					public void run() {
						//获得版本信息
						if(v.isSuccess()){
							int code=PhoneUtil.getVersionCode(context);
							// An update is offered only when the server's version code is greater
							// than the installed one, for example installed 12 and server 13.
							if(code<v.versioninfo.versionCode){//表示 要升级
								//强制更新
								if("1".equals(v.versioninfo.mandatory)){
									toUpdate(v.versioninfo, "强制升级！");
									return;
								}
								//显示警示框
								showAlert(v.versioninfo);
							}
							
						}else{//请求失败
							showToast(v.errorDesc);
						}
					}
				});
			}
		}.start();
	}

	private void showAlert(final Versioninfo v) {
		// Not cancelable, so the user must choose; "否" only closes the dialog and keeps the
		// current screen.
		new AlertDialog.Builder(this).setTitle("升级提示").setCancelable(false).setMessage("发现新版本:\n"+v.releaseNotes+"\n 是否进行升级？")
		.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				toUpdate(v,"升级中");
			}
		}).setNegativeButton("否", new DialogInterface.OnClickListener() { //设置取消按钮
		    public void onClick(DialogInterface dialog, int whichButton){
		    }
		}).show();
		
	}
	private void toUpdate(Versioninfo v, String title){
		Intent i=new Intent(this,AppUpdateAcitvity.class);
		i.putExtra("bean", v);
		i.putExtra("title", title);
		// Clearing the task and finishing this screen leaves the update screen as the only one in
		// the task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}
	
}
