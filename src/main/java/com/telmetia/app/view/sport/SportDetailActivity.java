/*
 * Shows one running activity passed in as the "bean" extra: creator details, a paged list of
 * joined friends, a speed chart, and lead/follow and speed buttons. Button taps confirm through
 * dialogs, then send socket commands from worker threads, keyed by the config barcode. Replies
 * come back as "action_socket_data" broadcasts carrying JSON. The inner Receiver parses them and
 * updates the shared MyApplication state (lead flag, speed, treadmill state) and the views. The
 * receiver is registered in onCreate and unregistered in onDestroy, so it lives exactly as long as
 * the screen.
 */
package com.telmetia.app.view.sport;

import com.telmetia.app.util.HostUtil;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.altario.app.core.MyCallback;
import com.altario.app.util.DialogUtil;
import com.altario.app.util.DownloadUtil;
import com.altario.app.util.FileDataUtil;
import com.altario.app.util.LogMe;
import com.altario.app.util.MD5;
import com.altario.app.util.Validator;
import com.telmetia.app.IConst;
import com.telmetia.app.MyApplication;
import com.telmetia.app.R;
import com.telmetia.app.entity.Friend;
import com.telmetia.app.entity.Friend4j;
import com.telmetia.app.entity.FriendData;
import com.telmetia.app.entity.SocketData4j;
import com.telmetia.app.entity.Sport;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.manager.FileManager;
import com.telmetia.app.manager.MemberManger;
import com.telmetia.app.util.ImageTools;
import com.telmetia.app.util.SocketUtil;
import com.telmetia.app.util.UmengPlatUtil;
import com.telmetia.app.util.ViewUtil;
import com.telmetia.app.view.BaseRunnerActivity;
import com.telmetia.app.view.sport.fragment.ChartFragment;
import com.telmetia.service.ReConnectService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class SportDetailActivity extends BaseRunnerActivity {
	@ViewInject(id = R.id.lv_data)
	private PullToRefreshListView lv_data = null;
	@ViewInject(id = R.id.iv_load)
	private ImageView iv_load;
	@ViewInject(id = R.id.tv_msg)
	private TextView tv_msg;
	@ViewInject(id = R.id.iv_sex)
	private ImageView iv_sex;
	@ViewInject(id = R.id.iv_photo)
	private ImageView iv_photo;
	@ViewInject(id = R.id.tv_desc)
	private TextView tv_desc;
	@ViewInject(id = R.id.tv_name)
	private TextView tv_name;
	@ViewInject(id = R.id.tv_time)
	private TextView tv_time;
	@ViewInject(id = R.id.tv_num_joined)
	private TextView tv_num_joined;
	@ViewInject(id = R.id.tv_speed)
	private TextView tv_speed;

	@ViewInject(id = R.id.ll_action_bar)
	private View ll_action_bar;

	@ViewInject(id = R.id.tv_join, click = "onClickJoin")
	private TextView tv_join;

	@ViewInject(id = R.id.tv_lead, click = "onClickLead")
	private TextView tv_lead;

	// 向被关注者发起广播（降速）
	@ViewInject(id = R.id.ll_reduce, click = "onClickReduce")
	private View ll_reduce;
	// 向被关注者发起广播（加速）
	@ViewInject(id = R.id.ll_plus, click = "onClickPlus")
	private View ll_plus;

	// 脸的状态
	@ViewInject(id = R.id.tv_face1)
	private TextView tv_face1;
	@ViewInject(id = R.id.tv_face2)
	private TextView tv_face2;
	@ViewInject(id = R.id.tv_face3)
	private TextView tv_face3;
	@ViewInject(id = R.id.tv_face4)
	private TextView tv_face4;
	@ViewInject(id = R.id.tv_face5)
	private TextView tv_face5;
	// 坡度状态
	@ViewInject(id = R.id.tv_status)
	private TextView tv_status;

	/**
	 * Read from the intent once in onCreate and used by every handler afterwards; nothing re-reads
	 * it, so it must be present when the screen opens.
	 */
	private Sport mSport;
	private MyApplication mApp;
	private SysConfig mSc;
	/**
	 * Single backing list shared by the adapter, the paging math, the chart data and heartbeat
	 * replacement; it is changed only inside runOnUiThread blocks or in onReceive, which runs on
	 * the main thread.
	 */
	private List<Friend> mListData = new ArrayList<Friend>();
	private ListFriendsJoinedAdapter mAdapter;

	private Receiver mReceiver;
	// 跑友速度图表
	private ChartFragment mChart;

	/**
	 * Written on the loader thread and read back inside the runOnUiThread block that follows it,
	 * so each load overwrites the previous result.
	 */
	private Friend4j f4j = null;// 加载好友返回的对象

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 保持屏幕长亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_sport_detail);

		// Cast without a check, so starting this screen without a serializable Sport under "bean"
		// fails here.
		mSport = (Sport) getIntent().getSerializableExtra("bean");
		setTitle(mSport.name + "的活动");

		mApp = getMyApplication();
		mSc = getSysConfig();

		mAdapter = new ListFriendsJoinedAdapter(this, mListData);
		lv_data.setMode(Mode.PULL_FROM_END);
		lv_data.setAdapter(mAdapter);

		lv_data.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The pull-to-refresh list counts a header row ahead of the data, so the code maps
				// click position 1 to mListData index 0.
				Friend f = mListData.get(position - 1);
				ViewUtil.toUserData(ctx, f.name, f.memberid, f.getHeadUrl(mApp), f.sex);
			}
		});

		lv_data.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				String label = DateUtils.formatDateTime(ctx, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull re-enters the same loader, which derives the next page number from the
				// current list size.
				loadDataFriendJoined(mSport.indexid);
			}
		});

		initUI(mSport);
		// 初始化广播接收器对象
		mReceiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_socket_data");
		ctx.registerReceiver(mReceiver, filter);

		// The chart is built with the login id and filled later by prepareDataAnimation once
		// friends are loaded.
		mChart = new ChartFragment(getLoginConfig().getId());
		getSupportFragmentManager().beginTransaction().add(R.id.fl_chart, mChart).commit();
		loadDataFriendJoined(mSport.indexid);

		// 如果是当前跑步人的活动则记录
		if (mSport.isRunning()) {
			// Stores the creator id in the application so socket commands elsewhere can target
			// this activity's runner.
			mApp.setCurrSportCreatorId(mSport.memberId);
		}
		// 判断 自己是否已经开启了跟踪模式
		if (SocketUtil.isSocketOk() && mApp.isPberStarted() && !mApp.isOpenLead()) {
			isTheOnwerOpenLead(mSport.memberId);
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with registerReceiver in onCreate; skipping it would leave the receiver holding
		// this destroyed activity.
		ctx.unregisterReceiver(mReceiver);// 注销广播
		super.onDestroy();
	}

	// 通过socket询问创建者，是否处于领跑模式
	private void isTheOnwerOpenLead(final String onwerId) {
		// Skipped when the creator is the logged-in user, since asking oneself is pointless; the
		// send runs on a new thread to keep socket I/O off the UI thread.
		if (!onwerId.equals(getLoginConfig().getUserId())) {
			new Thread() {
				public void run() {
					try {

						SocketUtil.sendGetSportSetting(mSc.getBarcode());

					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
	}

	private void initUI(Sport s) {
		tv_desc.setText("描述: " + s.decription);
		tv_name.setText("创建者: " + s.name);
		tv_time.setText(s.getTimeRange());
		tv_num_joined.setText(s.rcount);
		ViewUtil.setSexUI(iv_sex, s.sex);
		tv_speed.setText(mApp.getSpeedStr() + " km/h");
		// 设置图片
		if (s.getHeadUrl(mApp) != null) {
			DownloadUtil.loadImage(iv_photo, s.getHeadUrl(mApp), R.mipmap.head_default, R.mipmap.head_default, R.mipmap.head_default);
		}

		// Button labels and visibility start from the application-wide lead flag, not from
		// anything stored on this screen.
		updateBtnStatus(mApp.isOpenLead(), s);
	}

	/**
	 * 加载参加该活动的好友
	 */
	private void loadDataFriendJoined(final String id) {

		// Shows the spinner only while the list is empty, so paging in later pages does not cover
		// the existing rows.
		showLoading();
		new Thread() {
			public void run() {
				String userId = getLoginConfig().getId();
				String pwd = MD5.toMD5(getLoginConfig().pwd);
				int pageSize = 100;// 每页好友数量
				// Integer division gives the next page: 0 rows gives page 1, 100 rows gives page
				// 2, and 150 rows also gives page 2.
				int page = mListData.size() / pageSize + 1;
				// Blocking server call, which is why the whole loader runs on its own thread and
				// hands results back through runOnUiThread.
				f4j = MemberManger.getInstance().loadFriendsJoinedSport(userId, pwd, id, page, pageSize);// 加载好友
				runOnUiThread(new Runnable() {
					public void run() {
						if (f4j.errorCode == 0) {
							// An empty page leaves the rows as they are and only refreshes the
							// count; for example, 100 shown rows plus an empty page 2 still show
							// "100 人参加".
							if (f4j.list == null || f4j.list.size() == 0) {
								tv_num_joined.setText(mListData.size() + " 人参加");
								dismissLoding("尚无好友加入该活动！");
							} else {
								// a later page adds to the ones shown
								if (page == 1) {
									// Page 1 means a fresh load, so clearing first keeps a reload
									// from duplicating rows.
									mListData.clear();
								}
								mListData.addAll(f4j.list);
								mAdapter.notifyDataSetChanged();
								dismissLoding(null);
								tv_num_joined.setText(mListData.size() + " 人参加");
								// The chart is rebuilt from every loaded friend, not just the new
								// page, using each friend's speed as a float.
								List<FriendData> speeds = new ArrayList<FriendData>();
								for (Friend f : mListData) {
									speeds.add(new FriendData(f.memberid, f.name, f.speed.floatValue()));
								}
								mChart.prepareDataAnimation(speeds);
							}
						} else {
							DialogUtil.showToasMsg(ctx, f4j.errorDesc);
							dismissLoding(null);
						}
						// Reached on success, on an empty page and on error alike, so the pull
						// indicator always stops.
						lv_data.onRefreshComplete();
					};
				});
			}
		}.start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_share, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_share) {
			if (mSport != null) {
				shareSport();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	private void showLoading() {
		// The frame animation is set as the image just before it is cast, so the cast matches the
		// resource loaded here.
		if (mListData == null || mListData.size() == 0) {
			iv_load.setVisibility(View.VISIBLE);
			iv_load.setImageResource(R.anim.frame);
			tv_msg.setVisibility(View.VISIBLE);
			tv_msg.setText("正在加载...");
			AnimationDrawable anim = (AnimationDrawable) iv_load.getDrawable();
			anim.start();
		}
	}

	/**
	 * Stops the animation and hides the spinner. With an empty list, tv_msg stays visible to carry
	 * a message; otherwise it is hidden. A null or blank msg leaves the previous text unchanged.
	 */
	private void dismissLoding(String msg) {
		AnimationDrawable anim = (AnimationDrawable) iv_load.getDrawable();
		anim.stop();
		iv_load.setVisibility(View.GONE);
		if (mListData == null || mListData.size() == 0) {
			tv_msg.setClickable(true);
			tv_msg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
				}
			});
			tv_msg.setClickable(true);

		} else {
			tv_msg.setVisibility(View.GONE);
			tv_msg.setClickable(false);
		}
		if (!Validator.isBlank(msg)) {
			tv_msg.setText(msg);
		}
	}

	/**
	 * 加入／退出 按顿点击
	 * 
	 * @param v
	 */
	public void onClickJoin(View v) {
		// Lead or follow mode only makes sense with a running treadmill, so the tap stops here
		// otherwise.
		if (!mApp.isPberStarted()) {
			DialogUtil.showToasMsg(ctx, "请通过app开启跑步机！");
			return;
		}
		// 如果是当前跑步人的活动则记录
		if (mSport.isRunning()) {
			mApp.setCurrSportCreatorId(mSport.memberId);
		}
		String msg = "";

		// A single application flag stands for both leading and following, so when it is already
		// on the button offers exit.
		if (mApp.isOpenLead()) {
			msg = "您确定要退出跟跑模式吗？";
			showAlertExit(msg);
		} else {
			showAlertConfirmFollow();
		}
	}

	/**
	 * 领导／退出 按顿点击
	 * 
	 * @param v
	 */
	public void onClickLead(View v) {
		// Same treadmill guard as onClickJoin; the creator sees this button instead of the join
		// button (see updateBtnStatus).
		if (!mApp.isPberStarted()) {
			DialogUtil.showToasMsg(ctx, "请通过app开启跑步机！");
			return;
		}
		// 如果是当前跑步人的活动则记录
		if (mSport.isRunning()) {
			mApp.setCurrSportCreatorId(mSport.memberId);
		}
		String msg = "";
		if (mApp.isOpenLead()) {
			msg = "您确定要退出领跑模式吗？";
			showAlertExit(msg);
		} else {
			msg = "您确定要开启领跑模式吗？";
			showAlertOpenLead(msg);
		}
	}

	/**
	 * Sets the shared flag from the dialog answer straight away. On yes, it sends
	 * startSportWithLeader only when the configured member is this activity's creator, then always
	 * sends the "1" speed-sync command.
	 */
	private void showAlertOpenLead(String msg) {
		DialogUtil.showAlertOkCancel(ctx, msg, new MyCallback<Boolean>() {
			@Override
			public void onCallback(final Boolean yes) {
				mApp.setOpenLead(yes);
				if (yes) {
					new Thread() {
						public void run() {
							try {
								if (mSc.getMemberId().equals(mSport.memberId)) {// 前提是
																				// 卡号Id为
																				// 领跑者
									SocketUtil.startSportWithLeader(mSc.getBarcode());
								}
								SocketUtil.synSpeedOrNot(mSc.getBarcode(), "1");
							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					}.start();
				}
			}
		});
	}

	/**
	 * Unlike the lead dialog, this does not set the flag itself; it turns on when an "isSame"
	 * reply with follow "1" reaches the receiver.
	 */
	private void showAlertConfirmFollow() {
		DialogUtil.showAlertOkCancel(ctx, "您确定要开启跟跑模式吗？", new MyCallback<Boolean>() {
			@Override
			public void onCallback(Boolean yes) {
				if (yes) {
					new Thread() {
						public void run() {
							try {
								SocketUtil.synSpeedOrNot(mSc.getBarcode(), "1");

							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					}.start();
				}
			}
		});
	}

	/**
	 * Used by the receiver when the leader announces lead mode; the flag takes the answer, and
	 * only yes sends the "1" sync command.
	 */
	private void showAlertAccessMsg(String msg) {
		DialogUtil.showAlertOkCancel(ctx, msg, new MyCallback<Boolean>() {
			@Override
			public void onCallback(final Boolean yes) {
				mApp.setOpenLead(yes);
				if (yes) {
					new Thread() {
						public void run() {
							try {
								SocketUtil.synSpeedOrNot(mSc.getBarcode(), "1");
							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					}.start();
				}
			}
		});
	}

	/**
	 * Clears the flag before sending "0"; the server's "isSame" reply with follow "0" then shows
	 * the exit toast and refreshes the buttons.
	 */
	private void showAlertExit(String msg) {
		DialogUtil.showAlertOkCancel(ctx, msg, new MyCallback<Boolean>() {
			@Override
			public void onCallback(final Boolean yes) {
				if (yes) {
					mApp.setOpenLead(false);
					new Thread() {
						public void run() {
							try {
								SocketUtil.synSpeedOrNot(mSc.getBarcode(), "0");
							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					}.start();

				}
			}
		});
	}

	/**
	 * The creator sees only the lead button and everyone else only the join button. The labels
	 * follow the flag, and the action bar appears only for a running activity tied to this member
	 * while the treadmill is started.
	 */
	private void updateBtnStatus(boolean isOpenLead, Sport s) {
		if (mSc.getMemberId().equals(s.memberId)) {// 如果是自己
			tv_join.setVisibility(View.GONE);
			tv_lead.setVisibility(View.VISIBLE);
		} else {
			tv_join.setVisibility(View.VISIBLE);
			tv_lead.setVisibility(View.GONE);
		}

		if (isOpenLead) {
			tv_lead.setText("退出领跑模式");
			tv_join.setText("退出跟跑模式");
		} else {
			tv_lead.setText("开启领跑模式");
			tv_join.setText("开启跟跑模式");
		}
		// 跑步进行中，且跟跑跑步人或者领跑人相关
		if (s.isRunning() && s.isRelateToMe(mSc.getMemberId())) {
			// 如果跑步机处于暂停状态
			if (!mApp.isPberStarted()) {
				ll_action_bar.setVisibility(View.GONE);
			} else {
				// 如果跑步机正在运行
				ll_action_bar.setVisibility(View.VISIBLE);
			}
		} else {
			// 活动未进行或与自己无关
			ll_action_bar.setVisibility(View.GONE);
		}
	}

	// 响应函数(向被关注者发起广播)
	public void onClickPlus(View v) {

		if (mSport.isRunning()) {
			mApp.setCurrSportCreatorId(mSport.memberId);
		}

		// A successful manual speed-up request turns the lead/follow flag off, since the treadmill
		// no longer follows the shared speed.
		mApp.requestSpeedUp(ctx, new MyCallback<Boolean>() {
			@Override
			public void onCallback(Boolean yes) {
				if (yes) {
					mApp.setOpenLead(false);
				}
			}
		});

	}

	// 响应函数(向关注者发起广播)
	public void onClickReduce(View v) {
		if (mSport.isRunning()) {
			mApp.setCurrSportCreatorId(mSport.memberId);
		}

		// Mirrors onClickPlus: a successful speed-down also leaves lead/follow mode.
		mApp.requestSpeedDown(ctx, new MyCallback<Boolean>() {

			@Override
			public void onCallback(Boolean success) {
				if (success) {
					mApp.setOpenLead(false);
				}
			}
		});

	}

	// 分享当前活动
	public void shareSport() {
		UmengPlatUtil.getInstance(this);
		// A null screenshot ends the share silently; otherwise the image is saved under a fixed
		// name, so each share overwrites the last file.
		UmengPlatUtil.shotScreen(this, new MyCallback<Bitmap>() {

			@Override
			public void onCallback(Bitmap data) {
				if (data != null) {
					File f = ImageTools.savePhotoToSDCard(data, IConst.PATH_ROOT, "1_share.png");
					uploadPic4Share(f);
				}
			}
		});
	}

	/**
	 * 上传照片到阿里云
	 */
	private void uploadPic4Share(final File mFileSelected) {
		// The progress dialog opens before the null check, so the else branch must dismiss it too.
		DialogUtil.showProgress(this);
		if (mFileSelected != null) {
			new Thread() {
				public void run() {
					// Builds a file name from the login id so uploads get distinct object keys
					// under "pber/share/".
					final String fileName = FileDataUtil.createJpgFileName(mApp.getLoginConfig().getId().toString());
					final String key = "pber/share/" + fileName;
					FileManager.getInstance(ctx).resumableUpload(mFileSelected.getAbsolutePath(), key, new SaveCallback() {
						@Override
						public void onSuccess(final String objectKey) {
							LogMe.d(key + "<<<<<<<<<<<<<<<<" + objectKey);
							runOnUiThread(new Runnable() {
								public void run() {
									DialogUtil.dismissProgress();
									// The picture URL joins the application's picture base with
									// the returned key, while the share page link carries only the
									// file name.
									String url = mApp.getPicSSO() + objectKey;

									String urlJsp = HostUtil.url("http://203.0.113.10/pberServer/share.jsp?imageUrl=") + fileName;
									UmengPlatUtil.getInstance(ctx).showShareWin("跑伴儿活动", "我在今天到目前为止的运动数据", url, urlJsp);
								};
							});

						}

						@Override
						public void onProgress(String objectKey, int byteCount, int totalSize) {
						}

						@Override
						public void onFailure(String objectKey, OSSException ossException) {
							// Upload callbacks are not assumed to run on the UI thread, so both
							// outcomes switch to it before touching dialogs.
							ossException.printStackTrace();
							runOnUiThread(new Runnable() {
								public void run() {
									DialogUtil.dismissProgress();
									DialogUtil.showToasMsg(ctx, "图片上传失败！");
								};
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

	public void stopService() {
		Intent reConnectService = new Intent(this, ReConnectService.class);
		// Stops ReConnectService; called when the treadmill reports stop or a logout succeeds.
		stopService(reConnectService);
	}

	/**
	 * Inner class so it can reach this screen's views, state and dialogs directly when socket data
	 * arrives.
	 */
	public class Receiver extends BroadcastReceiver {

		Gson g = new Gson();

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String data = intent.getStringExtra("json");

				// Blank payloads are only logged; everything else is parsed as one SocketData4j.
				if (Validator.isBlank(data)) {
					LogMe.d("================data:" + data);
				} else {
					SocketData4j bean = g.fromJson(data, SocketData4j.class);
					Log.i("SportDetail", "接收到:" + data);
					if (bean != null) {
						// Speed and slope are stored for every parsed message, before the running
						// check below.
						mApp.setSpeed(bean.pbj_speed);

						mApp.setPbj_slope(bean.pbj_slope.toString());
					}

					// 如果是当前跑步的活动才需要做处理
					if (mSport.isRunning()) {
						// 询问状态后返回的结果
						if ("getLeader".equals(bean.cmd)) {
							// A startLeaderMode of "1" means the leader has lead mode on, so the
							// follower is asked whether to accept it.
							if ("1".equals(bean.startLeaderMode)) {
								showAlertAccessMsg("领跑人已开启了领跑模式,速度为:" + bean.speed + " km/h,您是否接受其领跑？");
							}
						} else if ("PBJ_START_LEADER".equals(bean.cmd)) {
							if ("1".equals(bean.startLeaderMode)) {
								showAlertAccessMsg("领跑人开启了领跑模式,速度为:" + bean.speed + " km/h,您是否接受其领跑？");
							} else {
								DialogUtil.showToasMsg(ctx, "领跑人关闭了领跑模式,您将退出跟跑模式");
								mApp.setOpenLead(false);
								updateBtnStatus(mApp.isOpenLead(), mSport);
							}
						} else if ("isSame".equals(bean.cmd)) {
							// Follow codes: "0" means left, "1" means now following, and "2" means
							// the creator has not enabled lead mode; code "2" clears the flag
							// without refreshing the buttons.
							if ("0".equals(bean.follow)) {
								// showAlertExit may have cleared the creator id already, so the screen's own activity tells
								if (mSc.getMemberId().equals(mSport.memberId)) {
									DialogUtil.showToasMsg(ctx, "您已退出领跑模式！");
								} else {
									DialogUtil.showToasMsg(ctx, "您已退出跟跑模式！");
								}
								mApp.setOpenLead(false);
								updateBtnStatus(mApp.isOpenLead(), mSport);
							} else if ("1".equals(bean.follow)) {
								mApp.setOpenLead(true);
								updateBtnStatus(mApp.isOpenLead(), mSport);
							} else if ("2".equals(bean.follow)) {
								DialogUtil.showToasMsg(ctx, "活动创建者尚未开启领跑模式！");
								mApp.setOpenLead(false);
							}
						}
						// 心跳数据
						else if ("PBJ_HEARTBEAT".equals(bean.cmd)) {
							try {
								mApp.setSpeed(bean.pbj_speed);
								updateBtnStatus(mApp.isOpenLead(), mSport);
								// Each heartbeat refreshes speed, slope, fatigue faces and the
								// friend list from the payload.
								initUIStatus(bean);
							} catch (Exception e) {
								e.printStackTrace();
								DialogUtil.showToasMsg(ctx, "解析心跳数据失败！！");
							}
						}
						// 开始跑步状态更新
						else if ("PBJ_START".equals(bean.cmd)) {
							// 更新UI
							updateBtnStatus(mApp.isOpenLead(), mSport);

						} else
						// 停止跑步状态更新
						if ("PBJ_STOP".equals(bean.cmd)) {
							LogMe.d(bean.cmd + "---收到停止反馈，停止操作成功！开始重置界面状态----------");
							// On stop, the reconnect service is halted, the state is reset to
							// stopped, and the screen closes.
							stopService();
							resetToLoginState();
							showToast("运动已停止！");
							toMainActivity();
						} else
						// 空闲时，通知离开状态
						if ("logout".equals(bean.cmd)) {
							DialogUtil.dismissProgress();
							// 想服务器返回退出命令的结果
							if (bean.isOperateSuccess()) {
								resetToLoginState();
								stopService();
							} else {
								// 操作失败
								showToast("断开操作失败！");
							}
						} else
						// 在线状态查询
						if ("pbjOnline".equals(bean.cmd)) {
							// The online state is stored either way, and going offline also resets
							// the screen to the stopped state.
							if (!bean.isPberOnLine()) {
								resetToLoginState();
								mApp.setPberOnLine(false);
								showToast("跑步机已离线！");
							} else {
								mApp.setPberOnLine(true);
							}
						}
					}

				}

			} catch (Exception e) {
				// Any failure in parsing or handling, such as malformed JSON, is printed and the
				// broadcast is dropped.
				e.printStackTrace();
			}

		}

		private void toMainActivity() {
			finish();
		}

		private void resetToLoginState() {
			// Marks the treadmill stopped in the application, then redraws speed, zeroes the slope
			// and recomputes the buttons from the shared state.
			mApp.setPberStoped();
			tv_speed.setText(mApp.getSpeedStr() + " km/h");
			tv_status.setText("0");
			updateBtnStatus(mApp.isOpenLead(), mSport);

		}

		private void initUIStatus(SocketData4j bean) {
			tv_speed.setText(mApp.getSpeedStr() + " km/h");
			tv_status.setText(bean.pbj_slope.toString());

			if (bean.tiredList != null) {
				tv_face1.setText(bean.tiredList.tiredState1);
				tv_face2.setText(bean.tiredList.tiredState2);
				tv_face3.setText(bean.tiredList.tiredState3);
				tv_face4.setText(bean.tiredList.tiredState4);
				tv_face5.setText(bean.tiredList.tiredState5);
			}
			if (bean.list != null) {
				// Heartbeat data replaces the whole list rather than adding to it as paging does.
				mListData.clear();
				mListData.addAll(bean.list);
				mAdapter.notifyDataSetChanged();

			}
		}

	}
}
