package server;

/** The SecondHand area's endpoints of the backend stand-in. */
class SecondHandApi {
	static void register(MallServer s) {
	}
}
