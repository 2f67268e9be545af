/*
 * Response bean that carries a list of activities alongside the error code and description
 * inherited from BaseBeanRunners.
 */
package com.telmetia.app.entity;

import java.util.List;

/**
 * 活动列表
 *
 */
public class Sport4j extends BaseBeanRunners {
	public Sport4j(Integer errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	public Sport4j() {
		super();
	}

	public List<Sport> list;
}
