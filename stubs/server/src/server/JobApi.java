package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.MallServer.obj;
import static server.MallServer.str;

/** The Job area's endpoints of the backend stand-in: jobs, categories, resumes, applications. */
class JobApi {
	static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	static void register(MallServer s) {
		s.on("/api/mobile/job/joblist.ashx", r -> {
			String showtype = r.get("showtype");
			if (showtype.isEmpty()) {
				List<JsonObject> out = new ArrayList<>();
				for (JsonObject j : s.all("jobs", null, null)) {
					if (matches(s, j, r)) {
						out.add(obj("guid", str(j, "guid"), "jobname", str(j, "jobname"), "audittime", str(j, "audittime"),
								"companyname", str(company(s, j), "companyname"), "address", str(j, "address"),
								"education", str(j, "education"), "treatment", str(j, "treatment")));
					}
				}
				out.sort((a, b) -> str(b, "audittime").compareTo(str(a, "audittime")));
				return page(out, r.num("pageIndex", 1), r.num("pageSize", 20));
			}
			JsonObject j = s.find("jobs", "guid", r.get("guid"));
			JsonArray out = new JsonArray();
			if (j == null) {
				return out;
			}
			JsonObject c = company(s, j);
			if ("1".equals(showtype)) {
				out.add(obj("welfare", str(j, "welfare"), "dimensions", str(c, "dimensions")));
				return out;
			}
			JsonObject pos = category(s, "1", "code", str(j, "jobcode"));
			JsonObject pf = pos == null ? null : category(s, "1", "id", str(pos, "father"));
			JsonObject years = attr(s, "job_jy", str(j, "workyears"));
			out.add(obj("memloginid1", str(c, "memloginid"), "longitude1", str(c, "longitude"), "latitude1", str(c, "latitude"),
					"jobname", str(j, "jobname"), "audittime", str(j, "audittime"), "browsecount", j.get("browsecount").getAsInt(),
					"companyname", str(c, "companyname"), "address", str(j, "address"),
					"gender", years == null ? "不限" : str(years, "name"), "jobdescription", str(j, "jobdescription"),
					"telephone1", str(c, "telephone"), "contacts1", str(c, "contacts"), "companyaddress", str(c, "companyaddress"),
					"jobfullcode", pos == null ? "" : str(pf, "name") + "|" + str(pos, "name") + "|",
					"companyproperty", str(c, "companyproperty"), "introduction", str(c, "introduction")));
			return out;
		});

		s.on("/api/mobile/job/jobcategory.ashx", r -> {
			String showtype = r.get("showtype");
			if ("0".equals(showtype)) {
				return s.db.getAsJsonObject("jobAttrs");
			}
			JsonArray out = new JsonArray();
			String father = r.p.containsKey("fatherid") ? r.get("fatherid") : "0";
			for (JsonObject c : s.all("jobCategories", "father", father)) {
				if (str(c, "showtype").equals(showtype)) {
					out.add("0".equals(father) ? obj("id", str(c, "id"), "name", str(c, "name")) : obj("code", str(c, "code"), "name", str(c, "name")));
				}
			}
			return out;
		});

		s.on("/api/mobile/job/jobrecord.ashx", r -> {
			String mid = r.get("mid");
			switch (r.get("showtype")) {
			case "0": // 是否已有简历
				return obj("state", !mid.isEmpty() && !s.all("resumes", "mid", mid).isEmpty() ? "true" : "false");
			case "1": { // 我的简历
				List<JsonObject> out = new ArrayList<>();
				for (JsonObject res : s.all("resumes", "mid", mid)) {
					out.add(obj("guid", str(res, "guid"), "title", str(res, "title")));
				}
				return page(out, r.num("pageIndex", 1), r.num("pageSize", 20));
			}
			case "2": { // 投递简历
				JsonObject job = s.find("jobs", "guid", r.get("recguid"));
				JsonObject res = s.find("resumes", "guid", r.get("resmguid"));
				if (mid.isEmpty() || job == null || res == null || !str(res, "mid").equals(mid)) {
					return obj("state", "error");
				}
				for (JsonObject a : s.all("jobApplies", "resmguid", str(res, "guid"))) {
					if (str(a, "recguid").equals(str(job, "guid"))) {
						return obj("state", "norepeate");
					}
				}
				s.list("jobApplies").add(obj("guid", "a" + s.nextId(), "mid", mid, "recguid", str(job, "guid"), "resmguid",
						str(res, "guid"), "companymid", str(job, "company"), "createtime", now(), "islook", "0"));
				return obj("state", "ok");
			}
			case "3": // 求职记录
			case "4": { // 面试邀请
				boolean applies = "3".equals(r.get("showtype"));
				List<JsonObject> out = new ArrayList<>();
				for (JsonObject a : s.all(applies ? "jobApplies" : "jobInvites", "mid", mid)) {
					JsonObject job = s.find("jobs", "guid", str(a, "recguid"));
					if (job == null) {
						continue;
					}
					JsonObject row = obj("recruitmentguid", str(job, "guid"), "jobname", str(job, "jobname"), "createtime",
							str(a, "createtime"), "companyname", str(company(s, job), "companyname"));
					if (applies) {
						row.addProperty("islook", str(a, "islook"));
						row.addProperty("education", str(job, "education"));
						row.addProperty("treatment", str(job, "treatment"));
					} else {
						row.addProperty("remark", str(a, "remark"));
					}
					out.add(row);
				}
				out.sort((a, b) -> str(b, "createtime").compareTo(str(a, "createtime")));
				return page(out, r.num("pageIndex", 1), r.num("pageSize", 20));
			}
			case "5": { // 浏览次数
				JsonObject job = s.find("jobs", "guid", r.get("zpguid"));
				if (job == null) {
					return obj("state", "error");
				}
				job.addProperty("browsecount", job.get("browsecount").getAsInt() + 1);
				return obj("state", "ok");
			}
			}
			return null;
		});

		s.on("/api/mobile/job/jobadd.ashx", r -> {
			String mid = r.get("mid");
			if (!"0".equals(r.get("showtype")) || mid.isEmpty() || s.find("members", "name", mid) == null) {
				return obj("state", "error");
			}
			for (JsonObject res : s.all("resumes", "mid", mid)) {
				if (str(res, "title").equals(r.get("title"))) {
					return obj("state", "norepeat");
				}
			}
			JsonObject res = obj("guid", "r" + s.nextId(), "mid", mid, "createtime", now());
			for (String k : new String[] {"title", "name", "sex", "borndate", "highedu", "worktime", "mobile", "salaryexp",
					"jobcategory", "jobregion", "selfintr"}) {
				res.addProperty(k, r.get(k));
			}
			s.list("resumes").add(res);
			return obj("state", "ok");
		});
	}

