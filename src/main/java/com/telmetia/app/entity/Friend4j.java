/*
 * Response holding a list of friends.
 */
package com.telmetia.app.entity;

import java.util.List;

/**
 * 好友列表
 *
 */
public class Friend4j extends BaseBeanRunners {
	public Friend4j(Integer errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	public Friend4j() {
		super();
	}

	public List<Friend> list;
}
