/*
 * Acts as the process-wide singleton that caches configuration rows from a FinalDb store, saves
 * the last network location into preferences, and drives speed changes sent through SocketUtil. A
 * once-per-second background loop keeps a target speed either pinned to the reported speed or, for
 * three seconds after a manual step, held at the requested value, so quick repeated taps build on
 * the target rather than on a stale reading. setPberStarted starts that loop, and setPberStoped
 * ends it and resets speed and lead state. Speed requests first check the socket, ask for
 * confirmation when lead mode belongs to another user, and send the new value off the UI thread.
 */
package com.telmetia.app;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.igexin.sdk.PushManager;
import com.altario.app.BaseApplication;
import com.altario.app.core.MyCallback;
import com.altario.app.entity.ILoginConfig;
import com.altario.app.util.DialogUtil;
import com.altario.app.util.LogMe;
import com.altario.app.util.NumUtil;
import com.altario.app.util.PrefManager;
import com.telmetia.app.entity.LoginConfig;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.util.HostUtil;
import com.telmetia.app.util.SocketUtil;
import com.telmetia.service.ReConnectService;

import java.io.File;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalDb;

public class MyApplication extends BaseApplication implements AMapLocationListener {
	/**
	 * Assigned in onCreate, so getInstance returns null before the Application is created.
	 */
	private static MyApplication instance;
	public static MyApplication getInstance() {
		return instance;
	}
	private SysConfig mSysConfig;
	private LoginConfig mLoginConfig;
	private FinalBitmap finalBitmap;
	
	private FinalDb mDb;
	
	private double mSpeed=0;
	
	public String getSpeedStr(){
		return NumUtil.format(mSpeed, 2);
	}
	
	public double getSpeed() {
		return mSpeed;
	}
	
