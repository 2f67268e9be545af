/*
 * Login screen offering a phone number plus verification code, or third-party authorisation
 * through UmengPlatUtil for SHARE_MEDIA.QQ, WEIXIN and SINA. Each route fills mLoginConfig and
 * hands it to LoginTask. The third-party routes reuse an existing config and set login type "1",
 * "2" or "3", while the phone route builds a fresh one. Requesting a code starts two threads: one
 * asks the server to send the code, and one counts 60 seconds down on btn_vercode through the num
 * field, posting each change with runOnUiThread.
 */
package com.telmetia.app.view;

import com.telmetia.app.util.HostUtil;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altario.app.core.MyCallback;
import com.altario.app.entity.ILoginConfig;
import com.altario.app.util.DialogUtil;
import com.altario.app.util.EffectUtil;
import com.altario.app.util.MD5;
import com.altario.app.util.PrefManager;
import com.altario.app.util.Validator;
import com.altario.app.view.NoTitleActivity;
import com.telmetia.app.R;
import com.telmetia.app.entity.BaseBeanRunners;
import com.telmetia.app.entity.LoginConfig;
import com.telmetia.app.manager.SportManger;
import com.telmetia.app.task.LoginTask;
import com.telmetia.app.util.UmengPlatUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class LoginActivity extends NoTitleActivity {

	@ViewInject(id = R.id.et_phone)
	private TextView et_phone;
	@ViewInject(id = R.id.et_password)
	private TextView et_password;
	@ViewInject(id = R.id.btn_vercode, click = "onClickVercode")
	private Button btn_vercode;
	@ViewInject(id = R.id.btn_login, click = "onBtnClick")
	private Button btn_login;
	@ViewInject(id = R.id.iv_qq, click = "onBtnClick")
	private View iv_qq;
	@ViewInject(id = R.id.iv_weixin, click = "onBtnClick")
	private View iv_weixin;
	@ViewInject(id = R.id.iv_weibo, click = "onBtnClick")
	private View iv_weibo;
	@ViewInject(id = R.id.iv_protocol, click = "onBtnClick")
	private ImageView iv_protocol;
	@ViewInject(id = R.id.tv_protocol, click = "onBtnClick")
	private TextView tv_protocol;

	/**
	 * Login details built up before LoginTask runs; starts as the stored config from
	 * getLoginConfig when there is one.
	 */
	private LoginConfig mLoginConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		ILoginConfig log = super.getLoginConfig();
		if (log != null) {
			mLoginConfig = (LoginConfig) log;
		}

		setSystemBarStyle(R.color.red);

		Spanned text = Html
				.fromHtml("同意《<u> <font>用户使用协议</span> </u>》");
		tv_protocol.setText(text);

		// 初始化友盟
		UmengPlatUtil.getInstance(this);
		// Prefills the number saved by the last phone login that reached LoginTask.
		et_phone.setText(PrefManager.getString(this, "phone"));

	}

	@Override
	protected void onResume() {
		super.onResume();
		checkMemoryCard();
		validateInternet();
	}

	/**
	 * Shared click handler for every view whose ViewInject names onBtnClick; it does nothing while
	 * validateInternet returns false.
	 */
	public void onBtnClick(View v) {
		if (!validateInternet()) {
			return;
		}
		int id = v.getId();
		switch (id) {
		case R.id.iv_protocol:
			DialogUtil
					.showAlertOkCancel(this,
							"你确定不同意此用户协议吗？取消选中状态后，您将不能使用跑伴儿服务！",
							new MyCallback<Boolean>() {
								@Override
								public void onCallback(Boolean yes) {
									// Confirming closes the login screen; cancelling leaves it
									// open.
									if (yes) {
										finish();
									}
								}
							});
			break;
		case R.id.tv_protocol:
			// ProtocalActivity receives the page title and address as the "title" and "url"
			// extras.
			Intent intent = new Intent(this,ProtocalActivity.class);
			String url=HostUtil.url("http://203.0.113.10/pberServer/xieyi.html");
			intent.putExtra("title", "用户使用协议");
			intent.putExtra("url", url);
			startActivity(intent);
			break;
		case R.id.btn_login:
			loginByPhone();
			break;
		case R.id.iv_qq:
			UmengPlatUtil.getInstance(this).doOauthVerify(this, SHARE_MEDIA.QQ,
					new UmengPlatUtil.UmCallback() {
						@Override
						public void onCallback(String uid, Map info) {
							loginQQ(uid, info, "1");
						}
					});
			break;
		case R.id.iv_weixin:
			// The progress dialog shown before authorisation is dismissed only inside the
			// callback.
			DialogUtil.showProgress(this);
			UmengPlatUtil.getInstance(this).doOauthVerify(this,
					SHARE_MEDIA.WEIXIN, new UmengPlatUtil.UmCallback() {

						@Override
						public void onCallback(String uid, Map info) {
							DialogUtil.dismissProgress();
							loginWixin(uid, info, "2");
						}
					});

			break;
		case R.id.iv_weibo:
			UmengPlatUtil.getInstance(this).doOauthVerify(this,
					SHARE_MEDIA.SINA, new UmengPlatUtil.UmCallback() {
						@Override
						public void onCallback(String uid, Map info) {
							loginWeibo(uid, info, "3");
						}
					});
			break;
		default:
			break;
		}
	}

	private void loginWixin(String uid, Map info, String type) {
		if (!validateInternet()) {
			return;
		}
		// The WEIXIN profile uses its own keys (nickname, headimgurl, sex), so each platform has
		// its own mapper.
		String nickname = info.get("nickname").toString();
		String head = info.get("headimgurl").toString();
		// String concatenation turns a missing sex into "null" instead of throwing; any value
		// other than "1", such as 0 or "null", maps to "2".
		String sex=""+info.get("sex");
		
		if (mLoginConfig == null) {
			mLoginConfig = new LoginConfig();
		}
		mLoginConfig.setLoginType(type);
		mLoginConfig.setUid3(uid);
		mLoginConfig.setName(nickname);
		mLoginConfig.setHeadUrl(head);
		// Third-party logins send an empty password alongside the platform uid.
		mLoginConfig.setPwd("");
		mLoginConfig.setSex("1".equals(sex) ? "1" : "2");

		LoginTask loginTask = new LoginTask(this, mLoginConfig);
		loginTask.execute();
	}

	private void loginQQ(String uid, Map info, String type) {
		if (!validateInternet()) {
			return;
		}
		String nickname = info.get("screen_name").toString();
		String head = info.get("profile_image_url").toString();
		String gender = info.get("gender").toString();
		if (mLoginConfig == null) {
			mLoginConfig = new LoginConfig();
		}
		mLoginConfig.setLoginType(type);
		mLoginConfig.setUid3(uid);
		mLoginConfig.setName(nickname);
		mLoginConfig.setHeadUrl(head);
		mLoginConfig.setPwd("");
		// Gender arrives as text: "女" maps to "2" and every other value maps to "1".
		mLoginConfig.setSex("女".equals(gender) ? "2" : "1");

		LoginTask loginTask = new LoginTask(this, mLoginConfig);
		loginTask.execute();
	}

	private void loginWeibo(String uid, Map info, String type) {
		if (!validateInternet()) {
			return;
		}
		// SINA uses "name" where QQ uses "screen_name"; the gender mapping matches loginQQ.
		String nickname = info.get("name").toString();
		String head = info.get("profile_image_url").toString();
		String gender = info.get("gender").toString();
		if (mLoginConfig == null) {
			mLoginConfig = new LoginConfig();
		}
		mLoginConfig.setLoginType(type);
		mLoginConfig.setUid3(uid);
		mLoginConfig.setName(nickname);
		mLoginConfig.setHeadUrl(head);
		mLoginConfig.setPwd("");
		mLoginConfig.setSex("女".equals(gender) ? "2" : "1");

		LoginTask loginTask = new LoginTask(this, mLoginConfig);
		loginTask.execute();
	}

	private void loginByPhone() {
		if (!validateInternet()) {
			return;
		}

		String username = et_phone.getText().toString();
		String pwd = et_password.getText().toString();

		if (Validator.isBlank(username)) {
			et_phone.setHint("请输入手机号");
			EffectUtil.showShake(this, et_phone);
		} else if (!Validator.isMobile(username)) {
			et_phone.setHint("请输入正确的手机号");
			EffectUtil.showShake(this, et_phone);
			// Clearing the rejected number lets the new hint show in the empty field.
			et_phone.setText("");
		} else {
			// A fresh config drops any third-party type, uid or head URL set earlier.
			mLoginConfig = new LoginConfig();
			mLoginConfig.setPhone(username);
			if (Validator.isBlank(pwd)) {
				et_password.setHint("请输入验证码");
				EffectUtil.showShake(this, et_password);
			} else {
				mLoginConfig.setPwd(pwd);
				if (!validateInternet()) {
					showToast("未检测到网络连接！");
				}
				// Saved before the task runs so that onCreate can prefill it next time, whatever
				// the login result.
				PrefManager.saveString(this, "phone",
						et_phone.getText().toString());
				LoginTask loginTask = new LoginTask(this, mLoginConfig);
				loginTask.execute();
			}
		}

	}

	public void onClickVercode(View v) {
		if (!validateInternet()) {
			return;
		}

		if (Validator.isBlank(et_phone.getText().toString())) {
			showToast("手机号不能为空");
		} else if (!Validator.isMobile(et_phone.getText().toString())) {
			showToast("手机号格式不正确");
		} else {
			// Sends the code request off the UI thread and shows the server's errorDesc as a
			// toast, whatever the outcome.
			new Thread() {
				BaseBeanRunners baseBean;

				@Override
				public void run() {
					String mobile = et_phone.getText().toString();
					baseBean = SportManger.getInstance().getVerCode(mobile,
							"paoban", MD5.toMD5("VERCODE_KEY_PLACEHOLDER"));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showToast(baseBean.errorDesc);
						}
					});
				}
			}.start();

			// 倒计时，60秒内不能重发验证码
			new Thread() {
				// Ticks once a second from 60 down to 1, keeping btn_vercode disabled and showing
				// the remaining seconds, then restores its label and enables it. For example, the
				// first label reads 60 and the button unlocks after about 60 seconds.
				@Override
				public void run() {
					num = 60;
					while (num > 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								btn_vercode.setText(num + "秒后再次获取");
								btn_vercode.setEnabled(false);
							}
						});
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						num--;
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btn_vercode.setText("重发验证码");
							btn_vercode.setEnabled(true);
						}
					});
				}
			}.start();
		}
	}

	/**
	 * Seconds left in the code countdown; written by the countdown thread and read by the
	 * Runnables it posts to the UI thread.
	 */
	int num;
}
