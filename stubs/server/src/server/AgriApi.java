package server;

/** The Agri area's endpoints of the backend stand-in. */
class AgriApi {
	static void register(MallServer s) {
	}
}
