/*
 * Wraps the member-related server calls behind a lazily created singleton that holds no state of
 * its own. Each request method builds a body, either a Gson-serialized entity or a HashMap of
 * parameters, and posts it with RequestUtil.postJson to an endpoint passed through HostUtil.url.
 * It then parses the reply with Gson into a response entity. Every request method except reg turns
 * a null parse or a caught exception into a fresh entity built with code 1 and a message, so those
 * methods never return null; reg throws instead.
 */
package com.telmetia.app.manager;

import com.telmetia.app.util.HostUtil;
import android.util.Log;

import com.google.gson.Gson;
import com.altario.app.util.LogMe;
import com.altario.app.util.RequestUtil;
import com.altario.app.util.Validator;
import com.telmetia.app.entity.BaseBeanRunners;
import com.telmetia.app.entity.Friend4j;
import com.telmetia.app.entity.Member;
import com.telmetia.app.entity.ParamMember;
import com.telmetia.app.entity.PberData4j;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.entity.UserCenter4j;
import com.telmetia.app.entity.UserNear4j;
import com.telmetia.app.task.LoginTask;

import java.util.HashMap;
import java.util.Map;

public class MemberManger {

	/**
	 * Single shared instance, created on the first getInstance call; the class has no other
	 * fields, so sharing it carries no data between calls.
	 */
	private static MemberManger instance;

	private MemberManger() {
	}

	/**
	 * synchronized so that two threads calling at once cannot both see null and build separate
	 * instances.
	 */
	public synchronized static MemberManger getInstance() {
		if (instance == null) {
			instance = new MemberManger();
		}
		return instance;
	}

