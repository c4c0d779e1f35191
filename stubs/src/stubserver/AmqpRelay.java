/*
 * AMQP half of the replacement of the app's server (see StubServer) for local runs and tests.
 * Consumes rpc_queue on the local RabbitMQ and serves the app's commands: 1 log-in, 8 message header,
 * 3 attachment, 15 resend check, 10 read/ack/delete marks, 11 sync, 2 contact request, 4 accept/ignore,
 * 9 group commands. Replies go to the request's replyTo with its correlationId; pushes go to the
 * per-device response queues with the fixed keys cashew_header, contact_header, group_config_type6
 * and cashew_group_message_type6.
 */
package stubserver;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import static stubserver.StubServer.intOf;
import static stubserver.StubServer.list;
import static stubserver.StubServer.o;
import static stubserver.StubServer.str;
import static stubserver.StubServer.timestamp;

final class AmqpRelay {

	static final String RPC_QUEUE = System.getProperty("stubserver.rpcQueue", "rpc_queue");
	static final String HEADER_KEY = "cashew_header", CONTACT_KEY = "contact_header";
	static final String GROUP_CONFIG_KEY = "group_config_type6", GROUP_EVENT_KEY = "cashew_group_message_type6";

	final StubServer s;
	Connection connection;
	Channel out;
	volatile boolean stopped;

	AmqpRelay(StubServer server) {
		s = server;
	}

