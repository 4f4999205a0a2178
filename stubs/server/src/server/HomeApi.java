package server;

import static server.MallServer.arr;
import static server.MallServer.obj;
import static server.MallServer.str;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** The Home area's endpoints of the backend stand-in: update check, ad slots, product listings, brands. */
class HomeApi {
	static final String HOST = "http://www.mall.example";

	static void register(MallServer s) {
		// the newest app version: its value is state, a test may raise it
		s.on("/update/versionCode.xml", r -> "<?xml version=\"1.0\" encoding=\"utf-8\"?><update><versionCode>"
				+ s.db.getAsJsonObject("appVersion").get("versionCode").getAsInt() + "</versionCode></update>");
		// the update package: the seed's file, not a package signed like the app
		s.on("/update/MallApp.apk", r -> new String(Files.readAllBytes(new File(MallServer.seedDir(), "MallApp.apk").toPath()), "UTF-8"));
		// ad slot listing: {"ImageList":[{"Value","Url"}]}
		s.onPrefix("/api/shopgglist/", r -> {
			List<JsonObject> out = new ArrayList<>();
			s.all("ads", "slot", r.seg(2)).forEach(a -> out.add(obj("Value", str(a, "image"), "Url", str(a, "url"))));
			return obj("ImageList", arr(out));
		});
		// paged listings as {"Data":[{"Name","ShopPrice","OriginalImage","Guid"}]}
		s.on("/api/product2new/type/", r -> data(page(r, filter(s, r.num("type", 0),
				r.get("ProductTemplateType").equals("0") ? "0" : "", null, null))));
		s.on("/api/product2/type/", r -> data(page(r, filter(s, r.num("type", 0), "", null, null))));
		// a shop's products: type 1 new, 4 recommended
		s.on("/api/product1/type/", r -> {
			List<JsonObject> found = filter(s, r.num("type", 0) == 4 ? 2 : r.num("type", 0), "", null, null);
			found.removeIf(p -> !str(p, "shopId").equals(r.get("shopid")));
			JsonObject out = data(page(r, found));
			out.addProperty("Count", found.size());
			return out;
		});
		// showtype 1 new, 2 recommended, 3 hot, 4 flash sale, 5 group buy, 6 special price, 8 by brand
		s.on("/api/mobile/showproduct.ashx", r -> {
			int type = r.num("showtype", 0);
			List<JsonObject> found = filter(s, type == 8 ? 0 : type, r.get("shoptype"), type == 8 ? r.get("brandguid") : null,
					r.get("category"));
			sort(found, r);
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject p : found.subList(0, Math.min(found.size(), r.num("showcount", 50)))) {
				JsonObject o = obj("name", str(p, "name"), "shopprice", p.get("shopPrice").getAsDouble(), "originalimage",
						str(p, "image"), "guid", str(p, "guid"), "endtime", str(p, "endtime"), "repertorycount", p.get("stock").getAsInt());
				if (type == 5) {
					o.addProperty("groupprice", p.get("groupPrice").getAsDouble());
					o.addProperty("groupimg", str(p, "image"));
					o.addProperty("groupstock", p.get("groupStock").getAsInt());
					o.addProperty("introduce", str(p, "introduce"));
					o.addProperty("aname", str(p, "aname"));
					o.addProperty("aid", str(p, "aid"));
				}
				out.add(o);
			}
			return arr(out);
		});
		// brands: shoptype 0 all, else those selling in that market
		s.on("/api/mobile/brandlist.ashx", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject b : s.all("brands", null, null)) {
				if ((r.get("shoptype").equals("0") || !filter(s, 0, r.get("shoptype"), str(b, "guid"), null).isEmpty())
						&& out.size() < r.num("showcount", 100)) {
					out.add(obj("logo", str(b, "logo"), "guid", str(b, "guid"), "name", str(b, "name")));
				}
			}
			return arr(out);
		});
		// products of a category (code prefix), and their pictures as a logo list
		s.on("/api/main/ashx/main.ashx", r -> {
			String handle = r.get("handle");
			if (!handle.equals("ProductListForCategory") && !handle.equals("LogoList")) {
				return null;
			}
			List<JsonObject> found = filter(s, 0, "", null, r.get("CategoryID"));
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject p : found.subList(0, Math.min(found.size(), r.num("showCountProduct", 50)))) {
				out.add(handle.equals("LogoList") ? obj("logo", str(p, "image"))
						: obj("Name", str(p, "name"), "ShopPrice", p.get("shopPrice").getAsDouble(), "ThumbImage", str(p, "image"),
								"guid", str(p, "guid")));
			}
			return obj(handle, arr(out));
		});
		// other products of the same shop
		s.on("/api/shop/showloveproduct.ashx", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject p : s.all("products", "shopId", r.get("shopid"))) {
				if (!str(p, "guid").equals(r.get("guid"))) {
					out.add(obj("name", str(p, "name"), "shopprice", p.get("shopPrice").getAsDouble(), "originalimage",
							str(p, "image"), "guid", str(p, "guid")));
				}
			}
			return arr(out);
		});
	}

	/** Products of a kind (0 any), market shoptype ("" any), brand and category code prefix (null/"" any). */
	static List<JsonObject> filter(MallServer s, int type, String shoptype, String brand, String category) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject p : s.all("products", null, null)) {
			boolean kind = type == 0;
			for (JsonElement t : p.has("types") ? p.getAsJsonArray("types") : new com.google.gson.JsonArray()) {
				kind |= t.getAsInt() == type;
			}
			if (kind && (shoptype.isEmpty() || str(p, "shoptype").equals(shoptype)) && (brand == null || str(p, "brand").equals(brand))
					&& (category == null || str(p, "category").startsWith(category))) {
				out.add(p);
			}
		}
		return out;
	}

	/** sorts: salenumber, GroupPrice, CreateTime/ModifyTime; isASC true or false. */
	static void sort(List<JsonObject> list, MallServer.Req r) {
		String key = r.get("sorts").toLowerCase();
		Comparator<JsonObject> c = key.equals("salenumber") ? Comparator.comparingDouble(p -> p.get("sales").getAsDouble())
				: key.equals("groupprice") ? Comparator.comparingDouble(p -> p.get("groupPrice").getAsDouble())
				: key.isEmpty() ? null : Comparator.comparing(p -> modified(str(p, "modifyTime")));
		if (c != null) {
			list.sort(r.get("isASC").equalsIgnoreCase("false") ? c.reversed() : c);
		}
	}

	/** "2016/4/1 10:00:00" as a sortable "2016/04/01 10:00:00". */
	static String modified(String t) {
		String[] d = t.split("[/ ]");
		return d.length < 4 ? t : String.format("%s/%02d/%02d %s", d[0], Integer.parseInt(d[1]), Integer.parseInt(d[2]), d[3]);
	}

	static List<JsonObject> page(MallServer.Req r, List<JsonObject> found) {
		sort(found, r);
		int size = r.num("pageCount", 10), from = (r.num("pageIndex", 1) - 1) * size;
		return from < 0 || from >= found.size() ? new ArrayList<>() : found.subList(from, Math.min(found.size(), from + size));
	}

	static JsonObject data(List<JsonObject> found) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject p : found) {
			out.add(obj("Name", str(p, "name"), "ShopPrice", p.get("shopPrice").getAsDouble(), "OriginalImage", HOST + str(p, "image"),
					"Guid", str(p, "guid")));
		}
		return obj("Data", arr(out));
	}
}
