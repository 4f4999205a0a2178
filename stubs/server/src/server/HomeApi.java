package server;

/** The Home area's endpoints of the backend stand-in. */
class HomeApi {
	static void register(MallServer s) {
	}
}
