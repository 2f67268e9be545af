/*
 * Profile editor for the signed-in user. Each field row opens an editor activity with its own
 * request code, and onActivityResult writes the returned value into its label and into the shared
 * mSysConfig before calling update. update posts a Member copy of that config to the server on a
 * worker thread; on success it copies the name into the login config and saves both configs
 * through the application. Head images arrive either as a URL from the picker grid (code 100) or,
 * for any unlisted request code, as a bitmap from ImageChooserUtil. That bitmap is saved to disk
 * and uploaded, and the returned object key is then posted like any other field.
 */
package com.telmetia.app.view;

import com.telmetia.app.util.HostUtil;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.google.gson.Gson;
import com.altario.app.core.MyCallback;
import com.altario.app.util.BeanUtil;
import com.altario.app.util.DialogUtil;
import com.altario.app.util.DownloadUtil;
import com.altario.app.util.FileDataUtil;
import com.altario.app.util.ImageChooserUtil;
import com.altario.app.util.LogMe;
import com.altario.app.util.PrefManager;
import com.altario.app.util.RequestUtil;
import com.altario.app.util.Validator;
import com.telmetia.app.IConst;
import com.telmetia.app.R;
import com.telmetia.app.entity.BaseBeanRunners;
import com.telmetia.app.entity.LoginConfig;
import com.telmetia.app.entity.Member;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.manager.FileManager;
import com.telmetia.app.util.ImageTools;
import com.telmetia.app.util.PrefRun;
import com.telmetia.app.view.component.FormAddrEditTextActivity;
import com.telmetia.app.view.component.FormNumActivity;
import com.telmetia.app.view.component.FormTextChinaeseActivity;
import com.telmetia.app.view.settings.HeadGridActivity;

import java.io.File;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 用户编辑中心
 */
public class FormUserInfoActivity extends BaseRunnerActivity {

	/**
	 * Taken from the application in onCreate and changed in place by every edit, so both the UI
	 * thread and update's worker threads read the same object.
	 */
	private SysConfig mSysConfig;
	
	@ViewInject(id=R.id.iv_head,click="onClickHead")
	private ImageView iv_head;
	
	@ViewInject(id=R.id.tv_nickname,click="onClickName")
	private TextView tv_nickname;

	@ViewInject(id=R.id.tv_height,click="onClickHeight")
	private TextView tv_height;
	
	@ViewInject(id=R.id.tv_weight,click="onClickWeight")
	private TextView tv_weight;
	
	@ViewInject(id=R.id.tv_age,click="onClickBirt")
	private TextView tv_age;
	
	@ViewInject(id=R.id.tv_addr,click="onClickAddr")
	private TextView tv_addr;
	


	@ViewInject(id=R.id.tv_sex,click="onClickSex")
	private TextView tv_sex;

	
	/**
	 * JPEG file name of the most recent chosen head bitmap under IConst.PATH_ROOT; only the picker
	 * callback sets it.
	 */
	private String mFileHead;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		
		// Must be assigned before initUI, which reads the sex value from this field rather than
		// from its parameter.
		mSysConfig = getMyApplication().getSysConfig();
		setTitle("个人资料");
		
		initUI(mSysConfig);
		
