/*
 * Response for binding a QR code: the code and a treadmill MAC.
 */
package com.telmetia.app.entity;

/**
 * 绑定二维码的返回：二维码与跑步机的MAC
 *
 */
public class BarcodeMac4j extends BaseBeanRunners {
	public BarcodeMac4j(Integer errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	public BarcodeMac4j() {
		super();
	}

	// 二维码
	public String barcodeid;
	// 跑步机MAC
	public String mac;
}
