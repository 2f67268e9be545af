// 替身（stand-in）：应用的 HTTP JSON 服务器，见下方类说明。
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * 替身：应用的 HTTP JSON 服务器（pberServer）。真实服务器无法获得，这里按应用各 Manager 与界面的调用写成：
 * 会员、验证码、跑步机、活动、运动记录都存在内存中，每个应答都由这些状态算出。
 * 应答字段用 com.telmetia.app.entity 中实体的字段名；成功 errorCode 0，拒绝时非0并给出 errorDesc。
 */
public class PberServer {
	static final String TF = "yyyy-MM-dd HH:mm:ss";

	static class Member {
		String id, phone, uid3, loginType, name, sex, age, height, weight, picpath, province, city, manifesto, barcode;
		String isMaintenance = "1", isOpenSound = "1", isRecevice = "1";
		Double lon, lat;
	}

	static class Pber {
		String barcodeid, mac, memberId, connUser = "0", connState = "1";
	}

	static class Hd {
		String id, creator, name, decription, picpath;
		int type;
		long start, end, created;
		Integer count;
		Set<String> joined = new LinkedHashSet<String>();
	}

	static class Run {
		String memberId, barcode;
		long start, end;
		int secs, steps;
		double dist, kcal, fat, sugar;
	}

	final Map<String, Member> members = new LinkedHashMap<String, Member>();
	final Map<String, String> codes = new HashMap<String, String>();
	final Map<String, Pber> pbers = new LinkedHashMap<String, Pber>();
	final Map<String, Hd> hds = new LinkedHashMap<String, Hd>();
	final List<Run> runs = new ArrayList<Run>();
	private int seq = 1000;
	private final Random rnd = new Random();
	private final Gson gson = new Gson();
	private HttpServer server;
	String lastCode;
	/** 应答中指向桥接器的 ip:port */
	String bridgeAddr;

