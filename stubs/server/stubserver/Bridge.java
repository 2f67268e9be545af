// 替身（stand-in）：跑步机桥接服务器，见下方类说明。
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 替身：跑步机桥接服务器（TCP）。它模拟登录到它的跑步机：帧为 FFFE + 4字节长度(大端) + UTF-8 JSON，双向相同；
 * 应用发来的命令有单引号 JSON，宽松读取。跑带运行时每秒发一次 PBJ_HEARTBEAT，由速度随时间算出本次的时间、步数、
 * 里程、能耗、减脂、糖分；停止时把本次运动记入 HTTP 服务器替身的状态（同一进程）。
 */
public class Bridge {
	/** 一台跑步机 */
	class Belt {
		String barcode, memberId;
		Conn conn;
		boolean running, leader, same;
		double speed, weight = 60, dist;
		int slope, secs;
		long start;
	}

	final Map<String, Belt> belts = new ConcurrentHashMap<String, Belt>();
	/** 不在线的跑步机（二维码） */
	final Set<String> offline = ConcurrentHashMap.newKeySet();
	private final PberServer srv;
	private final Gson gson = new Gson();
	private ServerSocket ss;
	private ScheduledExecutorService tick;
	private final List<Conn> conns = new ArrayList<Conn>();

	Bridge(PberServer srv) {
		this.srv = srv;
	}

