package server;

/** The Common area's endpoints of the backend stand-in. */
class CommonApi {
	static void register(MallServer s) {
	}
}
