/*
 * Time-formatting helpers. parse reads a timestamp in either of two patterns. The two-argument
 * djsformatDateStr uses parse to build a countdown whose hour:minute:second part comes from the
 * int overload.
 */
package com.telmetia.app.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AbDateUtil {

	/** 已用时间：秒数转为 时:分:秒 */
	public static String djsformatDateStr(int seconds) {
		// For example, 3725 seconds gives 01:02:05: 3725/3600 = 1, 3725/60%60 = 62%60 = 2, and
		// 3725%60 = 5. Hours are not wrapped at 24.
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * 比赛倒计时：距开始时间的剩余时间；已开始未结束为"比赛进行中"；结束时间已过返回"end"；时间无法解析返回""
	 * 时间格式 yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd HH:mm
	 */
	public static String djsformatDateStr(String latestMatchTime, String matchEndTime) {
		Date start = parse(latestMatchTime);
		Date end = parse(matchEndTime);
		long now = System.currentTimeMillis();
		// The end time is checked before the start, so a finished match reports end even when the
		// start cannot be parsed.
		if (end != null && now >= end.getTime()) {
			return "end";
		}
		if (start == null) {
			return "";
		}
		long s = (start.getTime() - now) / 1000;
		if (s <= 0) {
			return "比赛进行中";
		}
		// Whole days are split off so the hour field stays below 24. For example, 90000 s left
		// gives 1 day and 3600 s, shown as 1天 01:00:00.
		long days = s / (3600 * 24);
		return "距开始 " + (days > 0 ? days + "天 " : "") + djsformatDateStr((int) (s % (3600 * 24)));
	}

	/** 读 yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd HH:mm；读不出时为 null */
	public static Date parse(String t) {
		if (t == null) {
			return null;
		}
		String[] fmts = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" };
		for (String f : fmts) {
			try {
				// The first pattern that parses wins. A value with only minutes fails the seconds
				// pattern and falls through to the second; input that fits neither ends in null.
				return new SimpleDateFormat(f).parse(t.trim());
			} catch (Exception e) {
			}
		}
		return null;
	}
}
