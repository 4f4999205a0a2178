package server;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

/** The Common area's endpoints of the backend stand-in. */
class CommonApi {
	static void register(MallServer s) {
		// Banner carousel (ViewPagerUtil): a bare array [{"value": imageUrl}] for one waptype and shoptype.
		s.on("/api/mobile/wapImg.ashx", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject b : s.all("banners", "shoptype", r.get("shoptype"))) {
				if (MallServer.str(b, "waptype").equals(r.get("waptype"))) {
					out.add(MallServer.obj("value", MallServer.str(b, "value")));
				}
			}
			return MallServer.arr(out);
		});
	}
}
