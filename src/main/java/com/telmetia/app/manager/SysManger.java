/*
 * Wraps the server calls the app makes as blocking HTTP posts. Each request method builds a
 * parameter map, posts it as JSON to a path under a fixed host (passed through HostUtil.url), and
 * parses the reply with Gson into an entity. None of them throws; a null parse result or any
 * exception becomes an entity built with code -1 and a message. uploadBarcodeAsyn runs
 * uploadBarcode on a new thread and, on success, stores the returned barcode in the activity's
 * SysConfig before calling back. One lazily created instance is shared.
 */
package com.telmetia.app.manager;

import com.telmetia.app.util.HostUtil;
import com.google.gson.Gson;
import com.altario.app.core.MyCallback;
import com.altario.app.util.DialogUtil;
import com.altario.app.util.RequestUtil;
import com.telmetia.app.entity.BarcodeMac4j;
import com.telmetia.app.entity.BaseBeanRunners;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.entity.Version4j;
import com.telmetia.app.view.BaseRunnerActivity;

import java.util.HashMap;
import java.util.Map;

public class SysManger {
	private static final String HOST="http://203.0.113.10";
	private static SysManger instance;
	private SysManger() {
		super();
	}
	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized SysManger getInstance() {
		if (instance == null) {
			instance = new SysManger();
		}
		return instance;
	}
	
	/** ---------------获取最新版本号-------------------**/
	public Version4j loadVersion() {
		Gson g=new Gson();

		String url=HostUtil.url(HOST+"/pberServer/services/common/getLatestVersion");
		Version4j v=null;
		try {
			Map<String, String> m=new HashMap<String, String>();
			m.put("type", "1");
			String j=RequestUtil.postJson(url, m);
			v=g.fromJson(j, Version4j.class);
			// Gson returns null for an empty reply body, so this turns it into the -1 error entity
			// and callers never receive null.
			if(v==null){
				v=new Version4j(-1, "接口访问异常");
			}
		} catch (Exception e) {
			// This catch covers both request failures and malformed JSON, so both give the same -1
			// message.
			e.printStackTrace();
			v=new Version4j(-1, "数据解析失败！");
		}
		return v;
	}
	
	/** ---------------上传条形码-------------------**/
	public BarcodeMac4j uploadBarcode(String id,String barcode) {
		Gson g=new Gson();

		String url=HostUtil.url(HOST+"/pberServer/services/member/setMemberBarcode");
		BarcodeMac4j v=null;
		try {
			Map<String, String> m=new HashMap<String, String>();
			m.put("memberId", id);
			m.put("barcodeid", barcode);
			String j=RequestUtil.postJson(url, m);
			v=g.fromJson(j, BarcodeMac4j.class);
			if(v==null){
				v=new BarcodeMac4j(-1, "接口访问异常");
			}
		} catch (Exception e) {
			e.printStackTrace();
			v=new BarcodeMac4j(-1, "数据解析失败！");
		}
		return v;
	}
	
	/** ---------------上传条形码与路由器MAC-------------------**/
	public BaseBeanRunners saveBarcodeidRoutemac(String memberId,String barcodeid,String macRoute) {
		Gson g=new Gson();

		String url=HostUtil.url(HOST+"/pberServer/services/member/setBarcodeidRoutemac");
		BaseBeanRunners v=null;
		try {
			Map<String, String> m=new HashMap<String, String>();
			m.put("memberId", memberId);
			m.put("barcodeid", barcodeid);
			m.put("macRoute", macRoute);
			String j=RequestUtil.postJson(url, m);
			v=g.fromJson(j, BaseBeanRunners.class);
			if(v==null){
				v=new BaseBeanRunners(-1, "接口访问异常");
			}
		} catch (Exception e) {
			e.printStackTrace();
			v=new BaseBeanRunners(-1, "数据解析失败！");
		}
		return v;
	}
	
	
	/** ---------------异步上传条形码并保存到本地配置-------------**/
	public void uploadBarcodeAsyn(final BaseRunnerActivity ctx,final String memberId,final String barcodeid,final MyCallback<BarcodeMac4j> callback) {
		// A new thread is made per call. uploadBarcode never returns null, so bb can be read
		// without a check.
		new Thread(){
			BarcodeMac4j bb=null;
			@Override
			public void run() {
				bb=uploadBarcode(memberId,barcodeid);
				if(!bb.isSuccess()){
					DialogUtil.showToastOnUIThread(ctx,bb.errorDesc);
				}else{
					try {
						SysConfig sc=ctx.getSysConfig();
						sc.setBarcode(bb.barcodeid);
						// If saving fails, a toast is shown but the callback below still receives
						// the successful bb.
						ctx.getMyApplication().saveSysConfig(sc);
					} catch (Exception e) {
						DialogUtil.showToastOnUIThread(ctx,"保存数据失败！请升级最新版本的客户端！");
						e.printStackTrace();
					}
				}
				// Runs on the background thread in both outcomes and after any config save, so the
				// callback must not touch views directly.
				callback.onCallback(bb);
			}
			
		}.start();
	}
	
	/** ---------------修改维护/声音/接收设置-------------------**/
	public BaseBeanRunners saveSysConfig(SysConfig sc) {
		Gson g=new Gson();

		String url=HostUtil.url(HOST+"/pberServer/services/member/modifySet");
		BaseBeanRunners v=null;
		try {
			// A raw map lets the SysConfig getter values go in as returned, whatever their types.
			Map m=new HashMap();
			m.put("memberId", sc.getMemberId());
			m.put("isMaintenance", sc.getIsMaintenance());
			m.put("isOpenSound", sc.getIsOpenSound());
			m.put("isRecevice", sc.getIsRecevice());
			String j=RequestUtil.postJson(url, m);
			v=g.fromJson(j, BaseBeanRunners.class);
			if(v==null){
				v=new BaseBeanRunners(-1, "接口访问异常");
			}
		} catch (Exception e) {
			e.printStackTrace();
			v=new BaseBeanRunners(-1, "上传配置数据失败！");
		}
		return v;
	}
}
