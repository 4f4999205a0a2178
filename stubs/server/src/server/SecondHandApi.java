package server;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The second-hand market: categories, goods / rentals / houses / cars (showtype 0-3) listed by
 * category, member or key, their detail and images, and the owner's deletes (showtype 4-7).
 */
class SecondHandApi {
	/** Collection per showtype: 0 goods, 1 rentals, 2 houses, 3 cars; the deletes 4-7 take the same order. */
	static final String[] KINDS = {"shGoods", "shRents", "shHouses", "shCars"};

	static void register(MallServer s) {
		s.on("/api/mobile/secondstore/category.ashx", r -> s.list("shCategories"));
		s.on("/api/mobile/secondstore/goods.ashx", r -> {
			int type = r.num("showtype", 0);
			if (type >= 4 && type <= 7) {
				JsonObject item = s.find(KINDS[type - 4], "guid", r.get("guid"));
				boolean own = item != null && MallServer.str(item, "mid").equalsIgnoreCase(r.get("mid"));
				if (own) {
					s.list(KINDS[type - 4]).remove(item);
				}
				return MallServer.obj("state", own ? "ok" : "error");
			}
			if (type < 0 || type > 3) {
				return null;
			}
			List<JsonObject> out = new ArrayList<>();
			for (JsonElement e : s.list(KINDS[type])) {
				JsonObject o = e.getAsJsonObject();
				String name = MallServer.str(o, type == 0 ? "goodsname" : "title");
				if ((r.get("code").isEmpty() || r.get("code").equals(MallServer.str(o, "code")))
						&& (r.get("mid").isEmpty() || r.get("mid").equalsIgnoreCase(MallServer.str(o, "mid")))
						&& name.contains(r.get("key").trim())) {
					out.add(o);
				}
			}
			int size = r.num("pagesize", 20), from = (r.num("pageindex", 1) - 1) * size;
			return MallServer.arr(out.subList(Math.min(from, out.size()), Math.min(from + size, out.size())));
		});
		s.on("/api/mobile/secondstore/seconddetail.ashx", r -> {
			int type = r.num("showtype", 0);
			JsonArray out = new JsonArray();
			for (int k = 0; k < KINDS.length; k++) {
				JsonObject item = s.find(KINDS[k], "guid", r.get("guid"));
				if (item != null && type == 4 && item.has("images")) {
					for (JsonElement img : item.getAsJsonArray("images")) {
						out.add(MallServer.obj("imagepath", img.getAsString()));
					}
				} else if (item != null && type == k) {
					out.add(item);
				}
			}
			return out;
		});
	}
}
