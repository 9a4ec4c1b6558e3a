/*
 * Collects the targets of a scan and runs each host finder over them in turn, telling listeners
 * through FinderEvents about the scan, each phase and every host that answers. Listeners run on
 * the scanning thread, inside find. The lists are copy-on-write, so changes from other threads
 * during a scan don't break its loops, which go on over the contents they began with. A scan ends
 * with scanComplete and the cancel flag cleared, even after an exception.
 */
package com.obteren.discoinferno.service;

import com.obteren.discoinferno.event.FinderEvent;
import com.obteren.discoinferno.event.FinderListener;
import com.obteren.discoinferno.event.ProgressPhase;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the interfaces, extra hosts and host finders of a discovery, and runs it. The lists may be
 * changed from any thread while a scan runs.
 */
public class FinderService {

	public enum InterfaceType {
		ipv4, ipv6, loopback
	}

	public enum FindType {
		HOSTS
	}

	private final List<FinderListener> listeners = new CopyOnWriteArrayList<FinderListener>();
	private final List<InetAddress> interfaces = new CopyOnWriteArrayList<InetAddress>();
	private final List<InetAddress> hosts = new CopyOnWriteArrayList<InetAddress>();
	private final List<HostFinder> hostFinders = new CopyOnWriteArrayList<HostFinder>();
	/**
	 * Set only while find runs; null otherwise.
	 */
	private volatile FindType currentFindType;
	/**
	 * Checked before each phase and each probe, so a cancel takes effect only once the probe under
	 * way returns.
	 */
	private volatile boolean cancelling;

	public void addListener(FinderListener listener) {
		listeners.add(listener);
	}

	public List<InetAddress> getInterfaces() {
		return interfaces;
	}

	public void addInterface(InetAddress address) {
		interfaces.add(address);
	}

	public void removeInterface(InetAddress address) {
		interfaces.remove(address);
	}

	public List<InetAddress> getHosts() {
		return hosts;
	}

	public void addHost(InetAddress address) {
		hosts.add(address);
		// The list accepts duplicates and fires hostAdded for each; the scan's target set removes
		// them.
		fire(FinderEvent.Type.hostAdded, address, null);
	}

	public void removeHost(InetAddress address) {
		// Only an address actually removed fires hostRemoved.
		if (hosts.remove(address)) {
			fire(FinderEvent.Type.hostRemoved, address, null);
		}
	}

	public List<HostFinder> getHostFinders() {
		return hostFinders;
	}

	public void addHostFinder(HostFinder finder) {
		hostFinders.add(finder);
	}

	public void removeHostFinder(HostFinder finder) {
		hostFinders.remove(finder);
	}

	public FindType getCurrentFindType() {
		return currentFindType;
	}

	public boolean isCancelling() {
		return cancelling;
	}

	/**
	 * Stops the running scan before its next probe.
	 */
	public void cancel() {
		cancelling = true;
	}

	/**
	 * Probes, with each host finder in turn, the /24 of every IPv4 interface, the address of every
	 * IPv6 interface and every extra host, each once. Blocks until done or cancelled.
	 */
	public void find(FindType type) throws IOException {
		currentFindType = type;
		try {
			fire(FinderEvent.Type.scanStarted, null, null);
			// Insertion-ordered, so targets are probed in the order built here, and an extra host
			// that falls inside an interface's /24 is probed once.
			Set<InetAddress> targets = new LinkedHashSet<InetAddress>();
			for (InetAddress address : interfaces) {
				if (address instanceof Inet4Address) {
					byte[] bytes = address.getAddress();
					for (int i = 1; i < 255; i++) {
						bytes[3] = (byte) i;
						targets.add(InetAddress.getByAddress(bytes));
					}
				} else {
					targets.add(address);
				}
			}
			targets.addAll(hosts);
			for (HostFinder finder : hostFinders) {
				if (cancelling) {
					break;
				}
				// The maximum is the number of distinct targets, for example 254 for one IPv4
				// interface; the value counts probes done, so a cancelled phase stops short of it.
				ProgressPhase phase = new ProgressPhase(finder.getName(), targets.size());
				fire(FinderEvent.Type.phaseAdded, null, phase);
				try {
					int done = 0;
					for (InetAddress address : targets) {
						if (cancelling) {
							break;
						}
						if (answers(finder, address)) {
							fire(FinderEvent.Type.hostFound, address, null);
						}
						phase.setProgress(++done, address.getHostAddress());
					}
				} finally {
					// Runs even when the loop breaks or a listener throws, so each phaseAdded is
					// matched by a phaseRemoved.
					fire(FinderEvent.Type.phaseRemoved, null, phase);
				}
			}
		} finally {
			currentFindType = null;
			cancelling = false;
			fire(FinderEvent.Type.scanComplete, null, null);
		}
	}

	private boolean answers(HostFinder finder, InetAddress address) {
		try {
			return finder.isHostAvailable(address);
		} catch (IOException e) {
			return false;
		}
	}

	private void fire(FinderEvent.Type type, InetAddress address, ProgressPhase phase) {
		FinderEvent evt = new FinderEvent(type, address, phase);
		for (FinderListener l : listeners) {
			l.finderEvent(evt);
		}
	}
}
