/*
 * A screen where the user checks the Wi-Fi SSID and password before SearchingActivity starts with
 * them. When a network is connected, the current SSID is read through a lazily created
 * EasyLinkWifiManager, the password saved under that SSID is filled in from PrefManager, and the
 * SSID field is locked. A broadcast receiver unlocks and clears the field when the supplicant
 * disconnects, and locks it again with the new SSID once Wi-Fi is connected. A no-network alert
 * can appear from onCreate, onResume and a repeating timer, and the static sIsNetworkAlertVisible
 * flag keeps more than one from showing at a time. onDestroy stops the timer, unregisters the
 * receiver, dismisses the alert and clears the flag.
 */
package com.telmetia.app.view.searchDevice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.easylink.android.utils.EasyLinkUtils;
import com.easylink.android.utils.EasyLinkWifiManager;
import com.altario.app.util.PrefManager;
import com.altario.app.util.Validator;
import com.telmetia.app.R;
import com.telmetia.app.view.BaseRunnerActivity;
import com.telmetia.app.view.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.annotation.view.ViewInject;

public class ConnectWifiActivity extends BaseRunnerActivity {
	
	/**
	 * The click attribute binds the button to onClickStart.
	 */
	@ViewInject(click="onClickStart",id = R.id.btn_conn) 
	private Button btn_conn=null;
	//显示wifi名称
	@ViewInject(id = R.id.et_name) 
	private EditText et_name=null;
	
	//wifi密码
	@ViewInject(id = R.id.et_password) 
	private EditText et_password=null;
	@ViewInject(id = R.id.lv_data) 
	private ListView lv_data=null;
	
	private Context ctx;
	private EasyLinkWifiManager  mWifiManager=null;
	private static final int NO_NETWORK_DIALOG_ID = 2;
	