	/**
	 * Posts the whole Member as Gson JSON and returns the memberId the server sends back. Unlike
	 * the other methods it reports failure by throwing. A null parse or a reply without memberId
	 * raises an Exception, and any failure from the post or the parse is printed and rethrown, so
	 * callers must catch.
	 */
	public  String  reg(Member member) throws Exception {
		String memberId = null;
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/register/registerSubmitInfoRequest");
		try {
			String j = g.toJson(member);
			j = RequestUtil.postJson(url, j);
			Member data = g.fromJson(j, Member.class);
			if (data == null || data.getMemberId() == null) {
				throw new Exception("返回数据错误！");
			}
			memberId = data.getMemberId();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return memberId;

	}
	
	/**
	 * 登陆
	 * 
	 * @param login
	 * @return
	 */
	public SysConfig login(LoginTask.LoginCmd login) {
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/login/loginRequest");
		SysConfig c;
		try {
			String data = g.toJson(login);
			String j = RequestUtil.postJson(url, data);
			// Logs the endpoint URL at error level, not the reply body.
			Log.e("login request", url);
			// Gson yields null for an empty body; that case becomes a SysConfig with code 1, so
			// login never returns null.
			c = g.fromJson(j, SysConfig.class);
			if (c == null) {
				c = new SysConfig(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			// The exception message is appended to the fixed prefix so the caller can show why the
			// request failed; a null message appears as the text null.
			c = new SysConfig(1, "登录异常！" + e.getMessage());
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * 获取未参加的用户列表
	 * 
	 * @param id
	 * @param pwd
	 * @param page
	 * @param pageSize
	 * @return
	 */
	public Friend4j loadFriendsNotJoin(String id, String pwd, int page, int pageSize) {
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/member/getWaitJoinHdFrends");
		// A raw Map holds mixed String and int values, and Gson writes the ints as JSON numbers,
		// so a page of 2 is sent as 2, not "2".
		Map m = new HashMap();
		m.put("memberId", id);
		m.put("pwd", pwd);
		m.put("pageSize", pageSize);
		m.put("page", page);
		Friend4j c;
		try {
			String data = g.toJson(m);
			String j = RequestUtil.postJson(url, data);
			LogMe.d("request", j);
			c = g.fromJson(j, Friend4j.class);
			if (c == null) {
				c = new Friend4j(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			c = new Friend4j(1, "服务器返回数据异常");
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * 获取参加的用户列表
	 * 
	 * @param id
	 * @param pwd
	 * @param hdid
	 * @param page
	 * @param pageSize
	 * @return
	 */
	public Friend4j loadFriendsJoinedSport(String id, String pwd, String hdid,
			int page, int pageSize) {
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/hd/queryHdMemberData");
		// Same request shape as loadFriendsNotJoin, with hdid added to select the activity.
		Map m = new HashMap();
		m.put("memberId", id);
		m.put("pwd", pwd);
		m.put("hdid", hdid);
		m.put("pageSize", pageSize);
		m.put("page", page);
		Friend4j c;
		try {
			String data = g.toJson(m);
			String j = RequestUtil.postJson(url, data);
			LogMe.d("request", j);
			c = g.fromJson(j, Friend4j.class);
			if (c == null) {
				c = new Friend4j(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			c = new Friend4j(1, "服务器返回数据异常");
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * 获取我的好友列表
	 * 
	 * @param id
	 * @param pwd
	 * 
	 * @return
	 */
	public Friend4j loadFriendsMy(String id, String pwd) {
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/member/getMyFrends");
		Map m = new HashMap();
		// Only credentials are sent; there are no paging fields, so the reply is whatever list the
		// server returns in one go.
		m.put("memberId", id);
		m.put("pwd", pwd);
		Friend4j c;
		try {
			String data = g.toJson(m);
			String j = RequestUtil.postJson(url, data);
			LogMe.d("request", j);
			c = g.fromJson(j, Friend4j.class);
			if (c == null) {
				c = new Friend4j(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			c = new Friend4j(1, "服务器返回数据异常");
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * 获取用户中心本人的数据
	 * 
	 * @param id
	 * 
	 * @return
	 */

	public UserCenter4j loadUserCenterInfo(String id) {
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/member/getMemberInfoRequest");
		Map m = new HashMap();
		// Only memberId is sent for this lookup; no password accompanies it.
		m.put("memberId", id);
		UserCenter4j c;
		try {
			String data = g.toJson(m);
			String j = RequestUtil.postJson(url, data);
			LogMe.d("request", j);
			c = g.fromJson(j, UserCenter4j.class);
			if (c == null) {
				c = new UserCenter4j(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			c = new UserCenter4j(1, "服务器返回数据异常");
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * 修改签名
	 * 
	 * @param id
	 * @param pwd
	 * @param remark
	 * @return
	 */
	public BaseBeanRunners updateRemark(String id, String pwd, String remark) {
		Map m = new HashMap();
		m.put("memberId", id);
		m.put("pwd", pwd);
		// The signature text travels under the key manifesto.
		m.put("manifesto", remark);
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/member/modifyMemberInfoRequest");
		BaseBeanRunners bb;
		try {
			String data = g.toJson(m);
			String j = RequestUtil.postJson(url, data);
			LogMe.d("request", j);
			bb = g.fromJson(j, BaseBeanRunners.class);
			if (bb == null) {
				// The fallback is a UserCenter4j stored in a BaseBeanRunners variable, so this
				// compiles only while UserCenter4j remains a subtype of BaseBeanRunners.
				bb = new UserCenter4j(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			bb = new UserCenter4j(1, "服务器返回数据异常");
			e.printStackTrace();
		}
		return bb;
	}

	/**
	 * 获取所有用户的列表
	 * 
	 * @param pm
	 * @return
	 */
	public Friend4j loadAllMember(ParamMember pm) {
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/member/getAllMember");
		Friend4j c;
		try {
			// Uses the postJson overload that accepts an object, handing over the ParamMember
			// itself rather than a JSON string built here.
			String j = RequestUtil.postJson(url, pm);
			LogMe.d("request", j);
			c = g.fromJson(j, Friend4j.class);
			if (c == null) {
				c = new Friend4j(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			c = new Friend4j(1, "服务器返回数据异常");
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * 活动排行
	 * 
	 * @param hdid
	 * 
	 * @return
	 */
	public Friend4j loadFriendsRank(String memberId, String pwd, String hdid) {
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/hd/getHdRank");
		Map m = new HashMap();
		m.put("memberId", memberId);
		m.put("pwd", pwd);
		m.put("hdid", hdid);

		Friend4j c;
		try {
			// Here the Map goes to postJson directly instead of being serialized with Gson first.
			String j = RequestUtil.postJson(url, m);
			LogMe.d("request", j);
			c = g.fromJson(j, Friend4j.class);
			if (c == null) {
				c = new Friend4j(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			c = new Friend4j(1, "服务器返回数据异常");
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * 检查手机号是否已注册
	 */
	public BaseBeanRunners checkPhone(String phone) {
		Map m = new HashMap();
		m.put("phone", phone);
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/register/checkRepeatPhone");
		BaseBeanRunners bb;
		try {
			String data = g.toJson(m);
			String j = RequestUtil.postJson(url, data);
			LogMe.d("request", j);
			bb = g.fromJson(j, BaseBeanRunners.class);
			if (bb == null) {
				bb = new BaseBeanRunners(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			// The catch path uses only the exception message, which may be null, instead of the
			// fixed text used for a null parse.
			bb = new BaseBeanRunners(1, e.getMessage());
			e.printStackTrace();
		}
		return bb;
	}

	/**
	 * 获取附近的用户列表
	 * 
	 * @param memberId
	 * @param mSex
	 * @param latitude
	 * @param longitude
	 * @param start
	 * @param pageSize
	 * @return
	 */
	public UserNear4j listUserNear(String memberId, String mSex, double latitude,
			double longitude, int start, int pageSize) {
		Map m = new HashMap();
		m.put("memberId", memberId);
		m.put("longitude", longitude);
		m.put("latitude", latitude);
		m.put("start", start);
		m.put("pageSize", pageSize);
		// sex is sent only when Validator.isBlank rejects mSex as blank-free. For example, an mSex
		// of "" leaves the key out entirely, while any non-blank value adds it.
		if (!Validator.isBlank(mSex)) {
			m.put("sex", mSex);
		}
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/rank/getNearMemberList");
		UserNear4j bb;
		try {
			String data = g.toJson(m);
			String j = RequestUtil.postJson(url, data);
			LogMe.d("request", j);
			bb = g.fromJson(j, UserNear4j.class);
			if (bb == null) {
				bb = new UserNear4j(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			bb = new UserNear4j(1, "服务器返回数据异常");
			e.printStackTrace();
		}
		return bb;
	}

	/**
	 * 获取该二维码的租借数据
	 * 
	 * @param barcodeid
	 * @return
	 */
	public PberData4j loadPberData(String barcodeid) {
		Map m = new HashMap();
		// Only the scanned code's barcodeid is sent; the reply is parsed as PberData4j with the
		// same code-1 fallbacks.
		m.put("barcodeid", barcodeid);
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/common/pbjRunState");
		PberData4j bb;
		try {
			String data = g.toJson(m);
			String j = RequestUtil.postJson(url, data);
			LogMe.d("request", j);
			bb = g.fromJson(j, PberData4j.class);
			if (bb == null) {
				bb = new PberData4j(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			bb = new PberData4j(1, "服务器返回数据异常");
			e.printStackTrace();
		}
		return bb;
	}

}
