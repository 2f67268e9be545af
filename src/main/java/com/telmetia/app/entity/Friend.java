/*
 * A participant with sport stats, with helpers for time text and a full avatar URL.
 */
package com.telmetia.app.entity;

import com.altario.app.util.Validator;
import com.telmetia.app.MyApplication;

/**
 * 好友（活动参加者）及其运动数据
 *
 */
public class Friend {
	public String memberid;
	public String name;
	public String sex;
	// 头像
	public String picpath;
	// 运动时间（秒）
	public Integer time;
	// 速度（km/h）
	public Double speed;
	// 里程（千米）
	public Double distance;

	/**
	 * 秒数转为 时:分:秒
	 */
	public String getTimeByFormat(Integer time) {
		int t = time == null ? 0 : time;
		// Hours are not wrapped: 3725 gives "01:02:05", and 90000 gives "25:00:00". Null counts as
		// 0.
		return String.format("%02d:%02d:%02d", t / 3600, t / 60 % 60, t % 60);
	}

	/**
	 * 头像的完整地址，无头像时为null
	 */
	public String getHeadUrl(MyApplication mApp) {
		if (Validator.isBlank(picpath))
			return null;
		// A path containing "http:" is used as it is. Anything else is appended to
		// mApp.getPicSSO().
		return picpath.contains("http:") ? picpath : mApp.getPicSSO() + picpath;
	}
}
