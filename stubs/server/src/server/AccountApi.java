package server;

import static server.MallServer.obj;
import static server.MallServer.str;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** The Account area's endpoints of the backend stand-in. */
class AccountApi {
	private static final Random RND = new Random();

	static void register(MallServer s) {
		s.on("/api/account/login", r -> {
			JsonObject m = s.find("members", "name", r.get("MemLoginID"));
			return obj("return", m != null && str(m, "pwd").equals(r.get("Pwd")) ? "200" : "401");
		});
		s.on("/api/account/regist", r -> {
			if (s.find("members", "name", r.get("MemLoginID")) != null) {
				return obj("return", "201");
			}
			s.list("members").add(obj("name", r.get("MemLoginID"), "pwd", r.get("Pwd"), "payPwd", "", "mobile",
					r.get("mobile"), "email", "", "realName", "", "sex", "", "balance", 0.0, "score", 0, "photo", ""));
			return obj("return", "202");
		});
		s.onPrefix("/api/account/userexist/", r -> obj("return", s.find("members", "name", r.seg(3)) != null ? "true" : "false"));
		s.onPrefix("/api/account/mobileexist2/", r -> {
			JsonObject m = r.seg(3).isEmpty() ? null : s.find("members", "mobile", r.seg(3));
			return obj("return", m == null ? "" : str(m, "name"));
		});
		// AccoutInfo (spelt so by every caller)
		s.onPrefix("/api/account/", r -> {
			JsonObject m = s.find("members", "name", r.seg(2));
			JsonObject o = m == null ? obj("MemLoginID", "")
					: obj("MemLoginID", str(m, "name"), "RealName", str(m, "realName"), "Sex", str(m, "sex"),
							"Mobile", str(m, "mobile"), "Email", str(m, "email"), "Photo", str(m, "photo"),
							"AdvancePayment", m.get("balance").getAsDouble(), "Score", m.get("score").getAsInt());
			return obj("AccoutInfo", o);
		});
		// getcode: a code for a phone no member has yet ("0" = bound); getcodenew: for a member's phone
		s.on("/api/checkmemberloginnew.ashx", r -> {
			String mobile = r.get("Mobile");
			boolean bound = s.find("members", "mobile", mobile) != null;
			if (r.get("type").equalsIgnoreCase("getcode")) {
				return obj("returnstate", bound ? "0" : code(s, mobile));
			}
			return r.get("type").equalsIgnoreCase("getcodenew") ? obj("returnstate", bound ? code(s, mobile) : "0") : null;
		});
		s.on("/api/updateloginpwd/", r -> {
			JsonObject m = s.find("members", "name", r.get("MemLoginID"));
			if (m == null || !str(m, "pwd").equals(r.get("oldPwd"))) {
				return obj("return", "401");
			}
			m.addProperty("pwd", r.get("newPwd"));
			return obj("return", "200");
		});
		s.on("/api/updateloginpwd2", r -> {
			JsonObject m = s.find("members", "name", r.get("MemLoginID"));
			if (m == null || r.get("newPwd").isEmpty()) {
				return obj("return", "404");
			}
			m.addProperty("pwd", r.get("newPwd"));
			return obj("return", "200");
		});
		// SetPwActivity: the login password confirms who sets the pay password
		s.on("/api/setpaypwd/", r -> {
			JsonObject m = s.find("members", "name", r.get("MemLoginID"));
			if (m == null || !str(m, "pwd").equals(r.get("Pwd")) || r.get("PayPwd").isEmpty()) {
				return obj("return", "401");
			}
			m.addProperty("payPwd", r.get("PayPwd"));
			return obj("return", "200");
		});
		// 1 phone free (or the asker's own)?, 2/16 send phone code, 3 bind phone, 4 e-mail free?, 15 send e-mail code, 5 bind e-mail; plain text
		s.on("/api/checkinfo.ashx", r -> {
			String mobile = r.get("mobile"), email = r.get("email"), mid = r.get("mid");
			switch (r.get("type")) {
			case "1":
				JsonObject h = s.find("members", "mobile", mobile);
				return h == null || str(h, "name").equalsIgnoreCase(r.get("memloginid")) ? "1" : "0";
			case "2":
			case "16":
				return mobile.isEmpty() ? "0" : send(s, mobile);
			case "4":
				JsonObject o = email.isEmpty() ? null : s.find("members", "email", email);
				return o == null || str(o, "name").equalsIgnoreCase(mid) ? "1" : "0";
			case "15":
				return email.isEmpty() ? "0" : send(s, email);
			case "3":
				return bind(s, mid, mobile, r.get("key"), "mobile");
			case "5":
				return bind(s, mid, email, r.get("key"), "email");
			default:
				return null;
			}
		});
		s.on("/api/collectlist", r -> {
			JsonArray data = new JsonArray();
			for (JsonObject c : s.all("collects", "member", r.get("MemLoginID"))) {
				JsonObject p = s.find("products", "guid", str(c, "guid"));
				if (p != null) {
					data.add(obj("ProductGuid", str(p, "guid"), "Name", str(p, "name"), "ShopPrice", p.get("shopPrice").getAsDouble()));
				}
			}
			return obj("Count", data.size(), "Data", data);
		});
		// list/{page}/{name}: the member's messages, newest first, and how many are unread
		s.onPrefix("/api/membermessage/list/", r -> {
			List<JsonObject> ms = s.all("memberMessages", "member", r.seg(4));
			JsonArray data = new JsonArray();
			int noread = 0;
			for (int i = ms.size() - 1; i >= 0; i--) {
				JsonObject m = ms.get(i);
				noread += m.get("isRead").getAsBoolean() ? 0 : 1;
				data.add(obj("Title", str(m, "title"), "Content", str(m, "content"), "SendTime",
						str(m, "sendTime"), "IsRead", m.get("isRead").getAsBoolean() ? 1 : 0));
			}
			return obj("noread", noread, "Data", data);
		});
		// GET /api/address/{name}: default first; POST /api/address/: add (a member's first is the default)
		s.onPrefix("/api/address/", r -> {
			if (r.seg(2).isEmpty()) {
				String member = r.get("MemLoginID");
				if (s.find("members", "name", member) == null || r.get("NAME").isEmpty()) {
					return obj("return", "400");
				}
				s.list("addresses").add(obj("member", member, "name", r.get("NAME"),
						"mobile", r.get("Mobile"), "address", r.get("Address"), "code", r.get("AddressCode"),
						"isDefault", s.all("addresses", "member", member).isEmpty()));
				return obj("return", "200");
			}
			List<JsonObject> as = new ArrayList<>(s.all("addresses", "member", r.seg(2)));
			as.sort((a, b) -> Boolean.compare(b.get("isDefault").getAsBoolean(), a.get("isDefault").getAsBoolean()));
			JsonArray list = new JsonArray();
			for (JsonObject a : as) {
				list.add(obj("NAME", str(a, "name"), "Mobile", str(a, "mobile"), "Address",
						str(a, "address"), "AddressCode", str(a, "code"), "IsDefault", a.get("isDefault").getAsBoolean() ? 1 : 0));
			}
			return obj("AddressList", list);
		});
	}

	/** A new 6-digit code for a phone or e-mail (stands for the SMS / mail sent; printed for a person at the console). */
	static String code(MallServer s, String target) {
		String c = String.valueOf(100000 + RND.nextInt(900000));
		JsonObject o = s.find("codes", "target", target);
		if (o == null) {
			s.list("codes").add(o = obj("target", target));
		}
		o.addProperty("code", c);
		System.out.println("code for " + target + ": " + c);
		return c;
	}

	private static String send(MallServer s, String target) {
		code(s, target);
		return "1";
	}

	private static String bind(MallServer s, String mid, String target, String key, String field) {
		JsonObject c = s.find("codes", "target", target), m = s.find("members", "name", mid);
		if (c == null || m == null || key.isEmpty() || !str(c, "code").equals(key)) {
			return "0";
		}
		s.list("codes").remove(c);
		m.addProperty(field, target);
		return "1";
	}
}
