package server;

/** The Catalog area's endpoints of the backend stand-in. */
class CatalogApi {
	static void register(MallServer s) {
	}
}
