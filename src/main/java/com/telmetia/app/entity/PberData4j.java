/*
 * A treadmill's running totals, defaulting to 0 rather than null.
 */
package com.telmetia.app.entity;

/**
 * 跑步机的累计运行数据
 *
 */
public class PberData4j extends BaseBeanRunners {
	public PberData4j(Integer errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	public PberData4j() {
		super();
	}

	// 总里程（千米）
	public Double totaldistance = 0d;
	// 总运行时间（秒）
	public Double totaltime = 0d;
}
