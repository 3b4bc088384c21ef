/*
 * Keeps a static list of backup server addresses and a current address, both filled by initHosts
 * when the class loads. current() returns the address in use, and moveToNext() replaces it with a
 * backup drawn at random.
 */
package cn.gardario.oraleval.sdk;

import java.util.ArrayList;
import java.util.Random;

final class OnlineHostAddressPool {
	
	public static class HostAndPort {
		public HostAndPort(String _host, int _port)
		{
			host = _host;
			port = _port;
		}
		
		public String host;
		public int port;
		
		@Override
		public String toString() {
			return host + ":" + port;
		}
	}
	
	private static ArrayList<HostAndPort> hostList = new ArrayList<HostAndPort>(3);
	/**
	 * Starts as the named host set by initHosts, which is not one of the listed backups; only
	 * moveToNext and initHosts change it.
	 */
	private static HostAndPort currentHost;
	private static Random random;
	
	static {
		initHosts();
		random = new Random();
	}
	
	private static void initHosts() {
		hostList.add(new HostAndPort("203.0.113.1", 8085));
		hostList.add(new HostAndPort("203.0.113.2", 8085));
		hostList.add(new HostAndPort("203.0.113.3", 8085));
		currentHost = new HostAndPort("eval-server.example", 8085);
	}
	
	public static HostAndPort current() {
		return currentHost;
	}
	
	public static void reset() {
		initHosts();
	}
	
	/** 随机取出一个尚未用过的备用服务器作为当前服务器 */
	public static boolean moveToNext() {
		// Each call takes a random backup and removes it, so none repeats until reset runs;
		// returns false once all are used.
		final int count = hostList.size();
		if (count > 0) {
			final int idx = random.nextInt(count);
			currentHost = hostList.get(idx);
			// Removing by index right after reading it keeps the chosen entry out of later draws,
			// so the pool shrinks by one per successful call.
			hostList.remove(idx);
			return true;
		} else  {
			return false;
		}
	}
}
