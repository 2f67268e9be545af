/*
 * Wraps activity, ranking, registration and treadmill-binding server calls. Some are instance
 * methods reached through a lazily created, stateless singleton, and many are static methods
 * called without it. Each call builds a HashMap or passes a parameter object, posts it via
 * RequestUtil.postJson to an endpoint passed through HostUtil.url, usually logs the raw reply with
 * Log.e, and parses it into a response entity. Most methods replace a null parse or a caught
 * exception with an entity built with code 1 and a message, while reg and isPberFree throw.
 * updatePberState sends the connUser field that isPberFree reads back from the reply.
 */
package com.telmetia.app.manager;

import com.telmetia.app.util.HostUtil;
import android.util.Log;

import com.google.gson.Gson;
import com.altario.app.util.DateUtil;
import com.altario.app.util.RequestUtil;
import com.telmetia.app.entity.BaseBeanRunners;
import com.telmetia.app.entity.CheckPber4j;
import com.telmetia.app.entity.DjsBean;
import com.telmetia.app.entity.Member;
import com.telmetia.app.entity.ParamSport;
import com.telmetia.app.entity.Sport4j;
import com.telmetia.app.entity.SportConsume4j;
import com.telmetia.app.entity.SportDesc4j;
import com.telmetia.app.entity.SportRank4j;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SportManger {

	/**
	 * Single shared instance created on the first synchronized getInstance call; static methods in
	 * this class do not use it.
	 */
	private static SportManger instance;

	private SportManger() {
	}

	public synchronized static SportManger getInstance() {
		if (instance == null) {
			instance = new SportManger();
		}
		return instance;
	}

	/**
	 * 查询比赛信息
	 */
	public static DjsBean djsBsRank(String memberId) {
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/hd/queryMatchInfo");
		DjsBean bean;
		try {
			Map map = new HashMap();
			map.put("memberId", memberId);
			// The Map goes to postJson unserialized. On failure the DjsBean carries code 1 and a
			// prefix with the exception message appended.
			String j = RequestUtil.postJson(url, map);
			Log.e("djs bean", j);
			bean = g.fromJson(j, DjsBean.class);
			if (bean == null) {
				bean = new DjsBean(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			bean = new DjsBean(1, "获取比赛信息异常！" + e.getMessage());
			e.printStackTrace();
		}
		return bean;
	}

	/**
	 * 战绩排行榜
	 */
	public SportRank4j listSportRank(String memberId, String type, int start,
			int pageSize) {
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/rank/getMemberRankList");
		SportRank4j c;
		try {
			Map map = new HashMap();
			map.put("memberId", memberId);
			map.put("type", type);
			map.put("start", start);
			map.put("pageSize", pageSize);

			// Same unserialized-Map posting as djsBsRank; type is forwarded exactly as the caller
			// passed it, with start and pageSize as numbers.
			String j = RequestUtil.postJson(url, map);
			Log.e("request8", j);
			c = g.fromJson(j, SportRank4j.class);
			if (c == null) {
				c = new SportRank4j(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			c = new SportRank4j(1, "获取排行信息异常！" + e.getMessage());
			e.printStackTrace();
		}
		return c;

	}

	/**
	 * @param member
	 * @throws Exception
	 */
	public  String  reg(Member member) throws Exception {
		// Same registration call as MemberManger.reg, plus a log of the raw reply. It returns the
		// server's memberId or throws when the reply lacks one, and rethrows any request or parse
		// failure after printing it.
		String memberId = null;
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/register/registerSubmitInfoRequest");
		try {
			String j = g.toJson(member);
			j = RequestUtil.postJson(url, j);
			Log.e("request9", j);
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
	 * Serializes the ParamSport with Gson and parses the full activity list. A null parse gives a
	 * Sport4j with code 1, and a failure gives a fixed list-loading message without exception
	 * text.
	 */
	public Sport4j listSportAll(ParamSport pp) {
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/hd/getAllHdList");
		Sport4j c;
		try {
			String data = g.toJson(pp);
			String j = RequestUtil.postJson(url, data);
			Log.e("all sport", j);
			c = g.fromJson(j, Sport4j.class);
			if (c == null) {
				c = new Sport4j(1, "服务器返回数据异常");
			}

		} catch (Exception e) {
			c = new Sport4j(1, "加载活动列表异常");
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * Same flow and fallbacks as listSportAll, against a different endpoint.
	 */
	public Sport4j listSportLatest(ParamSport pp) {
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/member/getMyLastHdList");
		Sport4j c;
		try {
			String data = g.toJson(pp);
			String j = RequestUtil.postJson(url, data);
			Log.e("resp7", j);
			c = g.fromJson(j, Sport4j.class);
			if (c == null) {
				c = new Sport4j(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			c = new Sport4j(1, "加载活动列表异常");
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * 我参加的活动
	 */
	public Sport4j listSportMy(ParamSport pp) {
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/hd/getMyHdList");
		Sport4j c;
		try {
			String data = g.toJson(pp);
			String j = RequestUtil.postJson(url, data);
			Log.e("request1", j);
			c = g.fromJson(j, Sport4j.class);
			if (c == null) {
				c = new Sport4j(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			// The failure message here uses the login prefix with the exception text appended.
			c = new Sport4j(1, "登录异常！" + e.getMessage());
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * 参加活动
	 * 
	 * @param memberId
	 * @param pwd
	 * @param hdid
	 * @return
	 */
	public static BaseBeanRunners joinSport(String memberId, String pwd, String hdid) {
		Map map = new HashMap();
		map.put("memberId", memberId);
		map.put("pwd", pwd);
		map.put("hdid", hdid);
		// Stamps the request with the device's current date formatted by DateUtil using the
		// pattern yyyy-MM-dd, so the value comes from the phone's clock.
		map.put("date", DateUtil.getCurrDateStr("yyyy-MM-dd"));
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/hd/memberAddHd");
		BaseBeanRunners c;
		try {
			String data = g.toJson(map);
			String j = RequestUtil.postJson(url, data);
			Log.e("request2", j);
			c = g.fromJson(j, BaseBeanRunners.class);
			if (c == null) {
				c = new BaseBeanRunners(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			c = new BaseBeanRunners(1, "参加活动异常");
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * 查询历史数据
	 * 
	 * @return
	 */
	public static SportConsume4j loadHisData(String memberId) {
		Map map = new HashMap();
		// Only memberId is sent; no password goes with this request.
		map.put("memberId", memberId);
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/hd/querySportData");
		SportConsume4j c;
		try {
			String data = g.toJson(map);
			String j = RequestUtil.postJson(url, data);
			Log.e("request3", j);
			c = g.fromJson(j, SportConsume4j.class);
			if (c == null) {
				c = new SportConsume4j(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			c = new SportConsume4j(1, "加载历史数据异常！");
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * 查询用户的今日运动数据
	 * 
	 * @param memberId
	 * @return
	 */
	public static SportConsume4j loadMySportDataToday(String memberId) {
		Map map = new HashMap();
		// Same single-field request as loadHisData; the reply is parsed into the same
		// SportConsume4j type.
		map.put("memberId", memberId);
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/member/getMemberTodayData");
		SportConsume4j c;
		try {
			String data = g.toJson(map);
			String j = RequestUtil.postJson(url, data);
			Log.e("request4", j);
			c = g.fromJson(j, SportConsume4j.class);
			if (c == null) {
				c = new SportConsume4j(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			c = new SportConsume4j(1, "加载活动列表异常");
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * 注册，获取验证码
	 * 
	 * @return
	 */
	public BaseBeanRunners getVerCode(String mobile, String username, String password) {
		Map map = new HashMap();
		// Sends mobile, username and password as plain map fields in the JSON body.
		map.put("mobile", mobile);
		map.put("username", username);
		map.put("password", password);
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/register/registerGetVcodeRequest");
		BaseBeanRunners c;
		try {
			String data = g.toJson(map);
			String j = RequestUtil.postJson(url, data);
			Log.e("request5", j);
			c = g.fromJson(j, BaseBeanRunners.class);
			if (c == null) {
				c = new BaseBeanRunners(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			// The catch path reuses the fixed message from loadMySportDataToday and drops the
			// exception text.
			c = new BaseBeanRunners(1, "加载活动列表异常");
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * 查询该二维码当前连接的用户（connUser）
	 * 
	 */
	public static String isPberFree(String memberId, String barcodeid)
			throws Exception {
		Map map = new HashMap();
		// Only barcodeid goes into the request body.
		map.put("barcodeid", barcodeid);
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/member/getBarcodeConnMember");
		try {
			String data = g.toJson(map);
			String json = RequestUtil.postJson(url, data);
			// Reads connUser straight from the reply with org.json. The JSONObject constructor
			// throws on malformed JSON and getString throws when the key is absent. Either failure
			// is printed and rethrown, so the caller gets an exception rather than a default
			// value.
			return new JSONObject(json).getString("connUser");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public static SportDesc4j loadSportDesc() {
		// An empty map serializes to {}, so the request carries no parameters.
		Map map = new HashMap();
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/member/getHuodongDescriptionList");
		SportDesc4j c;
		try {
			String data = g.toJson(map);
			String j = RequestUtil.postJson(url, data);
			Log.e("request6", j);
			c = g.fromJson(j, SportDesc4j.class);
			if (c == null) {
				c = new SportDesc4j(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			c = new SportDesc4j(1, "服务器异常！"+e.getMessage());
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * 检查该二维码是否被绑定
	 * 
	 * @param barcodeid
	 * @return
	 */
	public CheckPber4j checkIsPberCanConn(String barcodeid) {
		Map map = new HashMap();
		map.put("barcodeid", barcodeid);
		Gson g = new Gson();
		// Posts to the same endpoint as isPberFree, but parses the whole reply into CheckPber4j
		// instead of extracting connUser.
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/member/getBarcodeConnMember");
		CheckPber4j c = null;
		try {
			String data = g.toJson(map);
			String j = RequestUtil.postJson(url, data);
			c = g.fromJson(j, CheckPber4j.class);
			Log.e("request10", j);
		} catch (Exception e) {
			c = new CheckPber4j(1, "服务器异常！"+e.getMessage());
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * 更新跑步机状态
	 * 
	 * @param barcodeid
	 * @param memberId
	 * @param isConn
	 * @return
	 */
	public BaseBeanRunners updatePberState(String barcodeid, String memberId,
			boolean isConn) {
		// Trace: isConn true sends connUser=memberId and connState "0". isConn false sends
		// connUser "0" and connState "1". memberId is sent as its own field in both cases.
		String connUser = "0";
		String connState = "0";
		if (isConn) {// start
			connUser = memberId;
			connState = "0";
		} else {
			connState = "1";
		}
		Map map = new HashMap();
		map.put("barcodeid", barcodeid);
		map.put("connUser", connUser);
		map.put("connState", connState);
		map.put("memberId", memberId);
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/member/modifyConnUserAndState");
		BaseBeanRunners c;
		try {
			String data = g.toJson(map);
			String j = RequestUtil.postJson(url, data);
			c = g.fromJson(j, BaseBeanRunners.class);
			Log.e("request11", j);
			// A null parse and an exception produce the same fixed message, and the exception text
			// is not included.
			if (c == null) {
				c = new BaseBeanRunners(1, "更新跑步机状态异常！");
			}
		} catch (Exception e) {
			e.printStackTrace();
			c = new BaseBeanRunners(1, "更新跑步机状态异常！");
		}
		return c;
	}

	/**
	 * 创建活动
	 * 
	 * @param memberId
	 * @param pwd
	 * @param decription 活动描述
	 * @param starttime 开始时间
	 * @return
	 */
	public static BaseBeanRunners createSport(String memberId, String pwd, String decription, String starttime) {
		Map map = new HashMap();
		map.put("memberId", memberId);
		map.put("pwd", pwd);
		// The map key is spelled decription exactly as written; changing it changes the JSON field
		// the server receives.
		map.put("decription", decription);
		map.put("starttime", starttime);
		Gson g = new Gson();
		String url = HostUtil.url("http://203.0.113.1/pberServer/services/hd/createHd");
		BaseBeanRunners c;
		try {
			String data = g.toJson(map);
			String j = RequestUtil.postJson(url, data);
			Log.e("request12", j);
			c = g.fromJson(j, BaseBeanRunners.class);
			// A null parse gets the generic server-data message, while a caught exception gets a
			// fixed create-activity message with no exception text.
			if (c == null) {
				c = new BaseBeanRunners(1, "服务器返回数据异常");
			}
		} catch (Exception e) {
			c = new BaseBeanRunners(1, "创建活动异常");
			e.printStackTrace();
		}
		return c;
	}

}