		if(!mSysConfig.isInfoReay()){
			showToast("请完善您的个人资料!");
		}
		
	}
	 

	
	public void onClickHead(View v) {
		Intent i = new Intent(this, HeadGridActivity.class);
		// The grid returns a URL in the "data" extra, handled by case 100.
		startActivityForResult(i, 100);
	}

	public void onClickName(View v) {
		try { 
			Intent i = new Intent(this, FormTextChinaeseActivity.class);
			i.putExtra("value", tv_nickname.getText());
			// The edited name comes back under request code 0.
			i.putExtra("max_len", 12);
			startActivityForResult(i, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onClickSex(View v) {
		try {
			// Index 0 stores "1", index 1 stores "2", and any other index, including the third
			// (cancel) entry, clears the label and the value; every choice still posts an update.
			String[] itemList = new String[] { "男", "女", "取消" };
			DialogUtil.showAlertMenuCust(ctx, "选择性别", itemList, new MyCallback<Integer>() {
						@Override 
						public void onCallback(Integer index) {
							if (index == 0) {
								tv_sex.setText("男");
								mSysConfig.setSex("1");
							} else if (1 == index) {
								tv_sex.setText("女");
								mSysConfig.setSex("2");
							} else {
								tv_sex.setText("");
								mSysConfig.setSex("");
							}
							update(mSysConfig);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 
	public void onClickWeight(View v) { 
		Intent i = new Intent(this, FormNumActivity.class);
		// Weight is a whole number of kilograms from 30 to 150, passed as int bounds, and its
		// result arrives under code 1.
		i.putExtra("key_is_int", true);
		i.putExtra("value", tv_weight.getText());
		i.putExtra("desc", "填写体重，让系统对您的运动做出更合理的评估");
		i.putExtra("min_value", 30);
		i.putExtra("max_value", 150);
		i.putExtra("max_desc", "体重不能大于150kg");
		i.putExtra("min_desc", "体重不能小于30kg");
		i.putExtra("key_null_able", false);
		startActivityForResult(i, 1); 
	}
	
	public void onClickHeight(View v) { 
		Intent i = new Intent(this, FormNumActivity.class);
		i.putExtra("value", tv_height.getText());
		i.putExtra("desc", "填写身高，让系统对您的运动做出更合理的评估");
		// Height sends double bounds (80 to 240) and no key_is_int flag, unlike weight and age;
		// its result arrives under code 2.
		i.putExtra("max_value", 240d);
		i.putExtra("max_desc", "身高不能高于240cm");
		i.putExtra("min_value", 80d);
		i.putExtra("min_desc", "身高不能低于80cm");
		i.putExtra("key_null_able", false);
		startActivityForResult(i, 2); 
	}
	
	public void onClickBirt(View v) { 
		Intent i = new Intent(this, FormNumActivity.class);  
		// Age takes at most two digits within 14 to 65 and returns under code 3.
		i.putExtra("max_len", 2);
		i.putExtra("key_is_int", true);
		i.putExtra("max_value", 65);
		i.putExtra("min_value", 14);
		i.putExtra("max_desc", "年龄不应大于65周岁");
		i.putExtra("min_desc", "年龄不应小于14周岁");
		i.putExtra("value", tv_age.getText());
		i.putExtra("desc", "填写年龄,让系统帮助您匹配更合适的健身伙伴");
		i.putExtra("key_null_able", false);
		startActivityForResult(i, 3); 
	}
	
	public void onClickAddr(View v) { 
		Intent i = new Intent(this, FormAddrEditTextActivity.class);  
		String addr = tv_addr.getText().toString();
		// An empty address label is prefilled with the stored province and city joined by a space,
		// so the editor opens on the located city.
		if(Validator.isBlank(addr)){
			String province = PrefRun.getString(this, "province");
			String city = PrefRun.getString(this, "city");
			addr = province+" "+city;
			//定位城市城市
		}
		i.putExtra("value", addr);
		i.putExtra("isAddr", true);
		i.putExtra("desc", "选择您所在的省份和城市,让系统帮助您匹配更合适的健身伙伴");
		startActivityForResult(i, 4); 
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		 
		// Only RESULT_OK is handled; any other result skips every branch, including the call to
		// super.
		if (resultCode ==Activity.RESULT_OK) {
			switch (requestCode) {
			case 100:
				String headUrl = data.getStringExtra("data");
				DownloadUtil.loadImage(iv_head, headUrl, R.mipmap.head_default,
						R.mipmap.head_default, R.mipmap.head_default);
				// The URL is stored even when blank, but it is only posted when non-blank.
				// Province and city are refreshed from PrefManager here as well.
				mSysConfig.setPicpath(headUrl);
				mSysConfig.setProvince(PrefManager.getString(this, "province"));
				mSysConfig.setCity(PrefManager.getString(this, "city"));
				if(!Validator.isBlank(headUrl))
					update(mSysConfig);
				break;
			case 0://姓名
				String name =  data.getStringExtra("data");
				tv_nickname.setText(name);
				// A blank name is still stored locally but is not posted, so it goes out with the
				// next successful update.
				mSysConfig.setName(name);
				if(!Validator.isBlank(name))
					update(mSysConfig);
				break;
			case 1://体重
				String weight =  data.getStringExtra("data");  
				tv_weight.setText(weight); 
				// Unlike name and age, weight is only written into the config when non-blank.
				if(!Validator.isBlank(weight)){
					mSysConfig.setWeight(weight);
					update(mSysConfig);
				}
				break;
			case 2://身高
				String height =  data.getStringExtra("data");  
				tv_height.setText(height);
				if(!Validator.isBlank(height)){
					mSysConfig.setHeight(height);
					update(mSysConfig);
				}
				break;
			case 3://年龄
				String age =  data.getStringExtra("data");  
				tv_age.setText(age);
				mSysConfig.setAge(age);
				if(!Validator.isBlank(age))
					update(mSysConfig);
				break;
			case 4://地址
				String addr =  data.getStringExtra("data");  
				tv_addr.setText(addr);
				// Only the label shows the returned text; the config gets the province and city
				// read from PrefManager.
				mSysConfig.setProvince(PrefManager.getString(this, "province"));
				mSysConfig.setCity(PrefManager.getString(this, "city"));
				if(!Validator.isBlank(addr))
					update(mSysConfig);
				break;
			default:
				// Any request code not listed above goes to ImageChooserUtil. The callback shows
				// the bitmap, saves it as a JPEG named from the login id, and uploads the file
				// only if it now exists.
				ImageChooserUtil.onActivityResult(ctx, requestCode, resultCode, data,
						new ImageChooserUtil.PicCallback() {
							@Override
							public void onPicSelected(Bitmap bitmap) {
								iv_head.setImageBitmap(bitmap);
								mFileHead = FileDataUtil.createJpgFileName(getLoginConfig().getId()+"");
								ImageTools.savePhotoToSDCard(bitmap,
										IConst.PATH_ROOT,
										mFileHead); 
								File f  = new File(IConst.PATH_ROOT, mFileHead);
								if(f.exists()){
									uploadHead(f);
								}else{
									LogMe.d("文件不存在！！！");
								}
							}
						});
			}
			// super is called only for successful results, after the case has been handled.
			super.onActivityResult(requestCode, resultCode, data);
		}
	 
	}
	
	private void update(SysConfig mSysConfig) {
		// The Member snapshot is built on the calling thread before the worker starts, so the
		// request body holds the field values present at this call.
		final Member m =new Member();
		BeanUtil.copyProperties(m,mSysConfig, false) ;
		Thread thread = new Thread() {
			// A null parse result or any exception is replaced with errorCode 1 and a message, so
			// bb is never null when it is checked below.
			BaseBeanRunners bb = null;

			public void run() {
				String url =HostUtil.url("http://203.0.113.10/pberServer/services/member/modifyMemberInfoRequest");
				try {
					String j = RequestUtil.postJson(url, m);
					Gson g  = new Gson();
					bb = g.fromJson(j, BaseBeanRunners.class);
					if(null == bb)
						bb =new  BaseBeanRunners(1,"数据解析出错！");
					 
				} catch (Exception e) {
					e.printStackTrace();
					bb =new  BaseBeanRunners(1,"数据解析异常！"+e.getMessage());
				}

				// On a non-zero error code only a toast is shown. On success the name from the
				// snapshot goes into the login config, and the shared config object is saved as it
				// stands at that moment.
				if (bb.errorCode != 0) {
					DialogUtil.showToastOnUIThread(FormUserInfoActivity.this, "更新修改失败");
				} else {   
					LoginConfig lc = getMyApplication().getLoginConfig();
					lc.setName(m.getName());
					
					getMyApplication().saveLoginConfig(lc);
					getMyApplication().saveSysConfig(mSysConfig);
				}
			}
		};
		thread.start();
	}
	 

	

	private void initUI(SysConfig u) {

		
		// The head URL is resolved through the application and loaded only when non-empty, using
		// icon_head_title as the fallback image.
		String headUrl = u.getPicpath(getMyApplication());
		if(Validator.isNotEmpty(headUrl)){ 
			DownloadUtil.loadImage(iv_head, headUrl, null,
					R.mipmap.icon_head_title,R.mipmap.icon_head_title);
		} 
		tv_nickname.setText(u.getName());
		tv_addr.setText(u.getAddress());
		// A null value or "0" shows an empty label; for example, weight "0" displays as "".
		tv_weight.setText(u.getWeight()!=null&&!u.getWeight().equals("0")?u.getWeight().toString():"");	
		tv_height.setText(u.getHeight()!=null&&!u.getHeight().equals("0") ? u.getHeight().toString():"");	
		tv_age.setText(u.getAge()!=null&&!u.getAge().equals("0")?u.getAge().toString():"");
		
		String sex =mSysConfig.getSex();
		setSexValue(sex);
	}
	
	/**
	 * Maps "1" to 男 and "2" to 女; a blank or any other value shows 未设置. The sex dialog's cancel
	 * choice sets the label to "" directly and does not come through here.
	 */
	public void setSexValue(String sex) { 
		try {
			if(Validator.isBlank(sex)){
				tv_sex.setText("未设置");
			}else if ("1".equals(sex)) { 
				tv_sex.setText("男");
			} else if ("2".equals(sex)) {  
				tv_sex.setText("女");
			} else {
				tv_sex.setText("未设置");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
 
	 

	/**
	 * A null file does nothing. Otherwise a worker thread starts a resumable upload under
	 * "pber/head/" plus a JPEG name built from the login id; progress events are ignored.
	 */
	private void uploadHead(final File mFileSelected) {

		if (mFileSelected != null) {
			Thread thread = new Thread() {
				public void run() {

					final String key = "pber/head/"
							+ FileDataUtil.createJpgFileName(getLoginConfig().getId().toString()); 
					FileManager.getInstance(ctx).resumableUpload(mFileSelected.getAbsolutePath(),
							key, new SaveCallback() {

								@Override
								public void onSuccess(String objectKey) {
									// onSuccess runs off the UI thread. The key is set here, then
									// set again on the UI thread right before update posts it,
									// which restarts the normal save path.
									mSysConfig.setPicpath(objectKey);
									LogMe.d(key+"<<<<<<<<<<<<<<<<"+objectKey);
									runOnUiThread(new Runnable() {
										public void run() {
											DialogUtil.showToasMsg(ctx, "上传成功！");
											mSysConfig.setPicpath(objectKey);
											update(mSysConfig);
											String s = getMyApplication().getPicSSO()+objectKey;
										}
									});
								}

								@Override
								public void onProgress(String objectKey,
										int byteCount, int totalSize) { }

								@Override
								public void onFailure(String objectKey,
										OSSException ossException) {
									// On failure the stack trace is printed, and the toast is
									// posted to the UI thread because this callback is not on it.
									ossException.printStackTrace();

									runOnUiThread(new Runnable() {
										public void run() {  
											DialogUtil.showToasMsg(ctx, "上传失败！");
										}
									});
								}
							});
				}
			};
			thread.start();
		}
	}
	 
}