	int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server.getAddress().getPort();
	}

	void stop() {
		if (server != null) {
			server.stop(0);
			((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String host = "http://" + ex.getRequestHeaders().getFirst("Host");
			if (path.startsWith("/pberServer/services/")) {
				JsonObject in;
				try {
					JsonElement e = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), "UTF-8"));
					in = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
				} catch (Exception e) {
					in = new JsonObject();
				}
				String name = path.substring(path.lastIndexOf('/') + 1);
				Object out;
				synchronized (this) {
					out = service(name, in, host);
				}
				send(ex, 200, "application/json; charset=UTF-8", gson.toJson(out).getBytes("UTF-8"));
			} else if (path.equals("/pberServer/share.jsp")) {
				String q = ex.getRequestURI().getRawQuery();
				String img = q != null && q.startsWith("imageUrl=") ? URLDecoder.decode(q.substring(9), "UTF-8") : "";
				String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>跑伴儿</title></head><body>"
						+ "<h3>我的跑伴儿运动数据</h3><img src=\"/pber/share/" + img.replaceAll("[\"<>&]", "") + "\"></body></html>";
				send(ex, 200, "text/html; charset=UTF-8", html.getBytes("UTF-8"));
			} else if (path.startsWith("/pberServer/download/")) {
				file(ex, new File(StubServers.setting("pber.apk", StubServers.www() + "/download/pber.apk")));
			} else if (path.startsWith("/pberServer/")) {
				file(ex, new File(StubServers.www(), path.substring("/pberServer/".length())));
			} else if (path.startsWith("/pber/")) {
				// 图片存储：OSS 替身把上传的文件放在 oss.dir/runners 下
				String dir = System.getProperty("oss.dir", new File(System.getProperty("java.io.tmpdir"), "oss").getPath());
				file(ex, new File(new File(dir, "runners"), path.substring(1)));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes());
			}
		} catch (IOException e) {
			// 客户端已断开
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private void file(HttpExchange ex, File f) throws IOException {
		if (f.getPath().contains("..") || !f.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes());
			return;
		}
		String n = f.getName();
		String type = n.endsWith(".html") ? "text/html; charset=UTF-8" : n.endsWith(".png") ? "image/png"
				: n.endsWith(".jpg") ? "image/jpeg" : n.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	private void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		OutputStream o = ex.getResponseBody();
		o.write(b);
		o.close();
	}

	// ---------------------------------------------------------------- 接口

	private Object service(String name, JsonObject in, String host) throws Exception {
		String mid = s(in, "memberId");
		Member me = mid == null ? null : members.get(mid);
		switch (name) {
		case "registerGetVcodeRequest": {
			String mobile = s(in, "mobile");
			if (mobile == null || !mobile.matches("1[3-9]\\d{9}"))
				return err(1, "手机号格式不正确");
			if (!md5(StubServers.setting("pber.vcodeKey", "VERCODE_KEY_PLACEHOLDER")).equalsIgnoreCase(String.valueOf(s(in, "password"))))
				return err(2, "无权获取验证码");
			String code = String.format(java.util.Locale.ROOT, "%06d", rnd.nextInt(1000000));
			codes.put(mobile, code);
			lastCode = code;
			System.out.println("[pberServer] 验证码 " + mobile + ": " + code);
			return ok("验证码已发送，请查收短信");
		}
		case "loginRequest":
			return login(in, host);
		case "checkRepeatPhone":
			return byPhone(s(in, "phone")) != null ? err(1, "该手机号已注册") : ok("该手机号可以注册");
		case "registerSubmitInfoRequest": {
			String phone = s(in, "phone");
			if (phone == null || !phone.matches("1[3-9]\\d{9}"))
				return err(1, "手机号格式不正确");
			if (byPhone(phone) != null)
				return err(2, "该手机号已注册");
			Member m = newMember();
			m.phone = phone;
			m.name = phone.substring(7);
			update(m, in);
			return ok("注册成功", "memberId", m.id);
		}
		case "getMemberInfoRequest": {
			if (me == null)
				return err(1, "会员不存在");
			double[] t = totals(me.id, 0);
			Map<String, Object> r = ok("成功", "memberId", me.id, "name", me.name, "sex", me.sex, "age", me.age, "height", me.height,
					"weight", me.weight, "picpath", me.picpath, "province", me.province, "city", me.city, "manifesto", me.manifesto,
					"uid3", me.uid3, "totalDistance", fmt(t[1]), "totalTime", String.valueOf((int) t[0]), "totalEnergy", fmt(t[3]),
					"vitality", fmt(t[3]), "memLevel", String.valueOf(1 + (int) (t[1] / 10)));
			r.put("integral", String.valueOf(rank("distance", me.id)));
			if (me.lon != null) {
				r.put("longitude", String.valueOf(me.lon));
				r.put("latitude", String.valueOf(me.lat));
			}
			return r;
		}
		case "modifyMemberInfoRequest":
			if (me == null)
				return err(1, "会员不存在");
			update(me, in);
			return ok("修改成功");
		case "modifySet":
			if (me == null)
				return err(1, "会员不存在");
			me.isMaintenance = or(s(in, "isMaintenance"), me.isMaintenance);
			me.isOpenSound = or(s(in, "isOpenSound"), me.isOpenSound);
			me.isRecevice = or(s(in, "isRecevice"), me.isRecevice);
			return ok("设置已保存");
		case "getMemberTodayData":
		case "querySportData": {
			if (me == null)
				return err(1, "会员不存在");
			double[] t = totals(me.id, name.equals("getMemberTodayData") ? today() : 0);
			return ok("成功", "totaltime", (int) t[0], "totaldistance", r3(t[1]), "totalstep", t[2], "totalkcal", r3(t[3]), "fat", r3(t[4]),
					"sugar", r3(t[5]));
		}
		case "getMemberRankList":
			return rankList(s(in, "type"), mid, i(in, "start", 0), i(in, "pageSize", 20));
		case "getNearMemberList":
			return near(me, in);
		case "getAllMember":
		case "getMyFrends":
		case "getWaitJoinHdFrends": {
			List<Object> l = new ArrayList<Object>();
			for (Member m : members.values()) {
				if (m.id.equals(mid) || name.equals("getMyFrends") && !isFriend(mid, m.id)
						|| name.equals("getWaitJoinHdFrends") && joinedMine(mid, m.id))
					continue;
				double[] t = totals(m.id, 0);
				l.add(friend(m, (int) t[0], t[0] > 0 ? t[1] * 3600 / t[0] : 0, t[1]));
			}
			int size = i(in, "pageSize", 20);
			int start = name.equals("getWaitJoinHdFrends") ? (i(in, "page", 1) - 1) * size : i(in, "start", 0);
			return ok("成功", "list", page(l, start, name.equals("getMyFrends") ? l.size() : size));
		}
		case "queryHdMemberData":
		case "getHdRank": {
			Hd h = hds.get(s(in, "hdid"));
			if (h == null)
				return err(1, "活动不存在");
			List<Object> l = new ArrayList<Object>();
			for (String id : h.joined) {
				double[] t = totals(id, h.start, h.end);
				l.add(friend(members.get(id), (int) t[0], t[0] > 0 ? t[1] * 3600 / t[0] : 0, t[1]));
			}
			l.sort(Comparator.comparingDouble(o -> -(Double) ((Map<?, ?>) o).get("distance")));
			if (name.equals("getHdRank"))
				return ok("成功", "list", l);
			int size = i(in, "pageSize", 100);
			return ok("成功", "list", page(l, (i(in, "page", 1) - 1) * size, size));
		}
		case "pbjRunState": {
			String b = s(in, "barcodeid");
			if (b == null || !pbers.containsKey(b))
				return err(1, "未找到该跑步机");
			double d = 0, t = 0;
			for (Run r : runs) {
				if (b.equals(r.barcode)) {
					d += r.dist;
					t += r.secs;
				}
			}
			return ok("成功", "totaldistance", r3(d), "totaltime", t);
		}
		case "setMemberBarcode": {
			String b = s(in, "barcodeid");
			if (me == null || b == null)
				return err(1, me == null ? "会员不存在" : "二维码为空");
			Pber p = pber(b);
			p.memberId = me.id;
			me.barcode = b;
			return ok("绑定成功", "barcodeid", b, "mac", p.mac);
		}
		case "setBarcodeidRoutemac": {
			String b = s(in, "barcodeid");
			if (me == null || b == null)
				return err(1, me == null ? "会员不存在" : "二维码为空");
			pber(b).mac = s(in, "macRoute");
			return ok("保存成功");
		}
		case "getBarcodeConnMember": {
			Pber p = pbers.get(s(in, "barcodeid"));
			return ok("成功", "connUser", p == null ? "0" : p.connUser);
		}
		case "modifyConnUserAndState": {
			String b = s(in, "barcodeid");
			if (b == null)
				return err(1, "二维码为空");
			Pber p = pber(b);
			p.connUser = or(s(in, "connUser"), "0");
			p.connState = or(s(in, "connState"), p.connState);
			return ok("更新成功");
		}
		case "getLatestVersion": {
			Map<String, Object> v = map("versionCode", Integer.parseInt(StubServers.setting("pber.versionCode", "1")), "versionName",
					StubServers.setting("pber.versionName", "1.0"), "downloadurl", host + "/pberServer/download/pber.apk", "updateTime",
					new SimpleDateFormat(TF).format(new Date(StubServers.started)), "releaseNotes",
					StubServers.setting("pber.releaseNotes", "修复已知问题，提升稳定性"), "type", or(s(in, "type"), "1"), "mandatory",
					StubServers.setting("pber.mandatory", "0"), "defaultUse", "1", "isUpload", "1");
			return ok("成功", "versioninfo", v);
		}
		case "getHuodongDescriptionList": {
			List<String> l = new ArrayList<String>();
			for (String d : StubServers.setting("pber.hdDesc", "慢跑30分钟,快走5公里,间歇跑训练,周末约跑").split(","))
				l.add(d.trim());
			return ok("成功", "list", l);
		}
		case "createHd": {
			if (me == null)
				return err(1, "会员不存在");
			String desc = s(in, "decription");
			long st = time(s(in, "starttime"));
			if (desc == null || desc.trim().isEmpty())
				return err(2, "请选择活动描述");
			if (st < 0)
				return err(3, "开始时间格式不正确");
			long en = s(in, "endtime") != null ? time(s(in, "endtime")) : st + 60000L * Integer.parseInt(StubServers.setting("pber.hdMinutes", "60"));
			if (en <= Math.max(st, System.currentTimeMillis()))
				return err(4, "活动时间已过");
			Hd h = new Hd();
			h.id = String.valueOf(++seq);
			h.creator = me.id;
			h.type = i(in, "type", 1);
			h.name = or(s(in, "name"), me.name);
			h.decription = desc;
			h.picpath = s(in, "picpath");
			h.start = st;
			h.end = en;
			h.created = System.currentTimeMillis();
			h.count = i(in, "count", Integer.parseInt(StubServers.setting("pber.hdMax", "20")));
			h.joined.add(me.id);
			hds.put(h.id, h);
			return ok("创建成功", "indexid", h.id);
		}
		case "memberAddHd": {
			Hd h = hds.get(s(in, "hdid"));
			if (me == null || h == null)
				return err(1, me == null ? "会员不存在" : "活动不存在");
			if (h.end <= System.currentTimeMillis())
				return err(2, "活动已结束");
			if (h.joined.contains(me.id))
				return err(3, "您已参加该活动");
			if (h.count != null && h.joined.size() >= h.count)
				return err(4, "活动已满员");
			h.joined.add(me.id);
			return ok("参加成功");
		}
		case "getAllHdList":
		case "getMyLastHdList":
		case "getMyHdList": {
			String date = s(in, "date");
			List<Hd> l = new ArrayList<Hd>();
			for (Hd h : hds.values()) {
				if (name.equals("getMyHdList") && !h.joined.contains(mid)
						|| name.equals("getAllHdList") && date != null && !new SimpleDateFormat("yyyy-MM-dd").format(new Date(h.start)).equals(date))
					continue;
				l.add(h);
			}
			if (name.equals("getAllHdList"))
				l.sort(Comparator.comparingLong(h -> h.start));
			else if (name.equals("getMyHdList"))
				l.sort(Comparator.comparingLong(h -> -h.start));
			else
				l.sort(Comparator.comparingLong(h -> -h.created));
			List<Object> out = new ArrayList<Object>();
			for (Hd h : l)
				out.add(sport(h, mid));
			return ok("成功", "list", page(out, i(in, "start", 0), i(in, "pageSize", 20)));
		}
		case "queryMatchInfo": {
			Hd h = nextMatch(mid);
			if (h == null)
				return err(1, "暂无比赛");
			SimpleDateFormat f = new SimpleDateFormat(TF);
			return ok("成功", "hdmc", h.decription, "latestMatchTime", f.format(new Date(h.start)), "matchEndTime", f.format(new Date(h.end)));
		}
		default:
			return err(404, "未知接口：" + name);
		}
	}

	private Object login(JsonObject in, String host) {
		String type = or(s(in, "loginType"), "0");
		Member m;
		if ("0".equals(type)) {
			String phone = s(in, "phone");
			if (phone == null || !phone.matches("1[3-9]\\d{9}"))
				return err(1, "手机号格式不正确");
			String code = codes.get(phone);
			if (code == null || !code.equals(s(in, "pwd")))
				return err(2, "验证码错误");
			m = byPhone(phone);
			if (m == null) {
				m = newMember();
				m.phone = phone;
				m.name = "跑友" + phone.substring(7);
			}
		} else {
			String uid3 = s(in, "uid3");
			if (uid3 == null)
				return err(3, "第三方登录信息不完整");
			m = null;
			for (Member x : members.values())
				if (uid3.equals(x.uid3) && type.equals(x.loginType))
					m = x;
			if (m == null) {
				m = newMember();
				m.uid3 = uid3;
				m.loginType = type;
				m.name = s(in, "name");
				m.picpath = s(in, "picpath");
				m.sex = s(in, "sex");
			}
		}
		Double lon = d(in, "longitude"), lat = d(in, "latitude");
		if (lon != null && lat != null && (lon != 0 || lat != 0)) {
			m.lon = lon;
			m.lat = lat;
		}
		Map<String, Object> r = ok("登录成功", "memberId", m.id, "name", m.name, "sex", m.sex, "age", m.age, "height", m.height, "weight",
				m.weight, "phone", m.phone, "picpath", m.picpath, "province", m.province, "city", m.city, "uid3", m.uid3, "loginType",
				Integer.parseInt(type.matches("\\d+") ? type : "0"), "isfree", "1", "barcode", m.barcode, "mac",
				m.barcode != null && pbers.containsKey(m.barcode) ? pbers.get(m.barcode).mac : null, "bdr_ip_port_default", bridgeAddr,
				"serverIp", host.substring(7).replaceAll(":\\d+$", ""), "serverPort", host.replaceAll(".*:", ""), "ali_access_id",
				StubServers.setting("oss.id", "pber-stub-id"), "ali_access_key", StubServers.setting("oss.key", "pber-stub-key"),
				"ali_access_endpoint", host + "/", "isMaintenance", m.isMaintenance, "isOpenSound", m.isOpenSound, "isRecevice", m.isRecevice,
				"longitude", m.lon, "latitude", m.lat);
		Hd h = nextMatch(m.id);
		if (h != null) {
			SimpleDateFormat f = new SimpleDateFormat(TF);
			r.put("hdmc", h.decription);
			r.put("latestMatchTime", f.format(new Date(h.start)));
			r.put("matchEndTime", f.format(new Date(h.end)));
		}
		return r;
	}

	// ---------------------------------------------------------------- 计算

	Member newMember() {
		Member m = new Member();
		m.id = String.valueOf(++seq);
		members.put(m.id, m);
		return m;
	}

	Member byPhone(String phone) {
		for (Member m : members.values())
			if (phone != null && phone.equals(m.phone))
				return m;
		return null;
	}

	Pber pber(String b) {
		Pber p = pbers.get(b);
		if (p == null) {
			p = new Pber();
			p.barcodeid = b;
			pbers.put(b, p);
		}
		return p;
	}

	private void update(Member m, JsonObject in) {
		m.name = or(s(in, "name"), m.name);
		m.sex = or(s(in, "sex"), m.sex);
		m.age = or(s(in, "age"), m.age);
		m.height = or(s(in, "height"), m.height);
		m.weight = or(s(in, "weight"), m.weight);
		m.picpath = or(s(in, "picpath"), m.picpath);
		m.province = or(s(in, "province"), m.province);
		m.city = or(s(in, "city"), m.city);
		m.manifesto = or(s(in, "manifesto"), m.manifesto);
	}

	/** 时间、里程、步数、能耗、减脂、糖分之和；from 之后开始的记录 */
	double[] totals(String mid, long from) {
		return totals(mid, from, Long.MAX_VALUE);
	}

	double[] totals(String mid, long from, long to) {
		double[] t = new double[6];
		for (Run r : runs) {
			if (r.memberId.equals(mid) && r.start >= from && r.start < to) {
				t[0] += r.secs;
				t[1] += r.dist;
				t[2] += r.steps;
				t[3] += r.kcal;
				t[4] += r.fat;
				t[5] += r.sugar;
			}
		}
		return t;
	}

	synchronized void addRun(Run r) {
		runs.add(r);
	}

	/** 会员当前进行中的活动（创建或参加的） */
	synchronized Hd runningHd(String mid) {
		long now = System.currentTimeMillis();
		for (Hd h : hds.values())
			if (h.joined.contains(mid) && h.start <= now && now < h.end)
				return h;
		return null;
	}

	private Hd nextMatch(String mid) {
		Hd best = null;
		for (Hd h : hds.values())
			if (h.type == 2 && h.joined.contains(mid) && h.end > System.currentTimeMillis() && (best == null || h.start < best.start))
				best = h;
		return best;
	}

	private boolean isFriend(String a, String b) {
		for (Hd h : hds.values())
			if (h.joined.contains(a) && h.joined.contains(b))
				return true;
		return false;
	}

	/** b 是否参加了 a 创建的、尚未结束的活动 */
	private boolean joinedMine(String a, String b) {
		for (Hd h : hds.values())
			if (h.creator.equals(a) && h.end > System.currentTimeMillis() && h.joined.contains(b))
				return true;
		return false;
	}

	private double value(String type, String mid) {
		double[] t = totals(mid, 0);
		return "step".equals(type) ? t[2] : "speed".equals(type) ? (t[0] > 0 ? t[1] * 3600 / t[0] : 0) : t[1];
	}

	/** 有运动记录的会员按排行类型从高到低 */
	private List<String> ranked(String type) {
		Set<String> ids = new LinkedHashSet<String>();
		for (Run r : runs)
			ids.add(r.memberId);
		List<String> l = new ArrayList<String>(ids);
		l.sort(Comparator.comparingDouble(id -> -value(type, id)));
		return l;
	}

	private int rank(String type, String mid) {
		List<String> l = ranked(type);
		return l.contains(mid) ? l.indexOf(mid) + 1 : l.size() + 1;
	}

	private Object rankList(String type, String mid, int start, int size) {
		if (!"step".equals(type) && !"speed".equals(type) && !"distance".equals(type))
			return err(1, "排行类型不正确");
		if (mid == null || !members.containsKey(mid))
			return err(2, "会员不存在");
		List<String> ids = ranked(type);
		List<Object> l = new ArrayList<Object>();
		for (String id : ids)
			if (!id.equals(mid))
				l.add(rankItem(type, id, ids.indexOf(id) + 1));
		return ok("成功", "list", page(l, start, size), "rank", rankItem(type, mid, rank(type, mid)));
	}

	private Map<String, Object> rankItem(String type, String id, int place) {
		Member m = members.get(id);
		double[] t = totals(id, 0);
		return map("memberid", id, "name", m.name, "sex", m.sex, "picpath", m.picpath, "rank", place, "step", (int) t[2], "speed",
				r3(value("speed", id)), "distance", r3(t[1]));
	}

	private Object near(Member me, JsonObject in) {
		Double lon = d(in, "longitude"), lat = d(in, "latitude");
		if (lon == null || lat == null)
			return err(1, "未获取到位置");
		if (me != null && (lon != 0 || lat != 0)) {
			me.lon = lon;
			me.lat = lat;
		}
		String sex = s(in, "sex");
		List<Object[]> l = new ArrayList<Object[]>();
		for (Member m : members.values()) {
			if (m == me || m.lon == null || sex != null && !sex.equals(m.sex))
				continue;
			double km = km(lat, lon, m.lat, m.lon);
			l.add(new Object[] { km, map("memberid", m.id, "name", m.name, "sex", m.sex, "picpath", m.picpath, "longitude",
					String.valueOf(m.lon), "latitude", String.valueOf(m.lat), "distance", km < 1 ? Math.round(km * 1000) + "米" : fmt(km) + "千米") });
		}
		l.sort(Comparator.comparingDouble(o -> (Double) o[0]));
		List<Object> out = new ArrayList<Object>();
		for (Object[] o : l)
			out.add(o[1]);
		return ok("成功", "list", page(out, i(in, "start", 0), i(in, "pageSize", 20)));
	}

	static double km(double lat1, double lon1, double lat2, double lon2) {
		double p = Math.PI / 180, a = Math.sin((lat2 - lat1) * p / 2), b = Math.sin((lon2 - lon1) * p / 2);
		return 12742 * Math.asin(Math.sqrt(a * a + Math.cos(lat1 * p) * Math.cos(lat2 * p) * b * b));
	}

	Map<String, Object> friend(Member m, int secs, double speed, double dist) {
		return map("memberid", m.id, "name", m.name, "sex", m.sex, "picpath", m.picpath, "time", secs, "speed", r3(speed), "distance", r3(dist));
	}

	private Map<String, Object> sport(Hd h, String mid) {
		Member c = members.get(h.creator);
		List<Object> heads = new ArrayList<Object>();
		for (String id : h.joined)
			heads.add(map("memberid", id, "picpath", members.get(id).picpath));
		SimpleDateFormat f = new SimpleDateFormat(TF);
		return map("indexid", h.id, "name", h.name, "memberId", h.creator, "sex", c.sex, "picpath", h.picpath != null ? h.picpath : c.picpath,
				"decription", h.decription, "type", h.type, "rcount", String.valueOf(h.joined.size()), "count",
				h.count == null ? null : String.valueOf(h.count), "isjoin", h.joined.contains(mid) ? "1" : "0", "starttime",
				f.format(new Date(h.start)), "endtime", f.format(new Date(h.end)), "picList", heads);
	}

	// ---------------------------------------------------------------- 小工具

	static List<Object> page(List<Object> l, int start, int size) {
		int a = Math.max(0, Math.min(start, l.size()));
		return new ArrayList<Object>(l.subList(a, Math.min(l.size(), a + Math.max(size, 0))));
	}

	static long today() {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.set(java.util.Calendar.HOUR_OF_DAY, 0);
		c.set(java.util.Calendar.MINUTE, 0);
		c.set(java.util.Calendar.SECOND, 0);
		c.set(java.util.Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	static long time(String t) {
		for (String f : new String[] { TF, "yyyy-MM-dd HH:mm" }) {
			try {
				SimpleDateFormat p = new SimpleDateFormat(f);
				p.setLenient(false);
				return p.parse(t.trim()).getTime();
			} catch (Exception e) {
			}
		}
		return -1;
	}

	static String s(JsonObject o, String k) {
		JsonElement e = o.get(k);
		if (e == null || e.isJsonNull() || !e.isJsonPrimitive())
			return null;
		String v = e.getAsString();
		if (e.getAsJsonPrimitive().isNumber() && v.endsWith(".0"))
			v = v.substring(0, v.length() - 2);
		return v.trim().isEmpty() ? null : v;
	}

	static Double d(JsonObject o, String k) {
		try {
			String v = s(o, k);
			return v == null ? null : Double.valueOf(v.replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static int i(JsonObject o, String k, int def) {
		Double v = d(o, k);
		return v == null ? def : v.intValue();
	}

	static String or(String a, String b) {
		return a != null ? a : b;
	}

	static double r3(double v) {
		return Math.round(v * 1000) / 1000.0;
	}

	static String fmt(double v) {
		return String.format(java.util.Locale.ROOT, "%.2f", v);
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
			sb.append(String.format(java.util.Locale.ROOT, "%02x", x & 0xFF));
		return sb.toString();
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			if (kv[i + 1] != null)
				m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> ok(String desc, Object... kv) {
		Map<String, Object> m = map(kv);
		Map<String, Object> r = map("errorCode", 0, "errorDesc", desc);
		r.putAll(m);
		return r;
	}

	static Map<String, Object> err(int code, String desc) {
		return map("errorCode", code, "errorDesc", desc);
	}
}
