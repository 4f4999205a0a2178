package server;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

import static server.MallServer.obj;
import static server.MallServer.str;

/** The Local area's endpoints of the backend stand-in: areas, service classes, services and their comments. */
class LocalApi {
	static void register(MallServer s) {
		s.on("/api/mobile/getarea.ashx", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject a : s.all("areas", "father", r.get("FatherID"))) {
				out.add(obj("id", str(a, "id"), "name", str(a, "name")));
			}
			return obj("GetAreaList", JobApi.page(out, r.num("PageIndex", 1), r.num("PageSize", 10)));
		});

		s.on("/api/mobile/getlifeclass.ashx", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject c : s.all("lifeClasses", "father", r.get("Code"))) {
				out.add(obj("code", str(c, "code"), "name", str(c, "name")));
			}
			return obj("GetLifeClass", JobApi.page(out, r.num("PageIndex", 1), r.num("PageSize", 10)));
		});

		// 服务列表：IndustryCode 为大类或小类编号，AreaCode 为商区或其上级地区
		s.on("/api/mobile/getservicelife.ashx", r -> {
			List<JsonObject> out = new ArrayList<>();
			String area = r.get("AreaCode");
			for (JsonObject v : s.all("services", null, null)) {
				JsonObject a = s.find("areas", "id", str(v, "areacode"));
				if (str(v, "industrycode").startsWith(r.get("IndustryCode"))
						&& (area.isEmpty() || area.equals(str(v, "areacode")) || a != null && area.equals(str(a, "father")))) {
					out.add(obj("guid", str(v, "guid"), "imageurl", str(v, "imageurl"), "title", str(v, "title"),
							"address", str(v, "address"), "telephone", str(v, "telephone")));
				}
			}
			return obj("GetServiceLifeList", JobApi.page(out, r.num("PageIndex", 1), r.num("PageSize", 9)));
		});

		// 服务详情：每次查看浏览人数加一
		s.on("/api/mobile/getservicelifedetailed.ashx", r -> {
			JsonObject v = s.find("services", "guid", r.get("Guid"));
			List<JsonObject> out = new ArrayList<>();
			if (v != null) {
				v.addProperty("browsenumber", v.get("browsenumber").getAsInt() + 1);
				JsonObject cls = s.find("lifeClasses", "code", str(v, "industrycode"));
				JsonObject d = obj("pinjia", s.all("serviceComments", "service", str(v, "guid")).size(),
						"industrycode", cls == null ? str(v, "industrycode") : str(cls, "name"));
				for (String k : new String[] {"imageurl", "address", "telephone", "title", "longitude", "latitude", "browsenumber",
						"recommendedindex", "characteristic", "introduction"}) {
					d.add(k, v.get(k));
				}
				out.add(d);
			}
			return obj("GetServiceLifeDetailed", MallServer.arr(out));
		});

		s.on("/api/mobile/getservicelifecomment.ashx", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject c : s.all("serviceComments", "service", r.get("ServiceLifeGuid"))) {
				out.add(obj("createmerber", str(c, "createmerber"), "content", str(c, "content"), "createtime", str(c, "createtime")));
			}
			out.sort((a, b) -> str(b, "createtime").compareTo(str(a, "createtime")));
			return obj("GetServiceLifeList", JobApi.page(out, r.num("PageIndex", 1), r.num("PageSize", 10)));
		});

		// 添加评论：成功回复 1
		s.on("/api/mobile/addservicelifecomment.ashx", r -> {
			if (s.find("services", "guid", r.get("ServiceLifeGuid")) == null || r.get("Content").trim().isEmpty()) {
				return "0";
			}
			s.list("serviceComments").add(obj("guid", "c" + s.nextId(), "service", r.get("ServiceLifeGuid"),
					"createmerber", r.get("CreateMerber"), "content", r.get("Content"), "createtime", JobApi.now()));
			return "1";
		});
	}
}
