package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The farm market: ads, shops, the category tree, listings (sale offers TradeType 0, buy requests 1)
 * searched, shown, published and deleted, and a member's own listings.
 */
class AgriApi {
	static final String P = "/api/mobile/agriculture/";

	static void register(MallServer s) {
		s.on(P + "AgricultureAD.ashx", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (String adid : r.get("adid").split(",")) {
				JsonObject ad = s.find("agriAds", "adid", adid.trim());
				if (ad != null) {
					out.add(MallServer.obj("value", MallServer.str(ad, "value")));
				}
			}
			return MallServer.arr(out);
		});
		s.on(P + "ShopAgriculture.ashx", r -> wrap("GetShopAgricultureData", s.all("agriShops", null, null), r.num("showcount", 25)));
		s.on(P + "AgricultureClass.ashx", r -> wrap("GetAgricultureClass", s.all("agriClasses", "father", r.get("fatherid")), r.num("showcount", 30)));
		s.on(P + "GetAgriculture.ashx", r -> {
			if ("getdetail".equals(r.get("type"))) {
				JsonObject o = s.find("agriInfos", "id", r.get("ID"));
				o = o != null ? o : s.find("agriShops", "id", r.get("ID"));
				return wrap("GetAgricultureData", o == null ? new ArrayList<>() : List.of(o), 1);
			}
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject o : s.all("agriInfos", null, null)) {
				if ((r.get("CategoryCode").isEmpty() || r.get("CategoryCode").equals(MallServer.str(o, "categorycode")))
						&& (r.num("TradeType", -1) < 0 || r.get("TradeType").equals(MallServer.str(o, "trade")))
						&& MallServer.str(o, "title").contains(r.get("Title").trim())) {
					out.add(0, o);
				}
			}
			return wrap("GetAgricultureData", out, r.num("showcount", 30));
		});
		s.on(P + "GetMyAgriculture.ashx", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject o : s.all("agriInfos", "member", r.get("MemberID"))) {
				if (r.get("TradeType").equals(MallServer.str(o, "trade"))) {
					out.add(0, o);
				}
			}
			return wrap("GetMyAgricultureData", out, r.num("showcount", 50));
		});
		s.on(P + "DeleteAgriculture.ashx", r -> {
			JsonObject o = s.find("agriInfos", "id", r.get("ID"));
			return MallServer.obj("state", o != null && s.list("agriInfos").remove(o) ? "ok" : "error");
		});
		s.on(P + "AddAgriculture.ashx", r -> {
			JsonObject cls = s.find("agriClasses", "code", r.get("CategoryCode"));
			if (s.find("members", "name", r.get("MemberID")) == null || cls == null || r.get("Title").trim().isEmpty()) {
				return MallServer.obj("state", "error");
			}
			String id = String.valueOf(s.nextId());
			int trade = r.num("TradeType", 0);
			s.list("agriInfos").add(MallServer.obj("id", id, "member", r.get("MemberID"), "trade", trade,
					"tradetype", trade == 1 ? "求购" : "出售", "categorycode", r.get("CategoryCode"),
					"categoryname", MallServer.str(cls, "name"), "title", r.get("Title").trim(), "price", r.get("Price"),
					"tel", r.get("Tel"), "addressvalue", r.get("Address"), "image", "", "content", r.get("Content"),
					"releasetime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
					"validtime", r.get("ValidTime"), "isaudit", "待审核"));
			return MallServer.obj("state", "ok", "id", id);
		});
	}

	/** {key: the first count rows}. */
	static JsonObject wrap(String key, List<JsonObject> rows, int count) {
		JsonObject o = new JsonObject();
		o.add(key, MallServer.arr(rows.subList(0, Math.min(count, rows.size()))));
		return o;
	}
}
