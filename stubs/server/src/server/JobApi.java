package server;

/** The Job area's endpoints of the backend stand-in. */
class JobApi {
	static void register(MallServer s) {
	}
}
