package com.telmetia.app.manager;

import android.app.Activity;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.OSSServiceProvider;
import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.AccessControlList;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.model.TokenGenerator;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.alibaba.sdk.android.oss.util.OSSToolKit;
import com.telmetia.app.MyApplication;
import com.telmetia.app.entity.SysConfig;

import java.io.FileNotFoundException;

public class FileManager {
	private static String TAG = "GetAndUploadFileDemo";
	private static FileManager mManager;
	private static Activity ctx;

	private OSSBucket bucket;
	private OSSService ossService;

	/**
	 * @Description: 单例模式
	 * @return FileManager
	 */
	public synchronized static FileManager getInstance(Activity c) {
		// The constructor reads ctx only once, so only the first Activity supplies the configuration
		// and context. The field is cleared afterwards so that no Activity is held.
		ctx = c;
		if (mManager == null) {
			mManager = new FileManager();
		}
		ctx = null;
		return mManager;
	}

	private FileManager() {
		// This SysConfig is captured for the singleton's lifetime. The host id is read from it
		// once, here, while the access id and key are read from it on every signing.
		final SysConfig sc = ((MyApplication) ctx.getApplication()).getSysConfig();
		// 1 获得ossService
		ossService = OSSServiceProvider.getService();
		//设置上下文
		ossService.setApplicationContext(ctx.getApplicationContext());

		ossService.setGlobalDefaultTokenGenerator(new TokenGenerator() {
			@Override
			public String generateToken(String httpMethod, String md5, String type, String date, String ossHeaders, String resource) {
				// The parts are joined in this fixed order, and ossHeaders is followed by resource
				// with no newline. Changing the order or the separators changes the token.
				String content = httpMethod + "\n" + md5 + "\n" + type + "\n" + date + "\n" + ossHeaders + resource;
				
				// 认证信息来自系统配置
				String ak =  sc.getAli_access_id();
				String sk =  sc.getAli_access_key();
				return OSSToolKit.generateToken(ak, sk, content);
			}
		});

		// 设置访问域名
		ossService.setGlobalDefaultHostId(sc.getGlobalDefaultHostId());

		// 此处为演示使用的自定义时间。实际中您可以根据自己的需求决定如何提供
		ossService.setCustomStandardTimeWithEpochSec(System.currentTimeMillis() / 1000);
		//暂时让其对外全开
		ossService.setGlobalDefaultACL(AccessControlList.PUBLIC_READ);
		ClientConfiguration conf = new ClientConfiguration();
		conf.setConnectTimeout(15 * 1000); // 连接超时15秒
		conf.setSocketTimeout(15 * 1000); // socket超时15秒
		conf.setMaxConnections(50); // 最大连接数50
		ossService.setClientConfiguration(conf);
		// Every upload goes to the bucket named "runners".
		bucket = ossService.getOssBucket("runners");
	}

	/**
	 * 调阿利云上传图片接口
	 * @param localPath
	 * @param key
	 */
	public void resumableUpload(String localPath, String key, SaveCallback callback) {
		// The upload runs in the background and reports through callback, as does a missing local file.
		OSSFile bigfFile = ossService.getOssFile(bucket, key);
		try {
			bigfFile.setUploadFilePath(localPath, "raw/binary");
			bigfFile.ResumableUploadInBackground(callback);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			callback.onFailure(key, new OSSException(e.getMessage(), e));
		}
	}
}
