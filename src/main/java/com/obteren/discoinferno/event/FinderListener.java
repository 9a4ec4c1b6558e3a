package com.obteren.discoinferno.event;

/**
 * Told of everything a finder service does: scans, phases and hosts.
 */
public interface FinderListener {

	/**
	 * Called on whichever thread changed the service or runs find, so Swing code must move to the
	 * event thread itself.
	 */
	void finderEvent(FinderEvent evt);
}
