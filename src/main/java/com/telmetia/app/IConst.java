package com.telmetia.app;

import android.os.Environment;

/**
 * 常量
 */
public interface IConst {
	/** 应用在外部存储上的目录（MyApplication 创建），文件按名字存入 */
	String PATH_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pber";
}
