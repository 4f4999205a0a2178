package server;

/** The Order area's endpoints of the backend stand-in. */
class OrderApi {
	static void register(MallServer s) {
	}
}
