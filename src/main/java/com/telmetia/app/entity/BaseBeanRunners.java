/*
 * Base response with an error code and description; subclasses add their payload fields.
 */
package com.telmetia.app.entity;

import java.io.Serializable;

/**
 * 接口返回的基础实体：错误码与错误描述
 *
 */
public class BaseBeanRunners implements Serializable {
	// 错误码，0表示成功
	public Integer errorCode;
	// 错误描述
	public String errorDesc;

	public BaseBeanRunners() {
		super();
	}

	public BaseBeanRunners(Integer errorCode, String errorDesc) {
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	/**
	 * 是否成功（错误码为0）
	 */
	public boolean isSuccess() {
		// Comparing from the constant side makes a null errorCode mean failure instead of
		// throwing.
		return Integer.valueOf(0).equals(errorCode);
	}
}
