package com.obteren.discoinferno.event;

import java.net.InetAddress;

/**
 * Something a finder service did. The address is set for host events, the phase for phase events.
 */
public class FinderEvent {

	/**
	 * scanStarted and scanComplete carry neither an address nor a phase.
	 */
	public enum Type {
		scanStarted, scanComplete, phaseAdded, phaseRemoved, hostFound, hostAdded, hostRemoved
	}

	private final Type type;
	private final InetAddress address;
	private final ProgressPhase phase;

	public FinderEvent(Type type, InetAddress address, ProgressPhase phase) {
		this.type = type;
		this.address = address;
		this.phase = phase;
	}

	public Type getType() {
		return type;
	}

	public InetAddress getAddress() {
		return address;
	}

	public ProgressPhase getPhase() {
		return phase;
	}
}
