package com.obteren.discoinferno.service;

import java.io.IOException;
import java.net.InetAddress;

/**
 * One discovery method: asks whether a single address answers.
 */
public interface HostFinder {

	/**
	 * Used as the title of the finder's progress phase.
	 */
	String getName();

	/**
	 * An exception counts as no answer.
	 */
	boolean isHostAvailable(InetAddress address) throws IOException;
}
