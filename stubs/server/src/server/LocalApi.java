package server;

/** The Local area's endpoints of the backend stand-in. */
class LocalApi {
	static void register(MallServer s) {
	}
}