	/** The list filters: xl education, xz salary, gz experience, time published within, zwcode / hy category codes ("a|b"), qy area (or its parent), search text. */
	private static boolean matches(MallServer s, JsonObject j, MallServer.Req r) {
		if (!r.get("xl").isEmpty() && !r.get("xl").equals(str(j, "education"))
				|| !r.get("xz").isEmpty() && !r.get("xz").equals(str(j, "treatment"))
				|| !r.get("gz").isEmpty() && !r.get("gz").equals(str(j, "workyears"))
				|| !r.get("zwcode").isEmpty() && !Arrays.asList(r.get("zwcode").split("\\|")).contains(str(j, "jobcode"))
				|| !r.get("hy").isEmpty() && !Arrays.asList(r.get("hy").split("\\|")).contains(str(j, "industrycode"))) {
			return false;
		}
		if (!r.get("qy").isEmpty()) {
			JsonObject area = s.find("areas", "id", str(j, "areacode"));
			String up = area == null ? "" : str(area, "father");
			JsonObject city = s.find("areas", "id", up);
			if (!r.get("qy").equals(str(j, "areacode")) && !r.get("qy").equals(up) && !(city != null && r.get("qy").equals(str(city, "father")))) {
				return false;
			}
		}
		JsonObject time = attr(s, "job_time", r.get("time"));
		if (time != null) {
			try {
				long age = System.currentTimeMillis() - TIME.parse(str(j, "audittime")).getTime();
				if (age > time.get("days").getAsLong() * 86400000L) {
					return false;
				}
			} catch (java.text.ParseException e) {
				return false;
			}
		}
		String q = r.get("search").trim();
		return q.isEmpty() || str(j, "jobname").contains(q) || str(company(s, j), "companyname").contains(q);
	}

	private static JsonObject company(MallServer s, JsonObject job) {
		JsonObject c = s.find("jobCompanies", "memloginid", str(job, "company"));
		return c == null ? new JsonObject() : c;
	}

	private static JsonObject category(MallServer s, String showtype, String field, String value) {
		for (JsonObject c : s.all("jobCategories", field, value)) {
			if (str(c, "showtype").equals(showtype)) {
				return c;
			}
		}
		return null;
	}

	private static JsonObject attr(MallServer s, String list, String id) {
		for (JsonElement e : s.db.getAsJsonObject("jobAttrs").getAsJsonArray(list)) {
			if (str(e.getAsJsonObject(), "id").equals(id)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	static String now() {
		synchronized (TIME) {
			return TIME.format(new Date());
		}
	}

	/** Page pageIndex (1-based) of pageSize rows. */
	static JsonArray page(List<JsonObject> rows, int pageIndex, int pageSize) {
		int from = Math.max(0, (pageIndex - 1) * pageSize);
		return MallServer.arr(from >= rows.size() ? new ArrayList<JsonObject>() : rows.subList(from, Math.min(rows.size(), from + pageSize)));
	}
}
