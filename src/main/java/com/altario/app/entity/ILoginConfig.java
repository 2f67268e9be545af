/*
 * The saved login as the base layer sees it, reduced to the user id.
 */
package com.altario.app.entity;

/** 登录信息 */
public interface ILoginConfig {
	String getUserId();
}
