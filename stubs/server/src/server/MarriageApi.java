package server;

import static server.MallServer.obj;
import static server.MallServer.str;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The Marriage area's endpoints: marriage profiles (marriageProfiles; education/salary as job option
 * ids, marital/work/car/children as the app's picker ids), photos, greetings, follows, private messages.
 */
class MarriageApi {
	static final String[] STARS = { "", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座" };
	static final String[] MARITAL = { "未婚", "已婚", "丧偶", "离异" };
	static final String[] WORK = { "离职", "在职" };
	static final Gson NULLS = new GsonBuilder().serializeNulls().create();
	static final int[] STAR_CUT = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };

	static void register(MallServer s) {
		s.on("/Api/Mobile/GetHotAndReMemberData.ashx", r -> {
			List<JsonObject> ps = s.all("marriageProfiles", null, null);
			if ("red".equalsIgnoreCase(r.get("type"))) {
				ps.removeIf(p -> !p.has("recommend") || !p.get("recommend").getAsBoolean());
			} else {
				ps.sort(Comparator.comparingInt((JsonObject p) -> -popularity(s, str(p, "memloginid"))));
			}
			return rows(s, "GetList", ps.subList(0, Math.min(ps.size(), r.num("showcount", 100))));
		});
		s.on("/Api/Mobile/GetMenberInfoDetailed.ashx", r -> {
			String type = r.get("type").toLowerCase(), id = r.get("MemLoginID");
			if (type.equals("photo")) {
				JsonArray a = new JsonArray();
				s.all("marriagePhotos", "memloginid", id).forEach(p -> a.add(obj("imagepath", str(p, "imagepath"))));
				return obj("GetMenberInfoPhoto", a);
			}
			if (type.equals("xingqu")) {
				JsonArray a = new JsonArray();
				s.all("marriageProfiles", null, null).forEach(p -> a.add(obj("memloginid", str(p, "memloginid"), "name", str(p, "name"), "imagephoto", str(p, "imagephoto"))));
				return obj("GetMenberInfoXingQu", a);
			}
			JsonObject p = profile(s, id);
			return NULLS.toJson(rows(s, "GetMenberInfoDetailed", p == null ? new ArrayList<>() : List.of(p)));
		});
		s.on("/Api/Mobile/GetMenberInfoSearch.ashx", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject p : s.all("marriageProfiles", null, null)) {
				int age = age(p), h = Integer.parseInt(str(p, "height")), star = star(p);
				if (set(r, "sex") && !r.get("sex").equals(str(p, "sex")) || set(r, "minage") && age < r.num("minage", 0)
						|| set(r, "maxage") && age > r.num("maxage", 999) || set(r, "minheight") && h < r.num("minheight", 0)
						|| set(r, "maxheight") && h > r.num("maxheight", 999)
						|| set(r, "addresscode") && !inArea(s, str(p, "addresscode"), r.get("addresscode"))
						|| differs(r, "yuexing", p, "yuexin")
						|| differs(r, "bugcar", p, "car") || differs(r, "xueli", p, "xueli") || differs(r, "hunsi", p, "maritalstatus")
						|| differs(r, "shengyu", p, "children") || set(r, "star") && r.num("star", 0) != star) {
					continue;
				}
				out.add(p);
			}
			int size = r.num("PageSize", 100), from = Math.max(0, r.num("PageIndex", 1) - 1) * size;
			JsonArray a = new JsonArray();
			for (JsonObject p : out.subList(Math.min(from, out.size()), Math.min(from + size, out.size()))) {
				a.add(obj("memloginid", str(p, "memloginid"), "name", str(p, "name"), "age", age(p), "height", str(p, "height"),
						"area", str(p, "address"), "imagephoto", str(p, "imagephoto")));
			}
			return obj("GetList", a);
		});
		s.on("/Api/Mobile/SendGreetings.ashx", r -> {
			String from = r.get("SendLoginID"), to = r.get("ReLoginID");
			if (from.isEmpty() || from.equalsIgnoreCase(to) || s.find("marriageProfiles", "memloginid", to) == null) {
				return "error";
			}
			s.list("marriageGreetings").add(obj("sender", from, "receiver", to, "time", now()));
			return "ok";
		});
		s.on("/Api/Mobile/AddAttent.ashx", r -> {
			String from = r.get("MemLoginID"), to = r.get("ReLoginID");
			for (JsonObject a : s.all("marriageAttents", "member", from)) {
				if (str(a, "target").equalsIgnoreCase(to)) {
					return "exists";
				}
			}
			if (from.isEmpty() || from.equalsIgnoreCase(to) || s.find("marriageProfiles", "memloginid", to) == null) {
				return "error";
			}
			s.list("marriageAttents").add(obj("member", from, "target", to, "time", now()));
			return "ok";
		});
		s.on("/Api/Mobile/UpdateMenberInfo.ashx", r -> {
			String id = r.get("MemLoginID"), type = r.get("type").toLowerCase();
			JsonObject p = profile(s, id);
			if (p == null) {
				return "error";
			}
			if (type.equals("updategeren")) {
				if (!r.get("Birthday").isEmpty()) {
					String[] d = r.get("Birthday").split("-");
					p.addProperty("birthday", LocalDate.of(Integer.parseInt(d[0].trim()), Integer.parseInt(d[1].trim()), Integer.parseInt(d[2].trim())).toString());
				}
				String address = r.get("Address").trim();
				if (!address.isEmpty()) {
					// the screen sends the picked area's text only ("省 市"): its code is looked up by the city's name
					String[] parts = address.split("\\s+");
					JsonObject area = s.find("areas", "name", parts[parts.length - 1]);
					p.addProperty("address", address);
					p.addProperty("addressvalue", parts.length > 1 ? parts[0] + "," + parts[1] : "," + address);
					p.addProperty("addresscode", area == null ? "" : str(area, "id"));
				}
				copy(r, "sex", p, "sex");
				copy(r, "name", p, "name");
				copy(r, "heigth", p, "height");
				copy(r, "MonthlyIncome", p, "yuexin");
				copy(r, "EducationalBackground", p, "xueli");
				copy(r, "WorkingStatus", p, "workingstatus");
				copy(r, "Maritalstatus", p, "maritalstatus");
			} else if (type.equals("updatezheou")) {
				JsonObject partner = p.has("partner") ? p.getAsJsonObject("partner") : new JsonObject();
				for (String k : new String[] { "PartnerAge", "PartnerHeight", "PartnerCity", "PartnerEducationalBackground", "PartnerMaritalstatus", "PartnerMonthlyIncome" }) {
					if (!r.get(k).trim().isEmpty() && !r.get(k).equals("null")) {
						partner.addProperty(k.substring(7).toLowerCase(), r.get(k).trim());
					}
				}
				p.add("partner", partner);
			} else if (type.equals("updatedubai")) {
				p.addProperty("memo", r.get("Memo"));
			} else {
				return "error";
			}
			return "ok";
		});
		s.on("/api/main/member/uploadpicm.ashx", r -> {
			String id = r.get("memloginid");
			JsonObject p = s.find("marriageProfiles", "memloginid", id);
			byte[] img;
			try {
				img = Base64.getMimeDecoder().decode(r.get("originalimage"));
			} catch (IllegalArgumentException e) {
				img = new byte[0];
			}
			if (p == null || img.length == 0) {
				return obj("tip", "0");
			}
			String path = "/up/marriage/" + id + "-" + s.nextId() + ".jpg";
			s.list("marriageUploads").add(obj("path", path, "memloginid", id, "size", img.length, "data", r.get("originalimage")));
			p.addProperty("imagephoto", path);
			return obj("tip", "1");
		});
		s.on("/Api/Mobile/GetMarrigeMsg.ashx", r -> {
			String type = r.get("type").toLowerCase();
			JsonObject m = s.find("marriageMessages", "guid", r.get("guid"));
			if (type.equals("updateread")) {
				if (m == null) {
					return "error";
				}
				m.addProperty("isread", "1");
				return "ok";
			}
			List<JsonObject> ms = new ArrayList<>();
			if (type.equals("msgdetail")) {
				if (m != null) {
					ms.add(m);
				}
			} else {
				for (JsonObject o : s.all("marriageMessages", "receiver", r.get("ReLoginID"))) {
					if (str(o, "isread").equals(r.get("IsRead"))) {
						ms.add(o);
					}
				}
				ms.sort(Comparator.comparing((JsonObject o) -> str(o, "sendtime")).reversed());
				int size = r.num("PageSize", 20), from = Math.max(0, r.num("PageIndex", 1) - 1) * size;
				ms = ms.subList(Math.min(from, ms.size()), Math.min(from + size, ms.size()));
			}
			JsonArray a = new JsonArray();
			for (JsonObject o : ms) {
				a.add(obj("guid", str(o, "guid"), "title", str(o, "title"), "sendtime", str(o, "sendtime"), "isread", str(o, "isread"),
						"msg", str(o, "msg")));
			}
			return obj("GetMsg", a);
		});
		s.on("/Api/Mobile/MarrigeSendMsg.ashx", r -> {
			String from = r.get("MemLoginID"), to = r.get("GetMsgUser");
			if (from.isEmpty() || r.get("msg").isEmpty() || s.find("marriageProfiles", "memloginid", to) == null) {
				return "error";
			}
			s.list("marriageMessages").add(obj("guid", "m" + s.nextId(), "sender", from, "receiver", to, "title", r.get("tltle"),
					"msg", r.get("msg"), "sendtime", now(), "isread", "0"));
			return "ok";
		});
	}

	/** The marriage profile of a member of the mall, made with empty fields on first use; null for anyone else. */
	static JsonObject profile(MallServer s, String id) {
		JsonObject p = s.find("marriageProfiles", "memloginid", id);
		if (p == null && !id.isEmpty() && s.find("members", "name", id) != null) {
			p = obj("memloginid", id, "name", id, "sex", "0", "birthday", "", "height", "0", "address", "", "addressvalue", "",
					"addresscode", "", "memo", "", "imagephoto", "", "recommend", false);
			s.list("marriageProfiles").add(p);
		}
		return p;
	}

	/** Rows of the profile lists and the detail: everything shown, in display text. */
	static JsonObject rows(MallServer s, String key, List<JsonObject> ps) {
		JsonArray a = new JsonArray();
		for (JsonObject p : ps) {
			JsonObject m = s.find("members", "name", str(p, "memloginid"));
			JsonObject o = obj("memloginid", str(p, "memloginid"), "name", str(p, "name"), "age", age(p),
					"height", str(p, "height"), "address", str(p, "address"), "addressvalue", str(p, "addressvalue"),
					"memo", str(p, "memo"), "star", STARS[star(p)], "imagephoto", str(p, "imagephoto"),
					"educationalbackground", option(s, "job_xl", str(p, "xueli")), "monthlyincome", option(s, "job_xz", str(p, "yuexin")),
					"workingstatus", pick(WORK, str(p, "workingstatus")), "maritalstatus", pick(MARITAL, str(p, "maritalstatus")));
			// a missing or empty mobile / e-mail is JSON null, as the binding screen expects
			o.add("mobile", m == null || str(m, "mobile").isEmpty() ? null : m.get("mobile"));
			o.add("email", m == null || str(m, "email").isEmpty() ? null : m.get("email"));
			a.add(o);
		}
		JsonObject out = new JsonObject();
		out.add(key, a);
		return out;
	}

	/** The display name of a salary (job_xz) or education (job_xl) id from the job options (JobApi's jobAttrs); the id if unknown. */
	static String option(MallServer s, String list, String id) {
		if (s.db.has("jobAttrs")) {
			for (JsonElement e : s.db.getAsJsonObject("jobAttrs").getAsJsonArray(list)) {
				if (str(e.getAsJsonObject(), "id").equals(id)) {
					return str(e.getAsJsonObject(), "name");
				}
			}
		}
		return id;
	}

	/** The area code is the member's city or its province (LocalApi's areas). */
	static boolean inArea(MallServer s, String code, String filter) {
		JsonObject a = s.find("areas", "id", code);
		return filter.equals(code) || a != null && filter.equals(str(a, "father"));
	}

	static String pick(String[] names, String id) {
		try {
			return names[Integer.parseInt(id)];
		} catch (RuntimeException e) {
			return "";
		}
	}

	static int popularity(MallServer s, String id) {
		return s.all("marriageGreetings", "receiver", id).size() + s.all("marriageAttents", "target", id).size();
	}

	static int age(JsonObject p) {
		return str(p, "birthday").isEmpty() ? 0 : Period.between(LocalDate.parse(str(p, "birthday")), LocalDate.now()).getYears();
	}

	/** 1-12 as in the search picker (白羊座 = 1), 0 without a birthday. */
	static int star(JsonObject p) {
		if (str(p, "birthday").isEmpty()) {
			return 0;
		}
		LocalDate d = LocalDate.parse(str(p, "birthday"));
		int m = d.getMonthValue(), first = (m + 9) % 12 + 1;
		return d.getDayOfMonth() >= STAR_CUT[m - 1] ? first : (first + 10) % 12 + 1;
	}

	/** A filter value is set unless empty, -1 (不限) or "null" (never picked). */
	static boolean set(MallServer.Req r, String k) {
		String v = r.get(k).trim();
		return !v.isEmpty() && !v.equals("-1") && !v.equals("null");
	}

	static boolean differs(MallServer.Req r, String k, JsonObject p, String field) {
		return set(r, k) && !r.get(k).trim().equals(str(p, field));
	}

	static void copy(MallServer.Req r, String k, JsonObject to, String field) {
		if (set(r, k)) {
			to.addProperty(field, r.get(k).trim());
		}
	}

	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}
}
