package server;

/** The Marriage area's endpoints of the backend stand-in. */
class MarriageApi {
	static void register(MallServer s) {
	}
}
