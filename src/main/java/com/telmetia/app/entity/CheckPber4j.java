/*
 * Response telling which member is connected to a QR code's treadmill.
 */
package com.telmetia.app.entity;

/**
 * 二维码对应跑步机的连接情况
 *
 */
public class CheckPber4j extends BaseBeanRunners {
	public CheckPber4j(Integer errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	public CheckPber4j() {
		super();
	}

	// 当前连接的会员id，"0"表示无人连接
	public String connUser;
}
