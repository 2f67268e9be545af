/*
 * Response bean that holds the selectable activity description strings plus the inherited error
 * fields. The list stays null until it is filled.
 */
package com.telmetia.app.entity;

import java.util.List;

/**
 * 创建活动时可选的活动描述
 *
 */
public class SportDesc4j extends BaseBeanRunners {
	public SportDesc4j(Integer errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	public SportDesc4j() {
		super();
	}

	// 描述文字列表
	public List<String> list;
}