	/**
	 * Set true by the receiver when Wi-Fi reaches CONNECTED and false when the supplicant
	 * disconnects; when true, onCreate and onResume do not show the alert.
	 */
	public boolean isNetworkConnecting = false;
	/**
	 * Static, so it is shared by every instance of this activity and outlives each one; onDestroy
	 * resets it.
	 */
	public static boolean sIsNetworkAlertVisible = false; // only one alert visible
	private Timer timer = new Timer();
	
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conn_wifi);
		EasyLinkUtils.setProtraitOrientationEnabled(this); 
		this.ctx=ConnectWifiActivity.this;
		
		if (!this.isNetworkConnecting && !sIsNetworkAlertVisible) // if network is not connected,alert dialog
			this.checkNetwork();
		
		String ssid = this.getWiFiManagerInstance().getCurrentSSID();
		if(!Validator.isBlank(ssid)){
			et_name.setText(ssid);
			
			// Passwords are saved under the SSID as the preference key.
			String pwd = PrefManager.getString(ctx, ssid);
			et_password.setText(pwd);
			
			
			et_name.setEnabled(false);
			et_name.setFocusable(false);
			et_name.setFocusableInTouchMode(false);
		}
		
		this.initData();
		
		IntentFilter intentFilter  = new IntentFilter();
		intentFilter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
		intentFilter.addAction("android.net.wifi.STATE_CHANGE");
		intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
	    registerReceiver(broadcastReceiver,intentFilter);
	    
	    // The first check runs after 1000 ms and then every 180000 ms (3 minutes). It runs on the
	    // Timer thread, so showDialog is passed to the UI thread.
	    timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				ConnectWifiActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(!sIsNetworkAlertVisible && !getWiFiManagerInstance().isWifiConnected())
							showDialog(NO_NETWORK_DIALOG_ID);
					}
				});
			}
		}, 1000, 180000);
		
	
}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 // Returns true without inflating anything, so the menu holds only what the base activity
		 // adds.
		 return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_next) {
			Intent i=new Intent(ctx,MainActivity.class);
			// Clears the task, so this screen and the screens below it are not left in the back
			// stack.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK );
			startActivity(i);
			finish();
		}
		
		
		return super.onOptionsItemSelected(item);
	}
	
	public EasyLinkWifiManager getWiFiManagerInstance()
	{
		if(mWifiManager == null)
			mWifiManager = new EasyLinkWifiManager(this);
		return mWifiManager;
	}
	

	private void initData() {
		
		if(this.getWiFiManagerInstance().getCurrentSSID()!=null&&this.getWiFiManagerInstance().getCurrentSSID().length()>0){
			
			String ssid = this.getWiFiManagerInstance().getCurrentSSID();
			et_name.setText(ssid);
			
			String pwd = PrefManager.getString(ctx, ssid);
			et_password.setText(pwd);
			
			
			et_name.setEnabled(false);
			et_name.setFocusable(false);
			et_name.setFocusableInTouchMode(false);
		}
		
	}
	
	private boolean checkNetwork()
	{
		boolean isWifiConnected = this.getWiFiManagerInstance().isWifiConnected();
		boolean networkOK = true;
        if(!isWifiConnected)   // if network is not connected,alert dialog
        {
        	networkOK = false;
        	// The flag is set before the dialog is requested, so the timer and onResume skip their
        	// own alert while this one is pending.
        	ConnectWifiActivity.sIsNetworkAlertVisible = true;
        	this.showDialog(NO_NETWORK_DIALOG_ID);
        }
        return networkOK;
	}


	
	public void onClickStart(View v){
		Intent i=new Intent(ctx,SearchingActivity.class);
		// The trimmed values go to SearchingActivity under the extras "pwd" and "ssid".
		i.putExtra("pwd", et_password.getText().toString().trim());
		i.putExtra("ssid", et_name.getText().toString().trim());
		startActivity(i);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The check runs only when no alert is already up, and the flag ends up false on this
		// path.
		if(!ConnectWifiActivity.sIsNetworkAlertVisible)
        {
    	    if(!isNetworkConnecting && !this.getWiFiManagerInstance().isWifiConnected())
    		    this.showDialog(NO_NETWORK_DIALOG_ID);
    	    ConnectWifiActivity.sIsNetworkAlertVisible = false;
        }
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer is cancelled first, so no later tick can call showDialog on a destroyed
		// activity.
		this.timer.cancel();
		this.unregisterReceiver(broadcastReceiver);
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
		ConnectWifiActivity.sIsNetworkAlertVisible = false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		try
		{
			// Any alert already showing is dismissed before a new one is built; errors from
			// dismissing are ignored.
			if(alert!=null && alert.isShowing())
			{
				alert.dismiss();
			}
		}catch(Exception e){
			
		}
		
		switch (id) {
			case NO_NETWORK_DIALOG_ID:
				ConnectWifiActivity.sIsNetworkAlertVisible = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The later setCancelable(false) overrides the earlier true, so only the OK button
				// closes the alert, and that button clears the flag. The alert is shown here
				// directly rather than through the returned value.
				alert = builder.setCancelable(true).setTitle("友情提示")
						.setMessage("没有检测到网络")
						.setCancelable(false).setPositiveButton("确定",new  DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						ConnectWifiActivity.sIsNetworkAlertVisible = false;
						return;
					}
				}).create();
				alert.show();
			break;
		}
		return super.onCreateDialog(id);
	}

	
	 //Broadcast Receiver
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		  String action = intent.getAction(); 
		  // When the supplicant disconnects, the SSID field is emptied and opened for typing.
		  if(action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))
		  {
			  // When the supplicant reports a disconnect, the SSID field is emptied and unlocked
			  // so a network can be typed in.
			  boolean isBSSIDConnected =  intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
			  if(!isBSSIDConnected){
				  if(!ConnectWifiActivity.sIsNetworkAlertVisible 
							&& !getWiFiManagerInstance().isWifiConnected()){
				  }
				  et_name.setText("");
				  et_name.setEnabled(true);
				  et_name.setFocusable(true);
				  et_name.setFocusableInTouchMode(true);
				  isNetworkConnecting = false;
			  }
		  }
		  if(action.equals("android.net.wifi.STATE_CHANGE"))
		  {
			  // STATE_CHANGE carries a NetworkInfo. On CONNECTED, the SSID is read from the
			  // platform WifiManager and the field is locked again.
			  NetworkInfo ni = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO); 
			  if(ni.getType()==ConnectivityManager.TYPE_WIFI) {
			  }
			  if (ni.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) 
			  {
				    isNetworkConnecting = true;
			        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
			        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			        // WifiInfo.getSSID can return the name wrapped in double quotes, so the quotes
			        // are removed before it is shown.
			        et_name.setText(EasyLinkWifiManager.removeSSIDQuotes(wifiInfo.getSSID()));
			        
			        et_name.setEnabled(false);
			        et_name.setFocusable(false);
			        et_name.setFocusableInTouchMode(false);
			  }
		  }
		}
  };
  
  // Alert Dialog
  AlertDialog alert = null;
  
  

	
	
	
}
