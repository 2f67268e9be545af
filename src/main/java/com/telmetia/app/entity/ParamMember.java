/*
 * Paging request for a member list.
 */
package com.telmetia.app.entity;

/**
 * 用户列表的请求参数
 *
 */
public class ParamMember {
	public String memberId;
	public String pwd;
	// 起始条数
	public Integer start;
	// 每页条数
	public Integer pageSize;
}
