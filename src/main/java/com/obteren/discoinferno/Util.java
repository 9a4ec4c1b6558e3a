/*
 * Supplies a fixed IPv4 loopback address and lists the addresses of local interfaces that are up,
 * filtered by kind. Each address is typed by its interface first: any address on a loopback
 * interface counts as loopback, even an IPv6 one; otherwise its IP version decides.
 */
package com.obteren.discoinferno;

import com.obteren.discoinferno.service.FinderService.InterfaceType;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Util {

	public static final InetAddress LOCALHOST;

	static {
		try {
			// Built from raw bytes, so no name lookup happens; the checked exception must still be
			// handled.
			LOCALHOST = InetAddress.getByAddress("localhost", new byte[] { 127, 0, 0, 1 });
		} catch (UnknownHostException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * The addresses of this machine's interfaces that are up, of the given kinds. The IPv4
	 * loopback address is returned as {@link #LOCALHOST} itself.
	 */
	public static List<InetAddress> getAllAddresses(InterfaceType[] types) throws SocketException {
		List<InterfaceType> wanted = Arrays.asList(types);
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!ni.isUp()) {
				continue;
			}
			for (InetAddress address : Collections.list(ni.getInetAddresses())) {
				InterfaceType type = ni.isLoopback() ? InterfaceType.loopback
						: address instanceof Inet4Address ? InterfaceType.ipv4 : InterfaceType.ipv6;
				if (wanted.contains(type)) {
					// An equal loopback address is swapped for the constant, so the returned one
					// carries the "localhost" name it was built with.
					addresses.add(LOCALHOST.equals(address) ? LOCALHOST : address);
				}
			}
		}
		return addresses;
	}
}
