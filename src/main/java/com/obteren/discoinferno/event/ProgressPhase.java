/*
 * Holds the state of one step of a scan and pushes each update to its listeners on the caller's
 * thread. Listeners sit in a copy-on-write list, so one may be added or removed during
 * notification without disturbing the loop under way.
 */
package com.obteren.discoinferno.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One step of a scan, running from 0 to its maximum. Each change of progress tells the listeners.
 */
public class ProgressPhase {

	private final List<ProgressPhaseListener> listeners = new CopyOnWriteArrayList<ProgressPhaseListener>();
	private final String title;
	private final int max;
	/**
	 * Starts at 0, with a null message, until the first setProgress.
	 */
	private int val;
	private String message;

	public ProgressPhase(String title, int max) {
		this.title = title;
		this.max = max;
	}

	public void addListener(ProgressPhaseListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ProgressPhaseListener listener) {
		listeners.remove(listener);
	}

	public void setProgress(int val, String message) {
		this.val = val;
		this.message = message;
		for (ProgressPhaseListener l : listeners) {
			l.progressUpdated(this);
		}
	}

	public String getTitle() {
		return title;
	}

	public int getMax() {
		return max;
	}

	public int getVal() {
		return val;
	}

	public String getMessage() {
		return message;
	}
}
