/*
 * Countdown data for the latest match, held in private fields with getters only.
 */
package com.telmetia.app.entity;

/**
 * 最近一场比赛的倒计时信息
 *
 */
public class DjsBean extends BaseBeanRunners {
	/**
	 * Without setters, BeanUtil cannot write these fields, though it can read them through the
	 * getters.
	 */
	public DjsBean(Integer errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	public DjsBean() {
		super();
	}

	// 比赛名称
	private String hdmc;
	// 开始时间 yyyy-MM-dd HH:mm:ss
	private String latestMatchTime;
	// 结束时间 yyyy-MM-dd HH:mm:ss
	private String matchEndTime;

	public String getHdmc() {
		return hdmc;
	}

	public String getLatestMatchTime() {
		return latestMatchTime;
	}

	public String getMatchEndTime() {
		return matchEndTime;
	}
}
