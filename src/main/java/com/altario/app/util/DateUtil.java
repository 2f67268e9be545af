/*
 * Date helpers that format the current time, or a date moved by whole days.
 */
package com.altario.app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	public static String getCurrDateStr(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** 日期加减天数，返回 yyyy-MM-dd */
	public static String getDateNext(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Negative days move backward, and Calendar carries over month and year ends.
		c.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}
}
