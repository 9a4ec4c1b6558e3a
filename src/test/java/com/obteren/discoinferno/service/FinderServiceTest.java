/*
 * Runs a scan synchronously with one IPv6 interface, one extra IPv4 host and a finder that throws
 * for IPv6 addresses. It checks that an IPv6 interface is probed alone rather than as a range,
 * that the thrown IOException counts as no answer without stopping the scan, and that the events
 * arrive in order with the find type cleared at the end.
 */
package com.obteren.discoinferno.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FinderServiceTest {

	@Test
	public void failedProbeCountsAsNoAnswerAndIpv6InterfaceIsProbedAlone() throws Exception {
		FinderService service = new FinderService();
		service.addInterface(InetAddress.getByName("::1"));
		service.addHost(InetAddress.getByName("127.0.0.9"));
		final List<String> probed = new ArrayList<String>();
		service.addHostFinder(new HostFinder() {
			public String getName() {
				return "Failing";
			}

			public boolean isHostAvailable(InetAddress address) throws IOException {
				probed.add(address.getHostAddress());
				if (address instanceof Inet6Address) {
					throw new IOException("unreachable");
				}
				return true;
			}
		});
		final List<String> events = new ArrayList<String>();
		service.addListener(evt -> events.add(evt.getType()
				+ (evt.getAddress() == null ? "" : " " + evt.getAddress().getHostAddress())));
		service.find(FinderService.FindType.HOSTS);
		assertEquals(List.of("0:0:0:0:0:0:0:1", "127.0.0.9"), probed);
		assertEquals(List.of("scanStarted", "phaseAdded", "hostFound 127.0.0.9", "phaseRemoved",
				"scanComplete"), events);
		assertNull(service.getCurrentFindType());
	}
}