	/**
	 * A null argument is ignored and the previous speed is kept.
	 */
	public void setSpeed(Double s) {
		if(s!=null){
		this.mSpeed = s;}
	}
	private String mPbj_slope;
	private boolean isStarted;
	private boolean mIsRunning;
	private LocationManagerProxy mLocationManagerProxy;
	public Vibrator mVibrator;
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	    initFiles();
	    initLocation();
	    mVibrator =(Vibrator)getApplicationContext().getSystemService("vibrator");
	    PushManager.getInstance().initialize(getApplicationContext());
	}
	 
	
	/**
	 * mIsRunning stops a second loop from starting; stopSynSpeedThread or exit clear it, and the
	 * loop then ends after its current sleep.
	 */
	private void startSynSpeedThread(){
		
		if(!mIsRunning){
			mIsRunning = true;
			new Thread(){
				public void run() {
					while (mIsRunning) {
						// Each tick refreshes the target and counts down toward zero, clamped
						// there. Example: sppedUp sets 3, three ticks later it is 0, and the next
						// getSpeedComming copies the reported speed again.
						mSpeedComming = getSpeedComming();
						mSecondLeftToSynSpeed--;
						if (mSecondLeftToSynSpeed  <= 0) {
							mSecondLeftToSynSpeed = 0;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				};
			}.start();
		}else{
			LogMe.e("=====restart mSynSpeedThread,ignore===============");
		}
	}
	
	public void stopSynSpeedThread() {
		mIsRunning = false;
	}
	
	// seconds left before the target speed is synced back to the reported speed
	private int mSecondLeftToSynSpeed = 0;
	
	/**
	 * Target speed used for manual steps; getSpeedComming never returns less than 1.
	 */
	private double mSpeedComming = 1;
	
	Thread mSynSpeedThread = null;
	
	/**
	 * While the countdown is zero the target follows the reported speed; otherwise the last
	 * requested value is kept. Example: a reported 0 while stopped is returned as 1.
	 */
	public double getSpeedComming(){
		if(mSecondLeftToSynSpeed==0){
			mSpeedComming = getSpeed();
		}
		if (mSpeedComming < 1) {
			mSpeedComming = 1;
		}
		return mSpeedComming;
	}
	/**
	 * Lead mode flag; setOpenLead(false) also clears the creator id.
	 */
	boolean isOpenLead;
	/**
	 * The callback gets false when the socket is down. In another user's lead mode it gets the
	 * dialog answer, and the speed changes only on confirmation. On the direct path it is not
	 * called.
	 */
	public void requestSpeedUp(final Activity ctx, final MyCallback<Boolean> callback){
		if(!SocketUtil.isSocketOk()){
			Toast.makeText(this, "加速指令发送失败！尚未连接跑步机！", Toast.LENGTH_LONG).show();
			 if(callback!=null){
				 callback.onCallback(false);
		   	 }
			 return;
		}
		// A null creator id makes equals return false, so the sport counts as not the user's own.
		boolean isMySport=getLoginConfig().getUserId().equals(getCurrSportCreatorId());
		LogMe.d("MyApplication", "isOpenLead:"+isOpenLead()+"=======isMySport:"+isMySport+"getCurrSportCreatorId()"+getCurrSportCreatorId());
		if(isOpenLead()&&!isMySport){
			DialogUtil.showAlertOkCancel(ctx, "改变速度将退出跟跑模式！您确定要自行控制速度吗？", new MyCallback<Boolean>() {
				@Override
				public void onCallback(Boolean arg) {
					if(callback!=null){
						 callback.onCallback(arg);
					}
					if(arg){
						stopLead();
						sppedUp();
					}
				}
			});
		}else{
			sppedUp();
		}
	}


	/**
	 * Countdown 3 stops the loop from overwriting the target for three seconds. Example: reported
	 * 5.0, first tap sends 5.1, and a second tap within 3 s sends 5.2. The upper cap is 16.
	 */
	private void sppedUp() {
		mSecondLeftToSynSpeed = 3;
		mSpeedComming = getSpeedComming();
		mSpeedComming = mSpeedComming+0.1;
		
		if(mSpeedComming>=16){
			mSpeedComming = 16;
			DialogUtil.showToastCust(this, "已到达最大速度！");
		}
		// The sync loop may change the shared target meanwhile, so the thread sends this value.
		final double speed = mSpeedComming;
		new Thread() {
			@Override
			public void run() {
				try {
					SocketUtil.modifySpeed(speed);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Mirrors requestSpeedUp but ends in sppedDown, which checks the socket again itself.
	 */
	public void requestSpeedDown(final Activity ctx, final MyCallback<Boolean> callback){
		if(!SocketUtil.isSocketOk()){
			Toast.makeText(this, "减速速指令发送失败！尚未连接跑步机！", Toast.LENGTH_LONG).show();
			 if(callback!=null){
				 callback.onCallback(false);
		   	 }
			 return;
		}
			if(isOpenLead()&&!getLoginConfig().getUserId().equals(getCurrSportCreatorId())){
				DialogUtil.showAlertOkCancel(ctx, "改变速度将退出跟跑模式！您确定要自行控制速度吗？", new MyCallback<Boolean>() {

					@Override
					public void onCallback(Boolean arg) {
						if(callback!=null){
							 callback.onCallback(arg);
						}
						if(arg){
							stopLead();
							sppedDown();
						}
					}
				});
			}else{
				sppedDown();
			}
	}
	/**
	 * Sends "0" with the stored barcode on a background task; the local isOpenLead flag is left as
	 * it is.
	 */
	public void stopLead() {
		new AsyncTask<Integer, Integer, String>() {
			@Override
			protected String doInBackground(Integer... params) {
				try {
					SocketUtil.synSpeedOrNot(mSysConfig.getBarcode(), "0");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
		
	}

	/**
	 * The floor is 1. Example: a target of 1.05 gives 0.95, which is raised to 1.
	 */
	public void sppedDown() {
		if(!SocketUtil.isSocketOk()){
			Toast.makeText(this, "减速指令发送失败！尚未连接跑步机！", Toast.LENGTH_LONG).show();
			 return;
		}
		mSecondLeftToSynSpeed = 3;
		mSpeedComming = getSpeedComming();
		mSpeedComming=mSpeedComming-0.1;
		if(mSpeedComming<1){
			mSpeedComming=1;
		}
		final double speed = mSpeedComming;
		new AsyncTask<Integer, Integer, String>() {
		

			@Override
			protected String doInBackground(Integer... params) {
				try {
					SocketUtil.modifySpeed(speed);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}
	
	
	/**
	 * mkdir creates only the last directory level.
	 */
	private void initFiles() {
		File dir = new File(IConst.PATH_ROOT);
		if(!dir.exists()){
			dir.mkdir();
		}
	}

	public void exit(){
		mIsRunning=false;
		clearActivity();
	}
	
	/**
	 * A null id is treated as a new record, so the table is cleared first and holds one row. On
	 * any failure the table is dropped and the row saved again. The final reread makes mSysConfig
	 * the stored first row.
	 */
	public void saveSysConfig(SysConfig m){
		try {
			if(m.getId()==null){
				getFinalDb().deleteAll(SysConfig.class);
				getFinalDb().save(m);
			}else{
				getFinalDb().update(m);
			}
			mSysConfig=m;
		} catch (Exception e) {
			e.printStackTrace();
			getFinalDb().dropTable(SysConfig.class);
			getFinalDb().save(m);
		}
		mSysConfig=getFinalDb().findAll(SysConfig.class).get(0);
	}
	

	public String getPicSSO() {
		return HostUtil.url(getSysConfig().getAli_access_endpoint().replace("http://", "http://runners."));
	}

	
	@Override
	public void stopService() {
		Intent reConnectService=new Intent(this,ReConnectService.class);
		stopService(reConnectService);
	}
	/**
	 * Requests network positioning every 60 s or after 15 m of movement; results arrive in
	 * onLocationChanged(AMapLocation).
	 */
	public void refreshGps(){
			mLocationManagerProxy.requestLocationData("lbs", 60*1000, 15, this);
	}
	private void initLocation() {
		mLocationManagerProxy= LocationManagerProxy.getInstance(this);
		// GPS is turned off, so positions come only from the network provider.
		mLocationManagerProxy.setGpsEnable(false);
		refreshGps();
		
	}
	/**
	 * The platform Location callbacks are empty; only the AMapLocation overload stores data.
	 */
	@Override
	public void onLocationChanged(Location arg0) {
		
	}
	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
		
	}
	@Override
	public void onProviderEnabled(String arg0) {
		
	}
	@Override
	public void onProviderDisabled(String arg0) {
		
	}
	
	@Override
	public void onLocationChanged(AMapLocation location) {
		// Error code 0 is success. Coordinates are saved as floats, so some precision is lost.
		if (location != null&&location.getAMapException().getErrorCode() == 0) {
			String province= location.getProvince();
			String city = location.getCity();// 定位到的用户所在的城市
			String district = location.getDistrict();
			Double lat = location.getLatitude();
			Double log = location.getLongitude();
			PrefManager.saveString(getApplicationContext(), "province", province);
			PrefManager.saveString(getApplicationContext(), "city", city);
			PrefManager.saveString(getApplicationContext(), "district", district);
			PrefManager.saveFloat(getApplicationContext(), "latitude", lat.floatValue());
			PrefManager.saveFloat(getApplicationContext(), "longitude", log.floatValue());
		} else {
			Log.e("AmapErr", "Location ERR:" + (location == null ? "null" : location.getAMapException().getErrorCode()));
		}
		
	}

	/**
	 * Unbinds the push alias, stops the service, deletes configs, closes activities, then ends the
	 * process. An exception at any step skips the rest, including System.exit.
	 */
	@Override
	public void quit() {
		try {
			PushManager.getInstance().unBindAlias(this, getLoginConfig().getUserId());
			stopService();
			clearData();
			clearActivity();
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Deletes the stored rows and preferences, but the cached mSysConfig and mLoginConfig fields
	 * still hold their objects.
	 */
	public void clearData() {
		getFinalDb().deleteById(SysConfig.class, getSysConfig().getId());
		getFinalDb().deleteById(LoginConfig.class, getLoginConfig().getUserId());
		PrefManager.clear(this);
	}
	
	@Override
	public FinalDb getFinalDb(){
		if(mDb==null){
			mDb = FinalDb.create(this, "runner20150908.db", true, 6, new FinalDb.DbUpdateListener() {
				
				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					LogMe.d("-----onUpgrade------", oldVersion+"oldVersion-->newVersion"+newVersion);
				}
			});
		}
		return mDb;
	}
	
	/**
	 * Built lazily: 3 load threads, a disk cache in the files directory of 1024*1024*10 =
	 * 10,485,760 bytes, and a fallback image.
	 */
	public FinalBitmap getFinalBitmap(){
		if(finalBitmap==null){
			finalBitmap= FinalBitmap.create(getApplicationContext());
			finalBitmap.configBitmapLoadThreadSize(3);
			finalBitmap.configDiskCachePath(getApplicationContext().getFilesDir().toString());
			finalBitmap.configDiskCacheSize(1024*1024*10);
			finalBitmap.configLoadfailImage(R.drawable.load_fail);
		}
		return finalBitmap;
	}
	
	@Override
	public LoginConfig getLoginConfig(){
		if(mLoginConfig==null){
			try {
				List<LoginConfig> list=getFinalDb().findAll(LoginConfig.class);
				if(list!=null&&list.size()>0){
					mLoginConfig=list.get(list.size()-1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mLoginConfig;
	}
	
	
	@Override
	public void saveLoginConfig(ILoginConfig m){
		getFinalDb().deleteAll(LoginConfig.class);
		getFinalDb().save(m);
		mLoginConfig=(LoginConfig) m;
	}
	
	public void saveLoginConfig(LoginConfig m){
		getFinalDb().deleteAll(LoginConfig.class);
		getFinalDb().save(m);
		mLoginConfig=m;
	}
	

	/**
	 * Caches the first stored row; an empty table makes get(0) throw.
	 */
	public SysConfig getSysConfig() {
		if(mSysConfig==null){
			mSysConfig=getFinalDb().findAll(SysConfig.class).get(0);
		}
		return mSysConfig;
	}
	
	public boolean isPberStarted(){
		return isStarted;
	}


	/**
	 * Marks the session started and starts the sync loop, which ignores a second start.
	 */
	public void setPberStarted() {
		isStarted=true;
		startSynSpeedThread();
	}
	/**
	 * Stops the loop and zeroes the countdown and speed, so the next start syncs straight from the
	 * reported speed.
	 */
	public void setPberStoped() {
		stopSynSpeedThread();
		mSecondLeftToSynSpeed=0;
		isStarted=false;
		mSpeed=0;
//		设置停止时，退出加入跟跑
		setOpenLead(false);
	}
	

	private boolean pberOnLine;

	/**
	 * Going offline zeroes the countdown, so the target follows the reported speed again.
	 */
	public void setPberOnLine(boolean pberOnLine) {
		if(!pberOnLine){
			mSecondLeftToSynSpeed = 0;
		}
		this.pberOnLine = pberOnLine;
	}

	public boolean isPberOnLine() {
		return pberOnLine;
	}
	
	
	public boolean isUserLoginPber() {
		return login;
	}
	public void setUserLogined(boolean b) {
		 login=b;
	}
	public void setUserLogoutPber() {
		  login=false;
	}
	/**
	 * 登陆状态标志
	 */
	private boolean login=false;
	
	
	Handler mHandler= new Handler();


	public void setTopMsg(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
	

	
	public boolean isOpenLead() {
		return isOpenLead;
	}
	public void setOpenLead(boolean b) {
		if(!b)
			setCurrSportCreatorId(null);
		isOpenLead=b;
	}


	/**
	 * Sends logout on a worker thread only when the socket is up, and ignores failures. On the UI
	 * thread it then either quits fully or stops the service and closes activities. ctx must still
	 * be able to run UI work.
	 */
	public void stopPberAndQuit(final Activity ctx,final boolean isQuitCompletely) {
		DialogUtil.showProgress(ctx);
		new Thread(){
			@Override
			public void run() {
				try {
					if(SocketUtil.isSocketOk()){
						String barcodeid=getSysConfig().getBarcode();
						SocketUtil.sendLogout(barcodeid);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				  ctx.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						DialogUtil.dismissProgress();
						if(isQuitCompletely){
							  quit();
						  }else{
					    	  stopService();
					    	  clearActivity();
						  }
					}
				  });
			};
		}.start();
		
	}
	
	
	/**
	 * isSuccess is true only when both stop and logout were sent without an exception. callback
	 * must be non-null and runs on ctx's UI thread.
	 */
	public void stopPber(final Activity ctx,final MyCallback<Boolean> callback) {
		new Thread(){
			boolean isSuccess;
			@Override
			public void run() {
				try {
					if(SocketUtil.isSocketOk()){
						SocketUtil.sendStop();
						
						String barcodeid=getSysConfig().getBarcode();
						SocketUtil.sendLogout(barcodeid);
						isSuccess=true;
					}else{
						isSuccess = false;
					}
				} catch (Exception e) {
					isSuccess = false;
					e.printStackTrace();
				}
				  ctx.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						callback.onCallback(isSuccess);
					}
				  });
			};
		}.start();
	}
	public String getPbj_slope() {
		return mPbj_slope;
	}
	public void setPbj_slope(String slope) {
		this.mPbj_slope = slope;
	}
	
	/**
	 * Compared with the login user id in the speed requests to decide whether leaving lead mode
	 * needs confirmation.
	 */
	private String currSportCreatorId;
	public String getCurrSportCreatorId() {
		return currSportCreatorId;
	}
	public void setCurrSportCreatorId(String currSportCreatorId) {
		this.currSportCreatorId = currSportCreatorId;
	}

	
	

	
}
