package com.telmetia.app.entity;

/**
 * 会员资料（注册、修改资料时提交）
 *
 */
public class Member {
	// 会员id
	public String memberId;
	// 名称
	public String name;
	// 性别
	public String sex;
	// 年龄
	public String age;
	// 身高
	public String height;
	// 体重
	public String weight;
	// 头像路径
	public String picpath;
	public String province;
	public String city;
	// 手机号
	public String phone;
	// 密码
	public String pwd;

	public String getMemberId() {
		return memberId;
	}

	public String getName() {
		return name;
	}
}
