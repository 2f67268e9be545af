/*
 * An activity or match with its time range, its state relative to now, whether it has room, and a
 * user's link to it. Times are parsed with AbDateUtil.parse, and a parse that returns null makes
 * the time-based checks false.
 */
package com.telmetia.app.entity;

import com.altario.app.util.Validator;
import com.telmetia.app.MyApplication;
import com.telmetia.app.util.AbDateUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 活动（type为2时是比赛）
 *
 */
public class Sport implements Serializable {
	/**
	 * 参加者的头像；非静态内部类，创建时需要外部的Sport
	 */
	public class Head implements Serializable {
		/**
		 * Head is a non-static inner class, so each instance belongs to a Sport.
		 */
		public String memberid;
		public String picpath;
	}

	// 活动id
	public String indexid;
	// 创建者名称（比赛为主办单位）
	public String name;
	// 创建者id
	public String memberId;
	// 创建者性别
	public String sex;
	// 图片
	public String picpath;
	// 描述
	public String decription;
	// 类型，2为比赛
	public int type;
	// 参加人数
	public String rcount;
	// 人数上限，为空表示不限
	public String count;
	// 本人是否参加："1"已参加，"0"未参加，为空未知
	public String isjoin;
	// 开始、结束时间 yyyy-MM-dd HH:mm:ss
	public String starttime;
	public String endtime;
	// 参加者的头像
	public List<Head> picList;

	/**
	 * 活动时间段，如 2024-05-01 08:00 - 09:00（同一天时结束只显示时分）
	 */
	public String getTimeRange() {
		// If either time fails to parse, the raw strings are joined unformatted.
		Date s = AbDateUtil.parse(starttime), e = AbDateUtil.parse(endtime);
		if (s == null || e == null) {
			return starttime + " - " + endtime;
		}
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The same day for 08:00 and 09:30 gives "... 08:00 - 09:30". Different days repeat the
		// full date on the end.
		String end = day.format(s).equals(day.format(e)) ? new SimpleDateFormat("HH:mm").format(e) : full.format(e);
		return full.format(s) + " - " + end;
	}

	/**
	 * 是否已结束
	 */
	public boolean isOver() {
		Date e = AbDateUtil.parse(endtime);
		// The end is exclusive of the activity: once now equals it, the activity counts as over.
		return e != null && System.currentTimeMillis() >= e.getTime();
	}

	/**
	 * 是否进行中（当前时间在开始与结束之间）
	 */
	public boolean isRunning() {
		Date s = AbDateUtil.parse(starttime), e = AbDateUtil.parse(endtime);
		long now = System.currentTimeMillis();
		// The window is half-open, including the start and excluding the end, so it never overlaps
		// isOver().
		return s != null && e != null && now >= s.getTime() && now < e.getTime();
	}

	/**
	 * 是否还能加入（未满员）
	 */
	public boolean canJoin() {
		try {
			// rcount "5" with count "5" gives false. An empty or unparsable count makes parseInt
			// throw, which gives true.
			return Integer.parseInt(rcount) < Integer.parseInt(count);
		} catch (Exception e) {
			// 人数上限为空或无法解析时不限人数
			return true;
		}
	}

	/**
	 * 是否是该会员创建或参加的活动
	 */
	public boolean isRelateToMe(String memberId) {
		if (memberId == null)
			return false;
		// The creator, or a record with isjoin "1", counts as related without checking the
		// avatars.
		if (memberId.equals(this.memberId) || "1".equals(isjoin))
			return true;
		if (picList != null) {
			for (Head h : picList) {
				if (memberId.equals(h.memberid))
					return true;
			}
		}
		return false;
	}

	/**
	 * 图片的完整地址，无图片时为null
	 */
	public String getHeadUrl(MyApplication mApp) {
		if (Validator.isBlank(picpath))
			return null;
		// Only a path that starts with "http" is used as it is. Friend's check instead looks for
		// "http:" anywhere in the path.
		return picpath.indexOf("http") == 0 ? picpath : mApp.getPicSSO() + picpath;
	}
}
