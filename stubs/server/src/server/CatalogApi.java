package server;

import static server.MallServer.arr;
import static server.MallServer.obj;
import static server.MallServer.str;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** The Catalog area's endpoints: categories, product lists and details, shops, shop favourites, the payment page. */
class CatalogApi {
	static final String HOST = "http://www.mall.example";

	static void register(MallServer s) {
		// top-level categories of a market (shoptype 0 = all, 1-4 = those holding products of that market)
		s.on("/api/mobile/categoryshow.ashx", r -> {
			int type = r.num("shoptype", 0);
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject c : s.all("categories", "father", "")) {
				boolean has = type == 0;
				for (JsonObject p : s.all("products", null, null)) {
					has |= num(p, "shoptype") == type && under(s, str(p, "category"), str(c, "code"));
				}
				if (has) {
					out.add(obj("code", str(c, "code"), "name", str(c, "name"), "mobilepic", str(c, "pic")));
				}
			}
			return arr(out);
		});
		s.on("/api/main/ashx/main.ashx", r -> {
			if (!r.get("handle").equalsIgnoreCase("ProductSubCategory1")) {
				return null;
			}
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject c : s.all("categories", "father", r.get("CategoryID"))) {
				List<JsonObject> sub = new ArrayList<>();
				for (JsonObject d : s.all("categories", "father", str(c, "code"))) {
					sub.add(obj("Name", str(d, "name"), "Code", str(d, "code"), "mobilepic", str(d, "pic")));
				}
				JsonObject o = obj("Code", str(c, "code"), "Url", "", "mobilepic", str(c, "pic"), "Name", str(c, "name"));
				o.add("SubCategory", arr(sub));
				out.add(o);
			}
			JsonObject o = new JsonObject();
			o.add("ProductSubCategory", arr(out));
			return o;
		});
		// products of a category (-1 = all), of one shop, by name; sorted and paged
		s.onPrefix("/api/product/list/", r -> {
			String code = r.seg(3), shop = r.get("shopid"), name = r.get("name").toLowerCase();
			List<JsonObject> found = new ArrayList<>();
			for (JsonObject p : s.all("products", null, null)) {
				if ((code.equals("-1") || under(s, str(p, "category"), code)) && (shop.isEmpty() || str(p, "shopId").equals(shop))
						&& str(p, "name").toLowerCase().contains(name)) {
					found.add(p);
				}
			}
			String key = r.get("sorts").equalsIgnoreCase("ShopPrice") ? "shopPrice" : "sales";
			Comparator<JsonObject> by = Comparator.comparingDouble(p -> num(p, key));
			found.sort(r.get("isASC").equalsIgnoreCase("false") ? by.reversed() : by);
			int size = r.num("pageCount", 20), from = (r.num("pageIndex", 1) - 1) * size;
			List<JsonObject> page = new ArrayList<>();
			for (int i = Math.max(0, from); i < found.size() && i < from + size; i++) {
				page.add(product(s, found.get(i)));
			}
			JsonObject o = obj("Count", found.size());
			o.add("Data", arr(page));
			return o;
		});
		s.onPrefix("/api/productinfo/", r -> {
			JsonObject p = s.find("products", "guid", r.seg(2));
			JsonObject o = new JsonObject();
			if (p != null) {
				JsonObject d = product(s, p);
				d.addProperty("Specification", str(p, "spec"));
				d.addProperty("Detail", str(p, "description"));
				d.addProperty("ShopName", of(s.find("shops", "id", str(p, "shopId")), "name"));
				o.add("Product", d);
			}
			return o;
		});
		// children of a category, 0 = the top level
		s.onPrefix("/api/productcatagory/", r -> {
			String id = r.seg(2).equals("0") ? "" : r.seg(2);
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject c : s.all("categories", "father", id)) {
				List<String> names = new ArrayList<>();
				s.all("categories", "father", str(c, "code")).forEach(d -> names.add(str(d, "name")));
				out.add(obj("ID", str(c, "code"), "Name", str(c, "name"), "Code", str(c, "code"), "Description", String.join(" ", names)));
			}
			JsonObject o = new JsonObject();
			o.add("productcatagory", arr(out));
			return o;
		});
		// shop street: 1 as listed, 2 by sales, 3 by rating
		s.on("/api/shops", r -> {
			String key = r.get("keyKeyword").toLowerCase();
			List<JsonObject> found = new ArrayList<>();
			for (JsonObject sh : s.all("shops", null, null)) {
				if ((str(sh, "name") + str(sh, "intro")).toLowerCase().contains(key)) {
					found.add(sh);
				}
			}
			int order = r.num("OderStatus", 1);
			if (order == 2) {
				found.sort(Comparator.comparingDouble((JsonObject sh) -> -sales(s, str(sh, "id"))));
			} else if (order == 3) {
				found.sort(Comparator.comparingDouble((JsonObject sh) -> -num(sh, "praise")));
			}
			List<JsonObject> out = new ArrayList<>();
			found.forEach(sh -> out.add(shop(sh)));
			JsonObject o = obj("Count", out.size());
			o.add("Data", arr(out));
			return o;
		});
		s.onPrefix("/api/shopsinfo/", r -> {
			JsonObject sh = s.find("shops", "id", r.seg(2));
			JsonObject o = new JsonObject();
			if (sh != null) {
				o.add("Shop", shop(sh));
			}
			return o;
		});
		s.on("/api/shopcollect/check", r -> obj("return", "" + (collect(s, r) != null)));
		s.on("/api/shopcollect/add", r -> {
			if (s.find("members", "name", r.get("memLoginID")) == null || s.find("shops", "id", r.get("shopid")) == null) {
				return obj("return", "202");
			}
			if (collect(s, r) != null) {
				return obj("return", "201");
			}
			s.list("shopCollects").add(obj("member", r.get("memLoginID"), "shopId", r.get("shopid")));
			return obj("return", "200");
		});
		// online payment page (WebActivity): the billing service is not reachable here, so the order stays unpaid
		s.on("/pay/online", r -> "<html><body><h3>在线支付</h3><p>订单号：" + r.get("OrderNumber") + "</p><p>应付金额：￥"
				+ r.get("total") + "</p><p>支付状态：未支付</p></body></html>");
	}

	/** Whether category cat is code or lies below it. */
	static boolean under(MallServer s, String cat, String code) {
		for (String c = cat; !c.isEmpty();) {
			if (c.equalsIgnoreCase(code)) {
				return true;
			}
			JsonObject o = s.find("categories", "code", c);
			c = o == null ? "" : str(o, "father");
		}
		return false;
	}

	static JsonObject product(MallServer s, JsonObject p) {
		return obj("Guid", str(p, "guid"), "Name", str(p, "name"), "ShopPrice", p.get("shopPrice").getAsDouble(),
				"MarketPrice", p.get("marketPrice").getAsDouble(), "OriginalImage", HOST + str(p, "image"),
				"SaleNumber", p.get("sales").getAsInt(), "RepertoryCount", p.get("stock").getAsInt(), "ShopID", str(p, "shopId"),
				"MemLoginID", of(s.find("shops", "id", str(p, "shopId")), "owner"));
	}

	static JsonObject shop(JsonObject sh) {
		return obj("ShopID", str(sh, "id"), "ShopName", str(sh, "name"), "MainGoods", str(sh, "intro"), "Banner", HOST + str(sh, "logo"),
				"Pic", HOST + str(sh, "logo"), "HaoPingLV", num(sh, "praise"), "Address", str(sh, "address"),
				"Tel", str(sh, "phone"), "CreateTime", str(sh, "createTime"), "MemLoginID", str(sh, "owner"));
	}

	static double sales(MallServer s, String shopId) {
		double n = 0;
		for (JsonObject p : s.all("products", "shopId", shopId)) {
			n += num(p, "sales");
		}
		return n;
	}

	static String of(JsonObject o, String k) {
		return o == null ? "" : str(o, k);
	}

	static double num(JsonObject o, String k) {
		return o.has(k) ? o.get(k).getAsDouble() : 0;
	}

	static JsonElement collect(MallServer s, MallServer.Req r) {
		for (JsonObject c : s.all("shopCollects", "member", r.get("memLoginID"))) {
			if (str(c, "shopId").equals(r.get("shopid"))) {
				return c;
			}
		}
		return null;
	}
}
