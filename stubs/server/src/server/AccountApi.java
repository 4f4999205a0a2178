package server;

/** The Account area's endpoints of the backend stand-in. */
class AccountApi {
	static void register(MallServer s) {
	}
}