	/** Connects in the background, retrying until the broker is up. */
	void start() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!stopped) {
					try {
						connect();
						System.out.println("stubserver: consuming " + RPC_QUEUE);
						return;
					} catch (Exception e) {
						System.out.println("stubserver: AMQP not reachable yet (" + e + "), retrying");
						try {
							Thread.sleep(2000);
						} catch (InterruptedException ie) {
							return;
						}
					}
				}
			}
		}, "stubserver-amqp-connect");
		t.setDaemon(true);
		t.start();
	}

	void connect() throws Exception {
		ConnectionFactory f = new ConnectionFactory();
		f.setHost(System.getProperty("stubserver.amqpHost", "127.0.0.1"));
		f.setPort(Integer.getInteger("stubserver.amqpPort", 5672));
		f.setUsername(System.getProperty("stubserver.amqpUser", "guest"));
		f.setPassword(System.getProperty("stubserver.amqpPassword", "guest"));
		f.setVirtualHost("/");
		f.setAutomaticRecoveryEnabled(true);
		connection = f.newConnection("stubserver");
		out = connection.createChannel();
		final Channel in = connection.createChannel();
		in.queueDeclare(RPC_QUEUE, true, false, false, null);
		in.basicQos(1);
		in.basicConsume(RPC_QUEUE, false, new DefaultConsumer(in) {
			@Override
			public void handleDelivery(String tag, Envelope env, AMQP.BasicProperties props, byte[] body) throws IOException {
				try {
					process(props, new String(body, StandardCharsets.UTF_8));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					in.basicAck(env.getDeliveryTag(), false);
				}
			}
		});
	}

	void stop() {
		stopped = true;
		try {
			if (connection != null) connection.close();
		} catch (Exception e) {
			// already closed
		}
	}

	Channel channel() throws IOException {
		if (out == null || !out.isOpen()) out = connection.createChannel();
		return out;
	}

	void publish(String queue, String correlationId, JSONObject body) {
		if (queue == null || connection == null) return;
		try {
			AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().contentType("application/json")
					.contentEncoding("UTF-8").deliveryMode(2).correlationId(correlationId).build();
			channel().basicPublish("", queue, props, body.toJSONString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			System.out.println("stubserver: publish to " + queue + " failed: " + e);
		}
	}

	/** A device's response queue: durable, shared, removed by the broker after a week unused. */
	void declareQueue(String queue) throws IOException {
		Map<String, Object> args = new java.util.HashMap<String, Object>();
		args.put("x-expires", 7L * 24 * 3600 * 1000);
		channel().queueDeclare(queue, true, false, false, args);
	}

	boolean queueExists(String queue) {
		try {
			channel().queueDeclarePassive(queue);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	void deleteQueue(String queue) {
		try {
			if (connection != null) channel().queueDelete(queue);
		} catch (Exception e) {
			System.out.println("stubserver: could not delete " + queue + ": " + e);
		}
	}

	/** Pushes to every active device queue of a Cashew ID, except one queue (the sender's own). */
	void push(String cashewId, String key, JSONObject body, String exceptQueue) {
		StubServer.User u = s.accountOwners.get(cashewId);
		if (u == null) return;
		for (StubServer.Device d : u.devices.values()) {
			if (!d.active || d.wiped) continue;
			String q = s.deviceQueues.get(cashewId + "/" + d.identifier);
			if (q != null && !q.equals(exceptQueue)) publish(q, key, body);
		}
	}

	// ------------------------------------------------------------------ dispatch

	void process(AMQP.BasicProperties props, String body) {
		String replyTo = props.getReplyTo(), corr = props.getCorrelationId() == null ? "reply" : props.getCorrelationId();
		JSONObject req;
		try {
			req = (JSONObject) new JSONParser().parse(body);
		} catch (Exception e) {
			if (replyTo != null) publish(replyTo, corr, o("status", 1, "comments", "not JSON"));
			return;
		}
		int cmd = intOf(req.get("cmd"), -1);
		Object data = req.get("data");
		synchronized (s) {
			if (cmd == 1) {
				publish(replyTo, corr, login(str(req.get("key"))));
				return;
			}
			StubServer.Session ses = replyTo == null ? null : s.sessions.get(replyTo);
			if (ses == null || !valid(ses)) {
				// unknown or no longer valid session: the client logs in again
				if (replyTo != null) publish(replyTo, corr, o("cmd", cmd, "status", 3));
				return;
			}
			JSONObject d = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
			switch (cmd) {
			case 8:
				header(ses, corr, (JSONObject) d.get("header"));
				break;
			case 3:
				attachment(ses, corr, d);
				break;
			case 15:
				publish(ses.queue, corr, resend(ses, data));
				break;
			case 10:
				marks(ses, data);
				publish(ses.queue, corr, o("cmd", 10, "status", 0));
				break;
			case 11:
				publish(ses.queue, corr, o("cmd", 11, "status", 0));
				sync(ses, str(d.get("since")));
				break;
			case 2:
				contactRequest(ses, corr, (JSONObject) d.get("header"));
				break;
			case 4:
				contactAction(ses, corr, d);
				break;
			case 9:
				group(ses, corr, d);
				break;
			default:
				publish(ses.queue, corr, o("cmd", cmd, "status", 1, "comments", "unknown command"));
			}
		}
	}

	/** cmd 1: the key names user, Cashew ID and device; the reply names the device's response queue. */
	JSONObject login(String key) {
		StubServer.Identity i = s.identify(key);
		if (i == null || !i.device.active || i.device.wiped) return o("cmd", 1, "status", 10001);
		String k = i.cashewId + "/" + i.device.identifier;
		String q = s.deviceQueues.get(k);
		boolean fresh = q == null || !queueExists(q); // a new (or expired) queue: the device syncs everything
		if (q == null) q = "cashew." + i.cashewId + "." + StubServer.randomHex(8);
		try {
			declareQueue(q);
		} catch (IOException e) {
			return o("cmd", 1, "status", 1, "comments", "queue: " + e);
		}
		s.deviceQueues.put(k, q);
		StubServer.Session ses = new StubServer.Session();
		ses.email = i.user.email;
		ses.cashewId = i.cashewId;
		ses.device = i.device.identifier;
		ses.queue = q;
		s.sessions.put(q, ses);
		i.device.accounts.add(i.cashewId);
		JSONObject r = o("cmd", 1, "status", 0, "queue", q);
		if (fresh) r.put("sync_required", "true");
		return r;
	}

	boolean valid(StubServer.Session ses) {
		StubServer.User u = s.users.get(ses.email.toLowerCase());
		StubServer.Device d = u == null ? null : u.devices.get(ses.device);
		return d != null && d.active && !d.wiped && u.accounts.contains(ses.cashewId);
	}

	// ------------------------------------------------------------------ messages

	void header(StubServer.Session ses, String corr, JSONObject h) {
		if (h == null || !ses.cashewId.equals(str(h.get("from")))) {
			publish(ses.queue, corr, o("cmd", 8, "status", 40301, "comments", "sender is not this session's Cashew ID"));
			return;
		}
		JSONObject cp = h.get("client_params") instanceof JSONObject ? (JSONObject) h.get("client_params") : null;
		if (cp != null)
			for (StubServer.Msg m : s.messages.values())
				if (m.from.equals(ses.cashewId) && cp.equals(m.clientParams)) {
					publish(ses.queue, corr, headerReply(m)); // the same header sent again
					return;
				}
		String groupId = str(h.get("group_id"));
		boolean v2 = "V2".equals(str(h.get("version"))) || groupId.startsWith("GRP_");
		List<String> recipients = new ArrayList<String>();
		if (v2) {
			StubServer.Group g = s.groups.get(groupId);
			if (g == null || !g.members.containsKey(ses.cashewId)) {
				publish(ses.queue, corr, o("cmd", 8, "status", 40301, "comments", "not a member of " + groupId));
				return;
			}
			for (String member : g.members.keySet())
				if (!member.equals(ses.cashewId)) recipients.add(member);
		} else {
			for (Object to : list(h.get("to")))
				if (!str(to).isEmpty() && !recipients.contains(str(to))) recipients.add(str(to));
			if (recipients.isEmpty()) {
				publish(ses.queue, corr, o("cmd", 8, "status", 1, "comments", "no recipient"));
				return;
			}
		}
		StubServer.Msg m = new StubServer.Msg();
		m.id = s.nextId++;
		m.header = copy(h);
		m.from = ses.cashewId;
		m.groupId = v2 ? groupId : "";
		m.version = v2 ? "V2" : "V1";
		m.clientParams = cp;
		for (Object a : list(h.get("attachments")))
			if (a instanceof JSONObject) {
				JSONObject att = copy((JSONObject) a);
				att.put("uploaded_file_name", "");
				m.attachments.add(att);
			}
		Object control = h.get("control_parameters");
		m.parts = intOf(control instanceof JSONObject ? ((JSONObject) control).get("parts") : null, 2 + m.attachments.size());
		for (String r : recipients) m.recipients.put(r, new int[3]);
		m.created = m.updated = timestamp(System.currentTimeMillis());
		m.originQueue = ses.queue;
		s.messages.put(m.id, m);
		publish(ses.queue, corr, headerReply(m));
		if (m.complete()) deliver(m);
	}

	JSONObject headerReply(StubServer.Msg m) {
		JSONObject r = o("cmd", 8, "status", 0, "msg_id", m.id);
		if ("V2".equals(m.version)) {
			JSONArray ids = new JSONArray();
			ids.addAll(m.recipients.keySet());
			r.put("recipients", ids);
		}
		return r;
	}

	/** The header as pushed: the sender's fields plus id, folder, times, rank and every recipient's state. */
	JSONObject headerPush(StubServer.Msg m, String folder) {
		JSONObject h = copy(m.header);
		h.put("id", "" + m.id);
		h.put("folder", folder);
		h.put("creation_timestamp", m.created);
		h.put("last_update_timestamp", m.updated);
		h.put("status", 0);
		h.put("rank", m.rank);
		JSONArray recipients = new JSONArray();
		for (Map.Entry<String, int[]> e : m.recipients.entrySet())
			recipients.add(o("cashew_id", e.getKey(), "read", e.getValue()[0], "ack", e.getValue()[1], "deleted", e.getValue()[2]));
		h.put("recipients", recipients);
		JSONArray attachments = new JSONArray();
		attachments.addAll(m.attachments);
		h.put("attachments", attachments);
		return o("cmd", 7, "header", h);
	}

	void deliver(StubServer.Msg m) {
		for (String r : m.recipients.keySet())
			if (!r.equals(m.from)) push(r, HEADER_KEY, headerPush(m, "inbox"), null);
		push(m.from, HEADER_KEY, headerPush(m, "sent"), m.originQueue);
	}

	void attachment(StubServer.Session ses, String corr, JSONObject d) {
		StubServer.Msg m = s.messages.get(intOf(d.get("msg_id"), -1));
		if (m == null || !m.from.equals(ses.cashewId)) {
			publish(ses.queue, corr, o("cmd", 3, "status", 40401, "comments", "unknown message"));
			return;
		}
		if (m.complete()) {
			publish(ses.queue, corr, o("cmd", 3, "status", 20203));
			return;
		}
		String file = str(d.get("uploaded_file_name")), name = str(d.get("attachment_name"));
		StubServer.Upload up = s.uploads.get(file);
		if (up == null || !up.owner.equals(ses.cashewId)) {
			publish(ses.queue, corr, o("cmd", 3, "status", 40402, "comments", "file not uploaded"));
			return;
		}
		JSONObject slot = null;
		boolean known = false;
		for (JSONObject a : m.attachments)
			if (name.equals(str(a.get("attachment_name")))) {
				known = true;
				if (slot == null && str(a.get("uploaded_file_name")).isEmpty()) slot = a;
			}
		if (slot == null && !known && m.attachments.size() < m.parts - 2) {
			slot = o("attachment_name", name, "size", str(d.get("size")), "padding", str(d.get("padding")));
			m.attachments.add(slot);
		}
		if (slot == null && !known) {
			publish(ses.queue, corr, o("cmd", 3, "status", 40403, "comments", "no such attachment"));
			return;
		}
		if (slot != null) { // else: this attachment is already stored, the client goes on to the next one
			slot.put("uploaded_file_name", file);
			m.updated = timestamp(System.currentTimeMillis());
			m.originQueue = ses.queue;
		}
		publish(ses.queue, corr, o("cmd", 3, "status", 0, "msg_id", m.id));
		if (slot != null && m.complete()) deliver(m);
	}

	JSONObject resend(StubServer.Session ses, Object data) {
		Object cp = data;
		try {
			if (!(data instanceof JSONObject)) cp = new JSONParser().parse(str(data));
		} catch (Exception e) {
			cp = null;
		}
		if (cp instanceof JSONObject)
			for (StubServer.Msg m : s.messages.values())
				if (m.from.equals(ses.cashewId) && cp.equals(m.clientParams))
					return o("cmd", 15, "status", 0, "message_id", "" + m.id);
		return o("cmd", 15, "status", 1);
	}

	void marks(StubServer.Session ses, Object data) {
		String now = timestamp(System.currentTimeMillis());
		for (Object x : list(data)) {
			if (!(x instanceof JSONObject)) continue;
			JSONObject e = (JSONObject) x;
			StubServer.Msg m = s.messages.get(intOf(e.get("msg_id"), -1));
			if (m == null) continue;
			boolean changed = false;
			int[] st = m.recipients.get(ses.cashewId);
			if (st != null) {
				String[] keys = {"read", "ack", "deleted"};
				for (int k = 0; k < 3; k++)
					if (intOf(e.get(keys[k]), 0) == 1 && st[k] == 0) {
						st[k] = 1;
						changed = true;
					}
			}
			if (intOf(e.get("deleted_by_sender"), 0) == 1 && m.from.equals(ses.cashewId) && m.rank == 0) {
				m.rank = 1;
				changed = true;
			}
			if (!changed) continue;
			m.updated = now;
			if (!m.complete()) continue;
			push(m.from, HEADER_KEY, headerPush(m, "sent"), m.from.equals(ses.cashewId) ? ses.queue : null);
			if (st != null) push(ses.cashewId, HEADER_KEY, headerPush(m, "inbox"), ses.queue);
		}
	}

	/** cmd 11: pushes to the caller's queue every group config, contact request and header changed since. */
	void sync(StubServer.Session ses, String since) {
		String me = ses.cashewId;
		for (StubServer.Group g : s.groups.values())
			if (g.members.containsKey(me) && newer(g.updated, since))
				publish(ses.queue, GROUP_CONFIG_KEY, o("cmd", 6, "GRP_CONF", conf(g, me)));
		for (StubServer.ContactReq c : s.contactRequests.values())
			if ((c.from.equals(me) || c.to.equals(me)) && newer(c.updated, since))
				publish(ses.queue, CONTACT_KEY, contactPush(c, c.to.equals(me) ? "inbox" : "sent"));
		for (StubServer.Msg m : s.messages.values()) {
			if (!m.complete() || !newer(m.updated, since)) continue;
			if (m.from.equals(me)) publish(ses.queue, HEADER_KEY, headerPush(m, "sent"));
			if (m.recipients.containsKey(me)) publish(ses.queue, HEADER_KEY, headerPush(m, "inbox"));
		}
	}

	static boolean newer(String time, String since) {
		return since == null || since.trim().isEmpty() || time.compareTo(since.trim()) >= 0;
	}

	// ------------------------------------------------------------------ contact requests

	void contactRequest(StubServer.Session ses, String corr, JSONObject h) {
		if (h == null || !ses.cashewId.equals(str(h.get("from")))) {
			publish(ses.queue, corr, o("cmd", 2, "status", 40301, "comments", "sender is not this session's Cashew ID"));
			return;
		}
		List<?> toList = list(h.get("to"));
		String to = toList.isEmpty() ? "" : str(toList.get(0));
		if (!s.accountOwners.containsKey(to) || to.equals(ses.cashewId)) {
			publish(ses.queue, corr, o("cmd", 2, "status", 30002));
			return;
		}
		for (StubServer.ContactReq c : s.contactRequests.values())
			if (c.from.equals(ses.cashewId) && c.to.equals(to) && c.status == 0) {
				publish(ses.queue, corr, o("cmd", 2, "status", 0, "msg_id", c.id));
				return;
			}
		StubServer.ContactReq c = new StubServer.ContactReq();
		c.id = s.nextId++;
		c.from = ses.cashewId;
		c.to = to;
		c.type = intOf(h.get("type"), 0);
		c.comments = str(h.get("comments"));
		c.clientParams = h.get("client_params");
		c.created = c.updated = timestamp(System.currentTimeMillis());
		s.contactRequests.put(c.id, c);
		publish(ses.queue, corr, o("cmd", 2, "status", 0, "msg_id", c.id));
		push(to, CONTACT_KEY, contactPush(c, "inbox"), null);
	}

	JSONObject contactPush(StubServer.ContactReq c, String folder) {
		JSONArray to = new JSONArray();
		to.add(c.to);
		JSONObject h = o("id", "" + c.id, "from", c.from, "to", to, "type", c.type, "folder", folder,
				"creation_timestamp", c.created, "last_update_timestamp", c.updated, "status", c.status,
				"subject", o("content", c.comments));
		if (c.clientParams != null) h.put("client_params", c.clientParams);
		return o("cmd", 7, "header", h);
	}

	void contactAction(StubServer.Session ses, String corr, JSONObject d) {
		int id = intOf(d.get("id"), -1), action = intOf(d.get("action"), 0);
		StubServer.ContactReq c = s.contactRequests.get(id);
		if (c == null || !c.to.equals(ses.cashewId) || (action != 1 && action != 2)) {
			publish(ses.queue, corr, o("cmd", 4, "status", c == null ? 40401 : 40301));
			return;
		}
		c.status = action;
		c.updated = timestamp(System.currentTimeMillis());
		publish(ses.queue, corr, o("cmd", 4, "status", 0, "data", o("" + c.id, action)));
		push(c.from, CONTACT_KEY, o("cmd", 7, "id", "" + c.id, "status", action), null);
		push(c.to, CONTACT_KEY, o("cmd", 7, "id", "" + c.id, "status", action), ses.queue);
	}

	// ------------------------------------------------------------------ groups

	static String word(String code) {
		return "2".equals(code) ? "busy" : "3".equals(code) ? "unavailable" : "available";
	}

	static String code(String word) {
		return "busy".equalsIgnoreCase(word) ? "2" : "unavailable".equalsIgnoreCase(word) ? "3" : "1";
	}

	JSONArray memberList(StubServer.Group g) {
		JSONArray members = new JSONArray();
		for (Map.Entry<String, String> e : g.members.entrySet())
			members.add(o("cashew_id", e.getKey(), "status", e.getValue()));
		return members;
	}

	static JSONArray strings(java.util.Collection<String> ids) {
		JSONArray a = new JSONArray();
		a.addAll(ids);
		return a;
	}

	/** The group object; "status" is the viewer's own availability. */
	JSONObject conf(StubServer.Group g, String viewer) {
		return o("group_id", g.id, "name", g.name, "owner", g.owner, "members", memberList(g),
				"admins", strings(g.admins), "features", g.features, "status", word(g.members.get(viewer)),
				"creation_timestamp", g.created, "last_update_timestamp", g.updated);
	}

	/** Ids from an array of strings or of {"cashew_id":…} objects. */
	static LinkedHashSet<String> ids(Object array) {
		LinkedHashSet<String> ids = new LinkedHashSet<String>();
		for (Object x : list(array)) {
			String id = x instanceof Map ? str(((Map<?, ?>) x).get("cashew_id")) : str(x);
			if (!id.trim().isEmpty()) ids.add(id.trim());
		}
		return ids;
	}

	void group(StubServer.Session ses, String corr, JSONObject d) {
		int action = intOf(d.get("action"), -1);
		String me = ses.cashewId, now = timestamp(System.currentTimeMillis());
		StubServer.Group g;
		if (action == 0) {
			g = new StubServer.Group();
			g.id = "GRP_" + StubServer.randomHex(8);
			g.name = str(d.get("name"));
			g.members.put(me, "1");
			for (String id : ids(d.get("members")))
				if (s.accountOwners.containsKey(id)) g.members.put(id, "1");
			String owner = str(d.get("owner"));
			g.owner = g.members.containsKey(owner) ? owner : me;
			for (String id : ids(d.get("admins")))
				if (g.members.containsKey(id)) g.admins.add(id);
			if (d.get("features") instanceof JSONArray) g.features = (JSONArray) d.get("features");
			g.created = g.updated = now;
			s.groups.put(g.id, g);
			int ev = s.nextId++;
			publish(ses.queue, corr, groupReply(g, ev));
			for (String member : g.members.keySet())
				push(member, GROUP_CONFIG_KEY, o("cmd", 6, "GRP_CONF", conf(g, member)), ses.queue);
			groupEvent(g, 0, me, ev, memberList(g), strings(g.admins), "", ses.queue, null);
			return;
		}
		g = s.groups.get(str(d.get("group_id")));
		if (g == null) {
			publish(ses.queue, corr, o("cmd", 9, "status", 40401, "comments", "unknown group"));
			return;
		}
		boolean member = g.members.containsKey(me), admin = member && (me.equals(g.owner) || g.admins.contains(me));
		if (action == 1) {
			publish(ses.queue, corr, member ? o("cmd", 9, "status", 0, "GRP_CONF", conf(g, me))
					: o("cmd", 9, "status", 40301, "comments", "not a member"));
			return;
		}
		LinkedHashSet<String> delta = new LinkedHashSet<String>();
		List<String> formerMembers = new ArrayList<String>();
		boolean allowed = admin;
		String status = "";
		switch (action) {
		case 2:
			for (String id : ids(d.get("members")))
				if (s.accountOwners.containsKey(id) && !g.members.containsKey(id)) delta.add(id);
			break;
		case 3:
		case 10:
			for (String id : ids(d.get("members")))
				if (g.members.containsKey(id)) delta.add(id);
			allowed = admin || (member && delta.size() == 1 && delta.contains(me));
			break;
		case 4:
			allowed = admin && g.members.containsKey(str(d.get("owner")));
			break;
		case 5:
			allowed = admin && !str(d.get("name")).trim().isEmpty();
			break;
		case 6:
			for (String id : ids(d.get("admins")))
				if (g.members.containsKey(id) && !g.admins.contains(id)) delta.add(id);
			break;
		case 7:
			for (String id : ids(d.get("admins")))
				if (g.admins.contains(id)) delta.add(id);
			break;
		case 8:
		case 9:
			break;
		case 11:
			allowed = member;
			status = str(d.get("status")).toLowerCase();
			break;
		default:
			allowed = false;
		}
		if (!allowed) {
			publish(ses.queue, corr, o("cmd", 9, "status", 40301, "comments", "not allowed"));
			return;
		}
		switch (action) {
		case 2:
			for (String id : delta) g.members.put(id, "1");
			break;
		case 3:
		case 10:
			for (String id : delta) {
				g.members.remove(id);
				g.admins.remove(id);
				formerMembers.add(id);
			}
			if (!g.members.containsKey(g.owner) && !g.members.isEmpty())
				g.owner = g.admins.isEmpty() ? g.members.keySet().iterator().next() : g.admins.iterator().next();
			break;
		case 4:
			g.owner = str(d.get("owner"));
			break;
		case 5:
			g.name = str(d.get("name"));
			break;
		case 6:
			g.admins.addAll(delta);
			break;
		case 7:
			g.admins.removeAll(delta);
			break;
		case 8:
		case 9:
			g.features = d.get("features") instanceof JSONArray ? (JSONArray) d.get("features") : new JSONArray();
			break;
		case 11:
			g.members.put(me, code(status));
			status = word(g.members.get(me));
			break;
		}
		g.updated = now;
		int ev = s.nextId++;
		publish(ses.queue, corr, groupReply(g, ev));
		if (action == 2)
			for (String id : delta) push(id, GROUP_CONFIG_KEY, o("cmd", 6, "GRP_CONF", conf(g, id)), ses.queue);
		boolean memberDelta = action == 2 || action == 3 || action == 10, adminDelta = action == 6 || action == 7;
		// the sending device applied the change from the reply, except its own availability (11),
		// which GroupMessageHandler sets from the event
		groupEvent(g, action, me, ev, memberDelta ? strings(delta) : memberList(g),
				adminDelta ? strings(delta) : strings(g.admins), status, action == 11 ? null : ses.queue, formerMembers);
	}

	JSONObject groupReply(StubServer.Group g, int ev) {
		return o("cmd", 9, "status", 0, "group_id", g.id, "msg_id", ev, "creation_timestamp", g.created,
				"last_update_timestamp", g.updated);
	}

	void groupEvent(StubServer.Group g, int action, String by, int ev, JSONArray members, JSONArray admins,
			String status, String exceptQueue, List<String> formerMembers) {
		JSONObject event = o("cmd", 6, "GRP_MSG", o("group_id", g.id, "action", action, "by", by, "msg_id", ev,
				"name", g.name, "owner", g.owner, "members", members, "admins", admins, "features", g.features,
				"status", status, "creation_timestamp", g.created, "last_update_timestamp", g.updated));
		List<String> to = new ArrayList<String>(g.members.keySet());
		if (formerMembers != null) to.addAll(formerMembers);
		for (String id : to) push(id, GROUP_EVENT_KEY, event, exceptQueue);
	}

	static JSONObject copy(JSONObject j) {
		try {
			return (JSONObject) new JSONParser().parse(j.toJSONString());
		} catch (Exception e) {
			return new JSONObject(j);
		}
	}
}
