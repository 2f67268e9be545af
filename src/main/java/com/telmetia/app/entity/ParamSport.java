package com.telmetia.app.entity;

/**
 * 活动列表的请求参数
 *
 */
public class ParamSport {
	public String memberId;
	public String pwd;
	// 日期 yyyy-MM-dd，为空时查询我参加的活动
	public String date;
	// 起始条数
	public Integer start;
	// 每页条数
	public Integer pageSize;
}
