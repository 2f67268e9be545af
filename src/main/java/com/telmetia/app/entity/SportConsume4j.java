/*
 * Response bean of sport consumption totals. Every numeric field starts at zero, so a field the
 * response does not fill reads as zero rather than null.
 */
package com.telmetia.app.entity;

/**
 * 运动消耗数据（今日或历史累计）
 *
 */
public class SportConsume4j extends BaseBeanRunners {
	public SportConsume4j(Integer errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	public SportConsume4j() {
		super();
	}

	// 总时间（秒）
	public Integer totaltime = 0;
	// 减脂量（克）
	public Double fat = 0d;
	// 总能耗（千卡）
	public Double totalkcal = 0d;
	// 总步数
	public Double totalstep = 0d;
	// 消耗糖分（克）
	public Double sugar = 0d;
	// 总里程（千米）
	public Double totaldistance = 0d;
}
