/*
 * Replacement of the app's server for local runs and tests (not part of the app).
 * A plain JVM program (JDK HttpServer, amqp-client, json-simple only) that serves every HTTP
 * endpoint the app calls (account, devices, profiles, contact search, recovery, statistics, push
 * token, subscription and purchase, uploads) on 127.0.0.1:8086 and relays the app's AMQP commands
 * on rpc_queue through a local RabbitMQ (see AmqpRelay). Users, devices, Cashew IDs, messages,
 * groups, contact requests, tokens and purchases are kept in memory, uploaded files in a temp dir;
 * every answer is computed from what the clients sent. A new account has no subscription; only a
 * purchase verified against its bill gives one.
 * Start: java -cp <classes>:<amqp-client>:<slf4j-api>:<json-simple> stubserver.StubServer [port]
 * Settings (system properties): stubserver.port, stubserver.amqpHost/amqpPort/amqpUser/amqpPassword/rpcQueue,
 * stubserver.mailDir, stubserver.uploadDir, stubserver.recoveryKeySeconds,
 * stubserver.passwordWindowSeconds.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class StubServer implements HttpHandler {

	static final String PRODUCT_ID = "cashewnut_yearly";
	static final long PRODUCT_DAYS = 365;
	static final Pattern CASHEW_ID = Pattern.compile("^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$");
	static final SecureRandom RANDOM = new SecureRandom();

	// settings
	final long recoveryKeyMillis = Long.getLong("stubserver.recoveryKeySeconds", 900) * 1000L;
	final long passwordWindowMillis = Long.getLong("stubserver.passwordWindowSeconds", 600) * 1000L;
	final File mailDir = new File(System.getProperty("stubserver.mailDir",
			new File(System.getProperty("java.io.tmpdir"), "stubserver-mail").getPath()));
	final File uploadDir;

	// state (guarded by this)
	final Map<String, User> users = new LinkedHashMap<String, User>();          // lower-case e-mail -> user
	final Map<String, User> accountOwners = new HashMap<String, User>();         // Cashew ID -> user
	final Map<String, Recovery> recoveries = new HashMap<String, Recovery>();    // lower-case e-mail
	final Map<String, Long> passwordWindows = new HashMap<String, Long>();       // lower-case e-mail -> until
	final Map<String, Bill> bills = new HashMap<String, Bill>();
	final Map<String, Upload> uploads = new HashMap<String, Upload>();
	final Map<String, String> pushTokens = new HashMap<String, String>();        // cashewId/device -> token
	final Map<Integer, Msg> messages = new LinkedHashMap<Integer, Msg>();
	final Map<Integer, ContactReq> contactRequests = new LinkedHashMap<Integer, ContactReq>();
	final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	final Map<String, String> deviceQueues = new HashMap<String, String>();      // cashewId/device -> queue
	final Map<String, Session> sessions = new HashMap<String, Session>();        // queue -> session
	int nextId = 1;       // server ids of messages, group events and contact requests
	int nextDeviceRow = 1;

	final int requestedPort;
	HttpServer http;
	java.util.concurrent.ExecutorService pool;
	AmqpRelay relay;

	public StubServer(int port, boolean amqp) throws IOException {
		requestedPort = port;
		uploadDir = Files.createTempDirectory("stubserver-uploads").toFile();
		if (amqp) relay = new AmqpRelay(this);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubserver.port", 8086);
		StubServer server = new StubServer(port, true);
		server.start();
		System.out.println("stubserver: HTTP on 127.0.0.1:" + server.getPort() + ", AMQP relay on " + AmqpRelay.RPC_QUEUE);
	}

	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 50);
		http.createContext("/", this);
		pool = Executors.newFixedThreadPool(8);
		http.setExecutor(pool);
		http.start();
		if (relay != null) relay.start();
	}

	public void stop() {
		if (relay != null) relay.stop();
		if (http != null) http.stop(0);
		if (pool != null) pool.shutdownNow();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	// ------------------------------------------------------------------ model

	static final class User {
		String email, password, name, mobile, country;
		final LinkedHashSet<String> accounts = new LinkedHashSet<String>();
		final Map<String, Device> devices = new LinkedHashMap<String, Device>(); // identifier -> device
		String subscriptionId, subscriptionType;
		long subscriptionStart, subscriptionEnd;
	}

	static final class Device {
		int row;
		String identifier, name, os;
		boolean active = true, wiped;
		final LinkedHashSet<String> accounts = new LinkedHashSet<String>();
	}

	static final class Recovery {
		String key;
		long expires;
	}

	static final class Bill {
		String id, email, productId, date, signedData, finalBill;
		boolean verified;
	}

	static final class Upload {
		String name, owner;
		File file;
	}

	/** The (Cashew ID, device) a response queue belongs to. */
	static final class Session {
		String email, cashewId, device, queue;
	}

	/** What an auth key stands for. */
	static final class Identity {
		User user;
		String cashewId;
		Device device;
	}

	static final class Msg {
		int id;
		String from, groupId, version, created, updated, originQueue;
		JSONObject header, clientParams;
		int parts, rank;
		final List<JSONObject> attachments = new ArrayList<JSONObject>();
		final LinkedHashMap<String, int[]> recipients = new LinkedHashMap<String, int[]>(); // id -> read, ack, deleted

		int type() {
			return intOf(header.get("type"), 0);
		}

		boolean complete() {
			int done = 0;
			for (JSONObject a : attachments)
				if (!str(a.get("uploaded_file_name")).isEmpty()) done++;
			return done >= parts - 2;
		}
	}

	static final class ContactReq {
		int id, type, status;
		String from, to, comments, created, updated;
		Object clientParams;
	}

	static final class Group {
		String id, name, owner, created, updated;
		final LinkedHashMap<String, String> members = new LinkedHashMap<String, String>(); // id -> "1"/"2"/"3"
		final LinkedHashSet<String> admins = new LinkedHashSet<String>();
		JSONArray features = new JSONArray();
	}

	// ------------------------------------------------------------------ HTTP

	static final class Reply {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			Map<String, String> params = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			byte[] body = readAll(ex.getRequestBody());
			String ctype = ex.getRequestHeaders().getFirst("Content-Type");
			if (ctype != null && ctype.toLowerCase().startsWith("multipart/form-data")) {
				parseMultipart(body, ctype, params, files);
			} else if (body.length > 0) {
				if (ctype == null || ctype.toLowerCase().contains("x-www-form-urlencoded")) {
					parseForm(new String(body, StandardCharsets.UTF_8), params);
				} else {
					files.put("file", body);
				}
			}
			List<String> seg = segments(ex.getRequestURI().getRawPath());
			synchronized (this) {
				r = route(seg, params, files);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = json(o("status", 1, "comments", "server error: " + e));
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		OutputStream os = ex.getResponseBody();
		os.write(r.body);
		os.close();
	}

	Reply route(List<String> s, Map<String, String> p, Map<String, byte[]> files) throws Exception {
		int n = s.size();
		if (n == 0) return text("stub server");
		String a = s.get(0);
		if (a.equals("version") && n <= 2) return text("1.0.0");
		if (a.equals("stats") && n == 1) return json(stats(p.get("key")));
		if (a.equals("api") && (n == 1 || n == 2 && s.get(1).equals("pnsRegister.php"))) return json(registerToken(p));
		if (a.equals("api") && n == 2 && s.get(1).equals("upload")) return json(upload(p, files));
		if (a.equals("api") && n == 3 && s.get(1).equals("download")) return download(s.get(2), p.get("auth_key"));
		if (!a.equals("user")) return notFound();
		if (n == 2 && s.get(1).equals("recover")) return text("Open this link on the phone with the app installed.");
		if (n < 3) return notFound();
		if (n == 4 && s.get(1).equals("register") && s.get(2).equals("one") && s.get(3).equals("step"))
			return json(register(p));
		String x = s.get(1);
		User u = users.get(x.toLowerCase());
		List<String> t = s.subList(2, n);
		String t0 = t.get(0);
		int m = t.size();
		if (t0.equals("authenticate") && m == 1) return json(authenticate(u, p.get("password")));
		if (t0.equals("contact") && m == 3 && t.get(1).equals("cashew") && t.get(2).equals("search"))
			return json(search(u, p));
		if (t0.equals("device")) {
			if (m == 2 && t.get(1).equals("new")) return json(registerDevice(u, p));
			if (m == 2) return json(deviceInfo(u, t.get(1)));
			if (m == 3 && t.get(2).equals("activate")) return json(activateDevice(u, t.get(1)));
			if (m == 3 && t.get(2).equals("wipeout")) return json(wipeDevice(u, t.get(1)));
			if (m == 3 && t.get(2).equals("deactivate")) return json(deactivateDevices(u, t.get(1)));
			if (m == 4) return json(devicesOfAccount(u, t.get(3)));
		}
		if (t0.equals("account") && m == 1) return json(updateAccount(u, p));
		if (t0.equals("account") && m == 2 && t.get(1).equals("recovery"))
			return json(p.containsKey("key") ? checkRecoveryKey(u, p.get("key")) : sendRecoveryKey(u));
		if (t0.equals("password") && m == 2 && t.get(1).equals("change")) return json(changePassword(u, p.get("password")));
		if (t0.equals("otheruser") && m == 4 && t.get(3).equals("getprofile")) {
			JSONObject auth = checkPassword(u, p.get("password"));
			if (auth != null) return json(auth);
			return json(t.get(2).equals("new") ? profiles(p.get("cashewnut_ids")) : profile(t.get(2)));
		}
		if (t0.equals("product") && m >= 4) {
			if (t.get(2).equals("purchase") && t.get(3).equals("verify") && m == 4) return json(verifyPurchase(u, p));
			if (t.get(2).equals("device") && m >= 5) {
				Device d = u == null ? null : u.devices.get(t.get(3));
				String what = t.get(4) + (m > 5 ? "/" + t.get(5) : "");
				if (what.equals("accounts/all")) return json(allAccounts(u, t.get(3)));
				if (what.equals("accounts/new")) return json(addAccount(u, d, p.get("cashewnut_username")));
				if (what.equals("profile")) return json(subscriptionProfile(u, d));
				if (what.equals("purchase/new")) return json(newPurchase(u, d, p.get("product_id")));
			}
		}
		return notFound();
	}

	// ------------------------------------------------------------------ account endpoints

	JSONObject register(Map<String, String> p) {
		String email = trim(p.get("primary_email")), mobile = trim(p.get("primary_mobile_number"));
		String id = trim(p.get("cashew_id")), password = str(p.get("password"));
		if (!validEmail(email) || !validPhone(mobile)) return o("status", 10104);
		if (users.containsKey(email.toLowerCase())) return o("status", 10102);
		if (!trim(p.get("promo_code")).isEmpty()) return o("status", 80101); // this server issues no promo codes
		if (!id.isEmpty() && !validCashewId(id)) return o("status", 30203);
		if (!id.isEmpty() && accountOwners.containsKey(id)) return o("status", 30103);
		if (password.isEmpty()) return o("status", 1);
		User u = new User();
		u.email = email;
		u.password = password;
		u.name = trim(p.get("name"));
		u.mobile = mobile;
		u.country = trim(p.get("country_abbrev"));
		users.put(email.toLowerCase(), u);
		if (!id.isEmpty()) {
			u.accounts.add(id);
			accountOwners.put(id, u);
		}
		return o("status", 0);
	}

	JSONObject authenticate(User u, String password) {
		JSONObject fail = checkPassword(u, password);
		if (fail != null) return fail;
		// knowing the password also opens the window for a password change (Settings)
		passwordWindows.put(u.email.toLowerCase(), System.currentTimeMillis() + passwordWindowMillis);
		return o("status", 0, "name", u.name, "country", u.country, "userid", u.email,
				"primary_mobile_number", u.mobile);
	}

	JSONObject checkPassword(User u, String password) {
		if (u == null) return o("status", 10203);
		if (password == null || !password.equals(u.password)) return o("status", 10202);
		return null;
	}

	JSONObject updateAccount(User u, Map<String, String> p) {
		if (u == null) return o("status", 10203);
		if (p.containsKey("primary_mobile_number")) {
			String mobile = trim(p.get("primary_mobile_number"));
			if (!validPhone(mobile)) return o("status", 10104);
			u.mobile = mobile;
			if (p.containsKey("country_abbrev")) u.country = trim(p.get("country_abbrev"));
		}
		if (p.containsKey("name")) {
			if (trim(p.get("name")).isEmpty()) return o("status", 1);
			u.name = trim(p.get("name"));
		}
		return o("status", 0, "user_details", o("name", u.name, "primary_mobile_number", u.mobile,
				"primary_email", u.email, "country_abbrev", u.country));
	}

	JSONObject sendRecoveryKey(User u) throws IOException {
		if (u == null) return o("status", 10002);
		Recovery r = new Recovery();
		r.key = randomHex(4);
		r.expires = System.currentTimeMillis() + recoveryKeyMillis;
		recoveries.put(u.email.toLowerCase(), r);
		mailDir.mkdirs();
		String link = "http://127.0.0.1:" + getPort() + "/user/recover?username=" + java.net.URLEncoder.encode(u.email, "UTF-8") + "&key=" + r.key;
		String mail = "To: " + u.email + "\nSubject: account recovery\n\nYour recovery key (valid "
				+ recoveryKeyMillis / 60000 + " minutes):\nkey=" + r.key + "\n" + link + "\n";
		Files.write(new File(mailDir, u.email.toLowerCase() + ".txt").toPath(), mail.getBytes(StandardCharsets.UTF_8));
		System.out.println("stubserver: recovery mail for " + u.email + " written to " + mailDir);
		return o("status", 0);
	}

	JSONObject checkRecoveryKey(User u, String key) {
		if (u == null) return o("status", 10002);
		Recovery r = recoveries.get(u.email.toLowerCase());
		if (r == null || key == null || !r.key.equalsIgnoreCase(key.trim())) return o("status", 10402);
		if (System.currentTimeMillis() > r.expires) {
			recoveries.remove(u.email.toLowerCase());
			return o("status", 10403);
		}
		recoveries.remove(u.email.toLowerCase());
		passwordWindows.put(u.email.toLowerCase(), System.currentTimeMillis() + passwordWindowMillis);
		return o("status", 0);
	}

	JSONObject changePassword(User u, String password) {
		if (u == null) return o("status", 10002);
		Long until = passwordWindows.get(u.email.toLowerCase());
		if (until == null || System.currentTimeMillis() > until || password == null || password.isEmpty())
			return o("status", 1);
		passwordWindows.remove(u.email.toLowerCase());
		u.password = password;
		return o("status", 0);
	}

	// ------------------------------------------------------------------ devices and Cashew IDs

	JSONObject deviceJson(Device d) {
		return o("id", "" + d.row, "device_id", d.identifier, "name", d.name, "operating_system", d.os,
				"status", d.active ? "active" : "inactive");
	}

	JSONObject registerDevice(User u, Map<String, String> p) {
		if (u == null) return o("status", 10203);
		String identifier = trim(p.get("device_identifier"));
		if (identifier.isEmpty()) return o("status", 1);
		if (u.devices.containsKey(identifier)) return o("status", 20102);
		Device d = new Device();
		d.row = nextDeviceRow++;
		d.identifier = identifier;
		d.name = trim(p.get("device_name"));
		d.os = trim(p.get("operating_system"));
		u.devices.put(identifier, d);
		return o("status", 0, "device_id", d.identifier, "device_name", d.name, "id", "" + d.row);
	}

	JSONObject deviceInfo(User u, String identifier) {
		if (u == null) return o("status", 10203);
		Device d = u.devices.get(identifier);
		if (d == null) return o("status", 20101);
		JSONArray list = new JSONArray();
		list.add(deviceJson(d));
		return o("status", 0, "devices", list);
	}

	JSONObject activateDevice(User u, String identifier) {
		if (u == null) return o("status", 10203);
		Device d = u.devices.get(identifier);
		if (d == null) return o("status", 20101);
		if (d.wiped) return o("status", 20004);
		d.active = true;
		return o("status", 0);
	}

	JSONObject wipeDevice(User u, String identifier) {
		if (u == null) return o("status", 10203);
		Device d = u.devices.get(identifier);
		if (d == null) return o("status", 20101);
		d.wiped = true;
		d.active = false;
		dropDeviceQueues(u, d.identifier);
		return o("status", 0);
	}

	JSONObject deactivateDevices(User u, String ids) {
		if (u == null) return o("status", 10203);
		int done = 0;
		for (String id : ids.replace("[", "").replace("]", "").split(","))
			for (Device d : u.devices.values())
				if (("" + d.row).equals(id.trim())) {
					d.active = false;
					done++;
				}
		return o("status", done > 0 ? 0 : 20101);
	}

	JSONObject devicesOfAccount(User u, String cashewId) {
		if (u == null) return o("status", 10203);
		JSONArray list = new JSONArray();
		for (Device d : u.devices.values())
			if (!d.wiped && d.accounts.contains(cashewId)) list.add(deviceJson(d));
		return o("status", 0, "devices", list);
	}

	JSONObject allAccounts(User u, String identifier) {
		if (u == null) return o("status", 10203);
		Device d = u.devices.get(identifier);
		if (d != null && d.wiped) {
			// the wipe order is delivered once; the device is then forgotten and registers anew
			u.devices.remove(identifier);
			return o("status", 20004, "comments", "This device was wiped remotely.");
		}
		if (d != null && !d.active) return o("status", 20003, "comments", "This device is not activated.");
		JSONArray here = new JSONArray(), other = new JSONArray();
		for (String id : u.accounts)
			((d != null && d.accounts.contains(id)) ? here : other).add(o("username", id));
		return o("status", 0, "device_accounts", here, "other_accounts", other);
	}

	JSONObject addAccount(User u, Device d, String id) {
		if (u == null) return o("status", 10203);
		id = trim(id);
		if (!validCashewId(id)) return o("status", 30203);
		User owner = accountOwners.get(id);
		if (owner != null && owner != u) return o("status", 30103);
		u.accounts.add(id);
		accountOwners.put(id, u);
		if (d != null) d.accounts.add(id);
		return o("status", 0, "username", id);
	}

	/** Forgets the response queues of a user's device and deletes them on the broker. */
	void dropDeviceQueues(User u, String identifier) {
		for (Iterator<Map.Entry<String, String>> it = deviceQueues.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, String> e = it.next();
			String key = e.getKey();
			if (key.endsWith("/" + identifier) && u.accounts.contains(key.substring(0, key.length() - identifier.length() - 1))) {
				sessions.remove(e.getValue());
				if (relay != null) relay.deleteQueue(e.getValue());
				it.remove();
			}
		}
		for (String id : u.accounts)
			pushTokens.remove(id + "/" + identifier);
	}

	// ------------------------------------------------------------------ keys

	static String authKey(String email, String password, String cashewId, String device) {
		return Base64.getEncoder().encodeToString((email + password + cashewId + device).getBytes(StandardCharsets.UTF_8));
	}

	/** Finds the user, Cashew ID and device whose key (AmqpSenderClient.computeKey) this is. */
	Identity identify(String key) {
		if (key == null || key.trim().isEmpty()) return null;
		key = key.trim();
		for (User u : users.values())
			for (String id : u.accounts)
				for (Device d : u.devices.values())
					if (authKey(u.email, u.password, id, d.identifier).equals(key)) {
						Identity i = new Identity();
						i.user = u;
						i.cashewId = id;
						i.device = d;
						return i;
					}
		return null;
	}

	// ------------------------------------------------------------------ contacts and profiles

	JSONObject search(User u, Map<String, String> p) throws Exception {
		JSONObject fail = checkPassword(u, p.get("password"));
		if (fail != null) return fail;
		JSONObject query = (JSONObject) new JSONParser().parse(str(p.get("contact")).isEmpty() ? "{}" : p.get("contact"));
		JSONObject phones = new JSONObject(), emails = new JSONObject();
		for (Object q : list(query.get("phone"))) {
			JSONObject found = new JSONObject();
			for (User other : users.values())
				if (samePhone(str(q), other.mobile))
					for (String id : other.accounts) found.put(id, other.name);
			if (!found.isEmpty()) phones.put(str(q), found);
		}
		for (Object q : list(query.get("email"))) {
			User other = users.get(str(q).trim().toLowerCase());
			JSONObject found = new JSONObject();
			if (other != null)
				for (String id : other.accounts) found.put(id, other.name);
			if (!found.isEmpty()) emails.put(str(q), found);
		}
		return o("status", 0, "contacts", o("phone", phones, "email", emails));
	}

	JSONObject profile(String cashewId) {
		User owner = accountOwners.get(cashewId);
		if (owner == null) return o("status", 30002);
		return o("status", 0, "cashew_id", cashewId, "name", owner.name, "phone", owner.mobile, "email", owner.email);
	}

	JSONObject profiles(String ids) throws Exception {
		JSONObject data = new JSONObject();
		for (Object id : list(new JSONParser().parse(str(ids).isEmpty() ? "[]" : ids))) {
			User owner = accountOwners.get(str(id));
			data.put(str(id), owner == null ? o("name", "", "email", "", "phone", "")
					: o("name", owner.name, "email", owner.email, "phone", owner.mobile));
		}
		return o("status", 0, "data", data);
	}

	// ------------------------------------------------------------------ subscription and purchase

	JSONObject subscriptionProfile(User u, Device d) {
		if (u == null) return o("status", 10203, "comments", "Unknown user.");
		if (d != null && d.wiped) return o("status", 20004, "comments", "This device was wiped remotely.");
		if (d == null || !d.active) return o("status", 20003, "comments", "This device is not activated.");
		// a new account has no subscription; only a verified purchase gives one
		if (u.subscriptionType == null)
			return o("status", 50209, "comments", "You have no subscription. Please buy one to send messages.");
		if (System.currentTimeMillis() > u.subscriptionEnd)
			return o("status", 50209, "comments", "Your subscription ended on " + day(u.subscriptionEnd)
					+ ". Please buy a subscription to go on sending messages.");
		return o("status", 0, "comments", "",
				"subscription_id", u.subscriptionId, "subscription_type", u.subscriptionType,
				"subscription_status", "Active",
				"start_date", timestamp(u.subscriptionStart), "end_date", timestamp(u.subscriptionEnd),
				"audi_video_feature", "0", "name", u.name, "primary_mobile_number", u.mobile);
	}

	JSONObject newPurchase(User u, Device d, String productId) {
		if (u == null) return o("status", 10203, "comments", "Unknown user.");
		if (d != null && d.wiped) return o("status", 20004, "comments", "This device was wiped remotely.");
		if (d == null || !d.active) return o("status", 20003, "comments", "This device is not activated.");
		productId = trim(productId).isEmpty() ? PRODUCT_ID : productId.trim();
		if (!productId.equals(PRODUCT_ID)) return o("status", 40203, "comments", "Unknown product.");
		if ("P".equals(u.subscriptionType) && System.currentTimeMillis() <= u.subscriptionEnd)
			return o("status", 40208, "comments", "Already subscribed.");
		Bill b = new Bill();
		b.id = "BILL" + randomHex(8);
		b.email = u.email;
		b.productId = productId;
		b.date = timestamp(System.currentTimeMillis());
		bills.put(b.id, b);
		return o("status", 0, "bill_id", b.id, "bill_date", b.date, "product_id", b.productId);
	}

	JSONObject verifyPurchase(User u, Map<String, String> p) {
		if (u == null) return o("status", 10203, "comments", "Unknown user.");
		Bill b = bills.get(trim(p.get("bill_id")));
		if (b == null || !b.email.equals(u.email)) return o("status", 40201, "comments", "Unknown bill.");
		String productId = trim(p.get("product_id")), payload = trim(p.get("developer_payload"));
		String signedData = str(p.get("signed_data")), signature = trim(p.get("signature"));
		JSONObject signed = null;
		try {
			signed = (JSONObject) new JSONParser().parse(signedData);
		} catch (Exception e) {
			// not the store's purchase data
		}
		boolean consistent = signed != null && productId.equals(b.productId) && payload.equals(b.id)
				&& b.id.equals(str(signed.get("developerPayload"))) && b.productId.equals(str(signed.get("productId")))
				&& (!signed.containsKey("purchaseState") || intOf(signed.get("purchaseState"), -1) == 0)
				&& !signature.isEmpty();
		if (!consistent) return o("status", 40202, "comments", "The purchase does not match the bill.");
		if (b.verified) {
			if (signedData.equals(b.signedData)) return o("status", 0, "final_bill", b.finalBill, "comments", "");
			return o("status", 40202, "comments", "The bill was already used.");
		}
		long now = System.currentTimeMillis();
		long from = "P".equals(u.subscriptionType) && u.subscriptionEnd > now ? u.subscriptionEnd : now;
		u.subscriptionType = "P";
		u.subscriptionId = "S" + randomHex(6);
		u.subscriptionStart = now;
		u.subscriptionEnd = from + PRODUCT_DAYS * 24L * 3600 * 1000;
		b.verified = true;
		b.signedData = signedData;
		b.finalBill = o("bill_id", b.id, "product_id", b.productId, "subscription_id", u.subscriptionId,
				"start_date", timestamp(u.subscriptionStart), "end_date", timestamp(u.subscriptionEnd)).toJSONString();
		return o("status", 0, "final_bill", b.finalBill, "comments", "");
	}

	// ------------------------------------------------------------------ statistics, push token, files

	JSONObject stats(String key) {
		Identity i = identify(key);
		if (i == null) return o("status", 10001);
		JSONObject sent = new JSONObject(), received = new JSONObject(), self = new JSONObject();
		for (Msg m : messages.values()) {
			String type = "" + m.type();
			boolean mine = m.from.equals(i.cashewId), toMe = m.recipients.containsKey(i.cashewId);
			if (mine) count(sent, type);
			if (toMe) count(received, type);
			if (mine && toMe) count(self, type);
		}
		int groupCount = 0;
		for (Group g : groups.values())
			if (g.members.containsKey(i.cashewId)) groupCount++;
		return o("status", 0, "sent", sent, "received", received, "self", self, "groups", groupCount);
	}

	static void count(JSONObject counts, String type) {
		counts.put(type, "" + (intOf(counts.get(type), 0) + 1));
	}

	JSONObject registerToken(Map<String, String> p) {
		Identity i = identify(p.get("auth_key"));
		if (i == null) return o("status", 10001);
		if (trim(p.get("token")).isEmpty()) return o("status", 1);
		pushTokens.put(i.cashewId + "/" + i.device.identifier, p.get("token").trim());
		return o("status", 0);
	}

	JSONObject upload(Map<String, String> p, Map<String, byte[]> files) throws IOException {
		Identity i = identify(p.get("auth_key"));
		if (i == null) return o("status", 10001);
		byte[] data = files.get("file");
		if (data == null) return o("status", 1);
		Upload up = new Upload();
		String original = str(p.get("file.filename"));
		int dot = original.lastIndexOf('.');
		up.name = randomHex(16) + (dot >= 0 ? original.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "");
		up.owner = i.cashewId;
		up.file = new File(uploadDir, up.name);
		Files.write(up.file.toPath(), data);
		uploads.put(up.name, up);
		return o("status", 0, "uploaded_file_name", up.name);
	}

	Reply download(String name, String key) throws IOException {
		Identity i = identify(key);
		Upload up = uploads.get(name);
		if (i == null || up == null || !mayRead(i.cashewId, up)) return notFound();
		Reply r = new Reply();
		r.type = "application/octet-stream";
		r.body = Files.readAllBytes(up.file.toPath());
		return r;
	}

	boolean mayRead(String cashewId, Upload up) {
		if (up.owner.equals(cashewId)) return true;
		for (Msg m : messages.values())
			if (m.from.equals(cashewId) || m.recipients.containsKey(cashewId))
				for (JSONObject a : m.attachments)
					if (up.name.equals(a.get("uploaded_file_name"))) return true;
		return false;
	}

	// ------------------------------------------------------------------ helpers

	static JSONObject o(Object... kv) {
		JSONObject j = new JSONObject();
		for (int i = 0; i + 1 < kv.length; i += 2) j.put(kv[i], kv[i + 1]);
		return j;
	}

	static String str(Object v) {
		return v == null ? "" : v.toString();
	}

	static String trim(String v) {
		return v == null ? "" : v.trim();
	}

	static int intOf(Object v, int def) {
		if (v instanceof Number) return ((Number) v).intValue();
		if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
		try {
			return Integer.parseInt(str(v).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static List<?> list(Object v) {
		return v instanceof List ? (List<?>) v : new ArrayList<Object>();
	}

	static String timestamp(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	static String day(long millis) {
		return timestamp(millis).substring(0, 10);
	}

	static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	static boolean validEmail(String e) {
		return e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	static boolean validPhone(String m) {
		return m.matches("\\+?[0-9]{5,20}");
	}

	static boolean validCashewId(String id) {
		return id.length() >= 5 && id.length() <= 25 && CASHEW_ID.matcher(id).matches();
	}

	/** Same number when the digits are equal, or one ends with the other (with or without the dialling code). */
	static boolean samePhone(String a, String b) {
		a = str(a).replaceAll("[^0-9]", "");
		b = str(b).replaceAll("[^0-9]", "");
		if (a.length() < 5 || b.length() < 5) return false;
		return a.equals(b) || (a.length() > b.length() ? a.endsWith(b) : b.endsWith(a)) && Math.min(a.length(), b.length()) >= 7;
	}

	static Reply json(JSONObject j) {
		Reply r = new Reply();
		r.body = j.toJSONString().getBytes(StandardCharsets.UTF_8);
		return r;
	}

	static Reply text(String t) {
		Reply r = new Reply();
		r.type = "text/plain; charset=utf-8";
		r.body = t.getBytes(StandardCharsets.UTF_8);
		return r;
	}

	static Reply notFound() {
		Reply r = json(o("status", 404));
		r.code = 404;
		return r;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		return out.toByteArray();
	}

	static List<String> segments(String rawPath) throws IOException {
		List<String> s = new ArrayList<String>();
		for (String part : rawPath.split("/", -1))
			s.add(URLDecoder.decode(part.replace("+", "%2B"), "UTF-8"));
		if (!s.isEmpty() && s.get(0).isEmpty()) s.remove(0);
		if (!s.isEmpty() && s.get(s.size() - 1).isEmpty()) s.remove(s.size() - 1);
		return s;
	}

	static void parseForm(String raw, Map<String, String> into) throws IOException {
		if (raw == null || raw.isEmpty()) return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** multipart/form-data: text fields go to params, file parts to files (and "<name>.filename"). */
	static void parseMultipart(byte[] body, String ctype, Map<String, String> params, Map<String, byte[]> files) {
		int b = ctype.indexOf("boundary=");
		if (b < 0) return;
		String boundary = ctype.substring(b + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2; // CRLF
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd < 0 || next < 0) break;
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
			String name = headerValue(headers, "name"), fileName = headerValue(headers, "filename");
			if (name != null) {
				if (fileName != null || name.equals("file")) {
					files.put(name, content);
					params.put(name + ".filename", str(fileName));
				} else {
					params.put(name, new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next + 2;
		}
	}

	static String headerValue(String headers, String attr) {
		java.util.regex.Matcher m = Pattern.compile("[; ]" + attr + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}
}
