/*
 * Shows one competition passed in as a Sport extra: a header with its details, a list of joined
 * friends loaded page by page on a background thread, live treadmill readings from socket
 * broadcasts, speed up and down buttons, and sharing through an uploaded screenshot. mListData is
 * shared with the adapter and changed on the UI thread by both the page loader and the broadcast
 * receiver. Speed, slope, lead and started flags live in the application object, which both the
 * buttons and the receiver read and write. The receiver is registered in onCreate and must be
 * unregistered in onDestroy.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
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
import com.telmetia.service.ReConnectService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class CompetitionDetailActivity extends BaseRunnerActivity {

    /**
     * The click attribute names the public handler onClickPlus, which is found by that name when
     * the views are injected.
     */
    @ViewInject(id = R.id.ll_plus, click = "onClickPlus")
    private View ll_plus;
    @ViewInject(id = R.id.ll_reduce, click = "onClickReduce")
    private View ll_reduce;
    @ViewInject(id = R.id.ll_action_bar)
    private View ll_action_bar;


    @ViewInject(id = R.id.iv_photo)
    private ImageView iv_photo;
    @ViewInject(id = R.id.iv_sex)
    private ImageView iv_sex;
    @ViewInject(id = R.id.tv_name)
    private TextView tv_name;
    @ViewInject(id = R.id.tv_time)
    private TextView tv_time;
    @ViewInject(id = R.id.tv_desc)
    private TextView tv_desc;

    @ViewInject(id = R.id.tv_speed)
    private TextView tv_speed;
    @ViewInject(id = R.id.tv_status)
    private TextView tv_status;
    @ViewInject(id = R.id.tv_num_joined)
    private TextView tv_num_joined;


    @ViewInject(id = R.id.lv_data)
    private PullToRefreshListView lv_data = null;
    @ViewInject(id = R.id.iv_load)
    private ImageView iv_load;
    @ViewInject(id = R.id.tv_msg)
    private TextView tv_msg;

    private CompetitionAdapter mAdapter;
    /**
     * This same list object is handed to the adapter, so every change here must be followed by
     * notifyDataSetChanged.
     */
    private List<Friend> mListData = new ArrayList<Friend>();
    private Sport mSport;
    /**
     * Written by the loader thread and read in the UI runnable it posts afterwards.
     */
    private Friend4j f4j = null;
    private SysConfig mSc;

    private MyApplication mApp;
    private Receiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the screen is open so live treadmill readings stay visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_competition_detail);

        // The extra "bean" is required; without it the next line fails on a null Sport.
        mSport = (Sport) getIntent().getSerializableExtra("bean");
        setTitle(mSport.name + "比赛");
        mApp = getMyApplication();
        mSc = getSysConfig();

        mAdapter = new CompetitionAdapter(this, mListData);

        // Pulling up from the end of the list loads the next page of joined friends.
        lv_data.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END);
        lv_data.setAdapter(mAdapter);

        lv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list puts its own header row at position 0, so list position
                // 1 maps to index 0.
                Friend f = mListData.get(position - 1);
                ViewUtil.toUserData(ctx, f.name, f.memberid, f.getHeadUrl(mApp), f.sex);
            }
        });

        //加载更多功能
        lv_data.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                //点击刷新后执行
                String label = DateUtils.formatDateTime(ctx, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);


                // Reuses the same loader; it picks the next page from the number of friends
                // already loaded.
                loadDataFriendJoined(mSport.indexid);
            }
        });

        initUI(mSport);

        // Live treadmill messages arrive as broadcasts carrying a JSON string; onDestroy removes
        // this registration.
        mReceiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_socket_data");
        ctx.registerReceiver(mReceiver, filter);

        loadDataFriendJoined(mSport.indexid);

        // While the sport is running its creator id is kept in the application; the speed buttons
        // set it again before each request.
        if (mSport.isRunning()) {
            mApp.setCurrSportCreatorId(mSport.memberId);
        }
        // Sends the request for the sport settings off the UI thread, since it goes over the
        // socket.
        isTheOnwerOpenLead();
    }

    @Override
    public void onDestroy() {
        ctx.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private void isTheOnwerOpenLead() {
        // A failed send is only logged; the screen goes on without the settings.
        new Thread() {
            @Override
            public void run() {
                try {
                    SocketUtil.sendGetSportSetting(mSc.getBarcode());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void initUI(Sport s) {
        tv_desc.setText("描述: " + s.decription);
        tv_name.setText("主办单位: " + s.name);
        tv_time.setText(s.getTimeRange());
        tv_num_joined.setText(s.rcount);
        ViewUtil.setSexUI(iv_sex, s.sex);
        tv_speed.setText(mApp.getSpeedStr() + " km/h");

        // Avatar loading is skipped when there is no URL, so the layout's own image stays.
        if (s.getHeadUrl(mApp) != null) {
            DownloadUtil.loadImage(iv_photo, s.getHeadUrl(mApp), R.mipmap.head_default, R.mipmap.head_default, R.mipmap.head_default);
        }
        // Sets the action bar's initial visibility from the sport and the treadmill state.
        updateBtnStatus(false, s);


    }

    private void loadDataFriendJoined(final String sportId) {
        // Shows the spinner only when nothing is loaded yet; later pages rely on the pull
        // indicator.
        showLoading();
        new Thread() {
            @Override
            public void run() {
                String memberid = getLoginConfig().getId();
                String pwd = MD5.toMD5(getLoginConfig().pwd);
                int pageSize = 100;
                // Next page number from what is already held, with 100 per page: 0 friends gives
                // page 1, 200 gives page 3.
                int page = mListData.size() / pageSize + 1;
                f4j = MemberManger.getInstance().loadFriendsJoinedSport(memberid, pwd, sportId, page, pageSize);

                // The list, the adapter and the views may only be changed on the UI thread, so the
                // result is handled there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (f4j.errorCode == 0) {
                            // An empty page keeps the friends already shown and only refreshes the
                            // count and the message.
                            if (f4j.list == null || f4j.list.size() == 0) {
                                tv_num_joined.setText(mListData.size() + " 人参加");
                                dismissLoding("尚无好友加入该活动！");
                            } else {
                                // a later page adds to the ones shown
                                if (page == 1) {
                                    mListData.clear();
                                }
                                mListData.addAll(f4j.list);
                                mAdapter.notifyDataSetChanged();
                                dismissLoding(null);
                                tv_num_joined.setText(mListData.size() + " 人参加");

                            }
                        } else {
                            // On a server error the server's description is shown and the list is
                            // left unchanged.
                            DialogUtil.showToasMsg(ctx, f4j.errorDesc);
                            dismissLoding(null);
                        }
                        // Ends the pull indicator on both success and error, so the list can be
                        // pulled again.
                        lv_data.onRefreshComplete();
                    }
                });
            }
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sharing happens only once a sport was loaded; the item is still passed on to the base
        // class afterwards.
        if (item.getItemId() == R.id.action_share) {
            if (mSport != null) {
                shareSport();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    //加载进度条处理

    private void showLoading() {
        // The loading text and animation appear only while the list is empty.
        if (mListData == null || mListData.size() == 0) {
            //显示进度条
            iv_load.setVisibility(View.VISIBLE);
            iv_load.setImageResource(R.anim.frame);
            tv_msg.setVisibility(View.VISIBLE);
            tv_msg.setText("正在加载...");
            ((AnimationDrawable) iv_load.getDrawable()).start();
        }
    }

    /**
     * Stops the frame animation set up in showLoading and hides it, then either keeps the message
     * for an empty list or hides it.
     */
    private void dismissLoding(String msg) {
        ((AnimationDrawable) iv_load.getDrawable()).stop();
        iv_load.setVisibility(View.GONE);
        if (mListData == null || mListData.size() == 0) {
            tv_msg.setClickable(true);
            tv_msg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                }
            });
            tv_msg.setClickable(true);
        } else {
            tv_msg.setVisibility(View.GONE);
            tv_msg.setClickable(false);
        }
        // A blank or null message leaves the current text in place, so an empty list after an
        // error still shows the loading text.
        if (!Validator.isBlank(msg)) {
            tv_msg.setText(msg);
        }
    }


    /**
     * 弹出接入对话框
     */
    private void showAlertAccessMsg(String msg) {
        // The user's choice is stored as the lead flag either way; only a yes sends "1" over the
        // socket, on a background thread.
        DialogUtil.showAlertOkCancel(ctx, msg, new MyCallback<Boolean>() {
            @Override
            public void onCallback(Boolean yes) {
                mApp.setOpenLead(yes);
                if (yes == true) {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                SocketUtil.synSpeedOrNot(mSc.getBarcode(), "1");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();

                }
            }
        });
    }

    /**
     * 弹出退出对话框
     */
    private void showAlertExit(String msg) {
        // Only a yes clears the lead flag and sends "0"; a no changes nothing.
        DialogUtil.showAlertOkCancel(ctx, msg, new MyCallback<Boolean>() {
            @Override
            public void onCallback(Boolean yes) {
                if (yes == true) {
                    mApp.setOpenLead(false);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                SocketUtil.synSpeedOrNot(mSc.getBarcode(), "0");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * The bar shows only when the sport is running, is related to the configured member, and the
     * treadmill has started; in every other case it is hidden.
     */
    private void updateBtnStatus(boolean isOpenLead, Sport s) {
        //界面设置是否可见

        if (s.isRunning() && s.isRelateToMe(mSc.getMemberId())) {
            if (mApp.isPberStarted() == false) {
                ll_action_bar.setVisibility(View.GONE);
            } else {
                ll_action_bar.setVisibility(View.VISIBLE);
            }
        } else {
            ll_action_bar.setVisibility(View.GONE);
        }

    }

    //跑步机加速
    public void onClickPlus(View v) {
        // A successful speed change turns the lead flag off; a failed one leaves it as it was.
        if (mSport.isRunning()) {
            mApp.setCurrSportCreatorId(mSport.memberId);
        }
        mApp.requestSpeedUp(ctx, new MyCallback<Boolean>() {
            @Override
            public void onCallback(Boolean yes) {
                if (yes) {
                    mApp.setOpenLead(false);
                }
            }
        });
    }

    //跑步机减速
    public void onClickReduce(View v) {
        if (mSport.isRunning()) {
            mApp.setCurrSportCreatorId(mSport.memberId);
        }
        mApp.requestSpeedDown(ctx, new MyCallback<Boolean>() {
            @Override
            public void onCallback(Boolean success) {
                if (success) {
                    mApp.setOpenLead(false);
                }
            }
        });
    }

    /**
     * Takes a screenshot, saves it as "1_share.png" under the app root path, then uploads it; a
     * null bitmap ends the share without a message.
     */
    public void shareSport() {
        UmengPlatUtil.getInstance(this);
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

    private void uploadPic4Share(final File mFileSelected) {
        // The progress dialog opened here is closed in each of the three outcomes: upload success,
        // upload failure and a null file.
        DialogUtil.showProgress(this);

//        图片上传到阿里云服务器
        if (mFileSelected != null) {
            new Thread() {
                public void run() {
                    // The remote name is built from the member id and stored under the
                    // "pber/share/" key prefix.
                    final String fileName = FileDataUtil.createJpgFileName(mApp.getLoginConfig().getId().toString());
                    final String key = "pber/share/" + fileName;
                    FileManager.getInstance(ctx).resumableUpload(mFileSelected.getAbsolutePath(), key, new SaveCallback() {
                        @Override
                        public void onSuccess(final String objectKey) {
                            LogMe.d(key + "<<<<<<<<<<<<<<<<" + objectKey);
                            // The upload callbacks do their UI work by posting to the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtil.dismissProgress();
                                    // The image link is the picture base address followed by the
                                    // object key the upload returned.
                                    String url = mApp.getPicSSO() + objectKey;
                                    String urlJsp = HostUtil.url("http://203.0.113.10/pberServer/share.jsp?imageUrl=") + fileName;
                                    UmengPlatUtil.getInstance(ctx).showShareWin("跑伴儿活动", "我在今天到目前为止的运动数据", url, urlJsp);

                                }
                            });
                        }

                        @Override
                        public void onProgress(String objectKey, int byteCount, int totalSize) {
                        }

                        @Override
                        public void onFailure(String objectKey, OSSException ossException) {
                            ossException.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtil.dismissProgress();
                                    DialogUtil.showToasMsg(ctx, "图片上传失败！");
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

    /**
     * Stops the reconnect service; called when the treadmill stops or a logout succeeds.
     */
    public void stopService() {
        Intent reConnectService = new Intent(this, ReConnectService.class);
        stopService(reConnectService);
    }


    public class Receiver extends BroadcastReceiver {
        /**
         * One parser is kept for all messages this receiver gets.
         */
        Gson g = new Gson();

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String data = intent.getStringExtra("json");
                // A message with a blank payload is only logged.
                if (Validator.isBlank(data)) {
                    LogMe.d("================data:" + data);
                } else {
                    SocketData4j bean = g.fromJson(data, SocketData4j.class);
                    Log.i("SportDetail", "接收到:" + data);
                    if (bean != null) {
                        // Speed and slope are stored for every parsed message, whether or not the
                        // sport is running.
                        mApp.setSpeed(bean.pbj_speed);
                        mApp.setPbj_slope(bean.pbj_slope.toString());
                    }
                    // Commands are acted on only while the sport is running; otherwise only speed
                    // and slope above change.
                    if (mSport.isRunning()) {
                        //收到心跳数据
                        if ("PBJ_HEARTBEAT".equals(bean.cmd)) {
                            try {
                                mApp.setSpeed(bean.pbj_speed);
                                updateBtnStatus(false, mSport);
                                initUIStatus(bean);
                            } catch (Exception e) {
                                e.printStackTrace();
                                DialogUtil.showToasMsg(ctx, "解析心跳数据失败！！");
                            }
                        } else if ("PBJ_START".equals(bean.cmd)) {
                            updateBtnStatus(false, mSport);
                        } else if ("PBJ_STOP".equals(bean.cmd)) {
                            // After the stop reply, the reconnect service is stopped and the
                            // screen returns to its not-started state.
                            LogMe.d(bean.cmd + "---收到停止反馈，停止操作成功！开始重置界面状态----------");
                            stopService();
                            resetToLoginState();
                            showToast("运动已停止！");
                        }else if ("logout".equals(bean.cmd)) {
                            // The progress dialog is closed for either logout result; only success
                            // resets the state and stops the service.
                            DialogUtil.dismissProgress();
                            if (bean.isOperateSuccess()) {
                                resetToLoginState();
                                stopService();
                            } else {
                                showToast("断开操作失败！");
                            }
                        } else if ("pbjOnline".equals(bean.cmd)) {
                            // An offline report resets the state and records the treadmill as
                            // offline; an online report only records it as online.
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
                e.printStackTrace();
            }
        }

        private void toMainActivity() {
            finish();
        }

        /**
         * Marks the treadmill as stopped in the application, recomputes the bar, and shows the
         * stored speed and a slope of "0".
         */
        private void resetToLoginState() {
            mApp.setPberStoped();
            updateBtnStatus(false, mSport);
            tv_speed.setText(mApp.getSpeedStr() + " km/h");
            tv_status.setText("0");
        }


        private void initUIStatus(SocketData4j bean) {
            tv_speed.setText(mApp.getSpeedStr() + " km/h");
            tv_status.setText(bean.pbj_slope.toString());

            // A heartbeat carrying a list replaces every loaded friend with it, so the next pull
            // computes its page from this new size.
            if (bean.list != null) {
                mListData.clear();
                mListData.addAll(bean.list);
                mAdapter.notifyDataSetChanged();
            }


        }


    }

}