	int start(int port) throws IOException {
		ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!ss.isClosed()) {
				try {
					Conn c = new Conn(ss.accept());
					synchronized (conns) {
						conns.add(c);
					}
					new Thread(c, "bridge-conn").start();
				} catch (IOException e) {
					// 关闭时退出
				}
			}
		}, "bridge-accept");
		t.setDaemon(true);
		t.start();
		tick = Executors.newSingleThreadScheduledExecutor();
		tick.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
		return ss.getLocalPort();
	}

	void stop() {
		try {
			ss.close();
		} catch (Exception e) {
		}
		tick.shutdownNow();
		List<Conn> l;
		synchronized (conns) {
			l = new ArrayList<Conn>(conns);
		}
		for (Conn c : l)
			c.close();
	}

	/** 一个应用连接 */
	class Conn implements Runnable {
		final Socket s;
		Belt belt;

		Conn(Socket s) {
			this.s = s;
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(s.getInputStream());
				int prev = 0;
				while (true) {
					int b = in.read();
					if (b < 0)
						break;
					if (prev == 0xFF && b == 0xFE) {
						int n = in.readInt();
						byte[] data = new byte[n];
						in.readFully(data);
						String json = new String(data, "UTF-8");
						System.out.println("[bridge] <- " + json);
						synchronized (Bridge.this) {
							command(this, JsonParser.parseString(json).getAsJsonObject());
						}
						b = 0;
					}
					prev = b;
				}
			} catch (Exception e) {
				// 连接断开
			}
			close();
		}

		void send(Map<String, Object> m) {
			try {
				byte[] d = gson.toJson(m).getBytes("UTF-8");
				byte[] f = new byte[6 + d.length];
				f[0] = (byte) 0xFF;
				f[1] = (byte) 0xFE;
				for (int i = 0; i < 4; i++)
					f[2 + i] = (byte) (d.length >>> (24 - 8 * i));
				System.arraycopy(d, 0, f, 6, d.length);
				synchronized (this) {
					OutputStream o = s.getOutputStream();
					o.write(f);
					o.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				s.close();
			} catch (IOException e) {
			}
			synchronized (conns) {
				conns.remove(this);
			}
			// 连接断开不停跑带：重新登录时报告运行中
			if (belt != null && belt.conn == this)
				belt.conn = null;
		}
	}

	// ---------------------------------------------------------------- 命令

	private void command(Conn c, JsonObject o) {
		String cmd = PberServer.s(o, "cmd");
		String bc = PberServer.s(o, "barcodeid");
		Belt b = c.belt != null ? c.belt : bc == null ? null : belts.get(bc);
		if ("login".equals(cmd)) {
			String mid = PberServer.s(o, "memberid");
			if (bc == null || mid == null) {
				c.send(reply(cmd, "0", null, "登录信息不完整"));
				return;
			}
			b = belts.computeIfAbsent(bc, k -> {
				Belt n = new Belt();
				n.barcode = k;
				return n;
			});
			if (b.running && b.memberId != null && !b.memberId.equals(mid)) {
				c.send(reply(cmd, "0", b, "跑步机正在被他人使用"));
				return;
			}
			if (!mid.equals(b.memberId))
				b.leader = b.same = false;
			b.memberId = mid;
			Double w = PberServer.d(o, "weight");
			if (w != null && w > 0)
				b.weight = w;
			if (b.conn != null && b.conn != c)
				b.conn.belt = null;
			b.conn = c;
			c.belt = b;
			synchronized (srv) {
				PberServer.Pber p = srv.pber(bc);
				p.connUser = mid;
				p.connState = "0";
			}
			c.send(reply(cmd, "1", b, "登录成功"));
			return;
		}
		if (b == null || b.memberId == null) {
			c.send(reply(cmd, "0", b, "尚未登录跑步机"));
			return;
		}
		if ("PBJ_START".equals(cmd)) {
			if (!offline.contains(b.barcode) && !b.running) {
				JsonArray p = o.has("params") && o.get("params").isJsonArray() ? o.getAsJsonArray("params") : new JsonArray();
				b.running = true;
				b.start = System.currentTimeMillis();
				b.secs = 0;
				b.dist = 0;
				b.speed = p.size() > 0 ? clamp(num(p.get(0).getAsString())) : 1;
				b.slope = p.size() > 1 ? (int) num(p.get(1).getAsString()) : 0;
			}
			c.send(reply(cmd, "1", b, null));
		} else if ("PBJ_STOP".equals(cmd)) {
			end(b);
			c.send(reply(cmd, "1", b, null));
		} else if ("logout".equals(cmd)) {
			end(b);
			stopLead(b);
			b.memberId = null;
			b.conn = null;
			c.belt = null;
			synchronized (srv) {
				srv.pber(b.barcode).connUser = "0";
				srv.pber(b.barcode).connState = "1";
			}
			c.send(reply(cmd, "1", b, null));
		} else if ("PBJ_MODIFY_SPEED_SLOPE".equals(cmd)) {
			JsonArray p = o.getAsJsonArray("params");
			if (b.running && p != null && p.size() > 0) {
				b.speed = clamp(num(p.get(0).getAsString()));
				if (p.size() > 1)
					b.slope = (int) num(p.get(1).getAsString());
			}
		} else if ("getLeader".equals(cmd)) {
			Belt l = leaderOf(b);
			Map<String, Object> r = reply(cmd, "1", b, null);
			r.put("startLeaderMode", l != null ? "1" : "0");
			r.put("speed", l != null ? l.speed : 0d);
			c.send(r);
		} else if ("setLeader".equals(cmd)) {
			if ("1".equals(PberServer.s(o, "isLeader"))) {
				b.leader = true;
				notifyFollowers(b, "1");
			} else
				stopLead(b);
		} else if ("isSame".equals(cmd)) {
			String follow;
			if (!"1".equals(PberServer.s(o, "isSame"))) {
				b.same = false;
				stopLead(b);
				follow = "0";
			} else if (b.leader || leaderOf(b) != null) {
				b.same = true;
				follow = "1";
			} else {
				b.same = false;
				follow = "2";
			}
			Map<String, Object> r = reply(cmd, "1", b, null);
			r.put("follow", follow);
			c.send(r);
		}
	}

	private static double num(String v) {
		try {
			return Double.parseDouble(v.trim().replace(',', '.'));
		} catch (Exception e) {
			return 0;
		}
	}

	private static double clamp(double v) {
		return Math.max(0, Math.min(16, v));
	}

	/** 关于某台跑步机的消息都带上它当前的速度和坡度 */
	private Map<String, Object> reply(String cmd, String result, Belt b, String msg) {
		Map<String, Object> r = PberServer.map("cmd", cmd, "result", result, "msg", msg, "online",
				b != null && offline.contains(b.barcode) ? "0" : "1", "running", b != null && b.running ? "1" : "0");
		if (b != null) {
			r.put("pbj_speed", PberServer.r3(b.speed));
			r.put("pbj_slope", b.slope);
		}
		return r;
	}

	/** 停止跑带，把本次运动记入服务器状态 */
	private void end(Belt b) {
		if (!b.running)
			return;
		b.running = false;
		if (b.secs > 0) {
			PberServer.Run r = new PberServer.Run();
			r.memberId = b.memberId;
			r.barcode = b.barcode;
			r.start = b.start;
			r.end = System.currentTimeMillis();
			r.secs = b.secs;
			double[] v = consume(b);
			r.dist = b.dist;
			r.steps = (int) v[0];
			r.kcal = v[1];
			r.fat = v[2];
			r.sugar = v[3];
			srv.addRun(r);
		}
		b.speed = 0;
		b.secs = 0;
		b.dist = 0;
	}

	/** 步数、能耗(千卡)、减脂(克)、糖分(克)：步长随速度变长，能耗约为 体重×里程×1.036，慢速时脂肪供能比例更高 */
	private static double[] consume(Belt b) {
		double avg = b.secs > 0 ? b.dist * 3600 / b.secs : 0;
		double stride = avg < 7 ? 0.7 : 1.0;
		double kcal = b.weight * b.dist * 1.036;
		double fatShare = avg < 7 ? 0.6 : 0.4;
		return new double[] { b.dist * 1000 / stride, kcal, kcal * fatShare / 9, kcal * (1 - fatShare) / 4 };
	}

	/** 与该跑步机同一进行中活动的创建者，且其跑步机已开启领跑 */
	private Belt leaderOf(Belt b) {
		PberServer.Hd h = srv.runningHd(b.memberId);
		if (h == null)
			return null;
		for (Belt x : belts.values())
			if (x != b && h.creator.equals(x.memberId) && x.leader && x.running)
				return x;
		return null;
	}

	private void stopLead(Belt b) {
		if (b.leader) {
			b.leader = false;
			notifyFollowers(b, "0");
		}
	}

	private void notifyFollowers(Belt l, String mode) {
		PberServer.Hd h = srv.runningHd(l.memberId);
		if (h == null || !h.creator.equals(l.memberId))
			return;
		List<String> joined;
		synchronized (srv) {
			joined = new ArrayList<String>(h.joined);
		}
		for (Belt x : belts.values()) {
			if (x != l && x.memberId != null && joined.contains(x.memberId) && x.conn != null) {
				if ("0".equals(mode))
					x.same = false;
				Map<String, Object> r = reply("PBJ_START_LEADER", "1", x, null);
				r.put("startLeaderMode", mode);
				r.put("speed", l.speed);
				x.conn.send(r);
			}
		}
	}

	// ---------------------------------------------------------------- 心跳

	private synchronized void tick() {
		try {
			for (Belt b : belts.values()) {
				if (b.running && b.same && !b.leader) {
					Belt l = leaderOf(b);
					if (l != null)
						b.speed = l.speed;
				}
			}
			for (Belt b : belts.values()) {
				if (!b.running)
					continue;
				b.secs++;
				b.dist += b.speed / 3600;
				if (b.conn != null)
					b.conn.send(heartbeat(b));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Map<String, Object> heartbeat(Belt b) {
		double[] v = consume(b);
		Map<String, Object> r = reply("PBJ_HEARTBEAT", "1", b, null);
		r.put("time", b.secs);
		r.put("pbj_step", (int) v[0]);
		r.put("pbj_distance", PberServer.r3(b.dist));
		r.put("pbj_nenghao", PberServer.r3(v[1]));
		r.put("pbj_fat", PberServer.r3(v[2]));
		r.put("pbj_sugar", PberServer.r3(v[3]));
		synchronized (srv) {
			PberServer.Hd h = srv.runningHd(b.memberId);
			if (h != null) {
				List<Object> list = new ArrayList<Object>();
				int[] tired = new int[5];
				for (String id : h.joined) {
					Belt x = null;
					for (Belt y : belts.values())
						if (y.running && id.equals(y.memberId))
							x = y;
					double[] t = srv.totals(id, h.start, h.end);
					double sp = x == null ? 0 : x.speed;
					list.add(srv.friend(srv.members.get(id), (int) t[0] + (x == null ? 0 : x.secs), sp, t[1] + (x == null ? 0 : x.dist)));
					if (x != null)
						tired[sp < 4 ? 0 : sp < 7 ? 1 : sp < 10 ? 2 : sp < 13 ? 3 : 4]++;
				}
				Map<String, Object> tl = new LinkedHashMap<String, Object>();
				for (int i = 0; i < 5; i++)
					tl.put("tiredState" + (i + 1), String.valueOf(tired[i]));
				r.put("creatorId", h.creator);
				r.put("list", list);
				r.put("tiredList", tl);
			}
		}
		return r;
	}
}
