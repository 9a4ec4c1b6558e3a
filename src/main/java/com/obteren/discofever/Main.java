/*
 * Loads the settings from .discofever.properties in the user's home directory, then builds and
 * shows the window on the event thread, with the hosts panel in the centre and the phases strip
 * below, both over one finder service.
 */
package com.obteren.discofever;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the window, with its settings in a file in the user's home directory.
 */
public class Main {

	public static void main(String[] args) {
		final DiscoConfiguration config = new DiscoConfiguration(new File(
				System.getProperty("user.home"), ".discofever.properties"));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("Host Discovery");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(new DiscoHostsPanel(config), BorderLayout.CENTER);
				frame.add(new PhasesPanel(config.getFinder()), BorderLayout.SOUTH);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
