/*
 * Receives the phase itself after each of its progress updates.
 */
package com.obteren.discoinferno.event;

public interface ProgressPhaseListener {

	void progressUpdated(ProgressPhase phase);
}
