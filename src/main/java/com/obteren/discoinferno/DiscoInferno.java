package com.obteren.discoinferno;

import com.obteren.discoinferno.service.HostFinder;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class DiscoInferno {

	/**
	 * Milliseconds, for both the ping and the connect.
	 */
	private static final int TIMEOUT = 500;
	private static final int TCP_PORT = 80;

	/**
	 * A new list of the default host finders: ping, then a TCP connect, where a refused connection
	 * answers as well as an accepted one.
	 */
	public static List<HostFinder> createDefaultHostFinders() {
		// A new list on each call, so callers may change it freely.
		List<HostFinder> finders = new ArrayList<HostFinder>();
		finders.add(new HostFinder() {
			public String getName() {
				return "Ping";
			}

			public boolean isHostAvailable(InetAddress address) throws IOException {
				return address.isReachable(TIMEOUT);
			}
		});
		finders.add(new HostFinder() {
			public String getName() {
				return "TCP Connect";
			}

			public boolean isHostAvailable(InetAddress address) throws IOException {
				try (Socket socket = new Socket()) {
					socket.connect(new InetSocketAddress(address, TCP_PORT), TIMEOUT);
					return true;
				} catch (ConnectException e) {
					return true;
				}
			}
		});
		return finders;
	}
}
