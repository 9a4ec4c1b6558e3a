/*
 * Shows a scanning icon plus one progress row for each phase the finder reports. The panel listens
 * to the finder for scan start and end and for phases being added or removed, and it listens to
 * each added phase for progress. The phases list and the map from phase to row are updated on the
 * thread that delivers events, while every Swing change is deferred to the Swing thread.
 */
package com.obteren.discofever;

import com.obteren.discoinferno.event.FinderEvent;
import com.obteren.discoinferno.event.FinderListener;
import com.obteren.discoinferno.event.ProgressPhase;
import com.obteren.discoinferno.event.ProgressPhaseListener;
import com.obteren.discoinferno.service.FinderService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class PhasesPanel extends JPanel implements FinderListener, ProgressPhaseListener {
	
	/**
	 * One row per phase: a title label in a fixed 256-pixel column and a progress bar in the
	 * growing column.
	 */
	class PhasePanel extends JPanel {
		private static final long serialVersionUID = 6039481282783436793L;
		JProgressBar progress;
		private ProgressPhase phase;
		private JLabel label;

		PhasePanel(ProgressPhase phase) {
			super(new MigLayout("insets 2", "[256:256:256][grow]", "[18]"));
			this.phase = phase;
			progress = new JProgressBar(0, 100);
			progress.setPreferredSize(new Dimension(800, 18));
			progress.setStringPainted(true);
			label = new JLabel();
			add(label);
			add(progress);
			updatePhase();
		}

		/**
		 * Reads the phase's current values on each call, so the bar shows whatever the phase holds
		 * when this runs.
		 */
		public void updatePhase() {
			label.setText(phase.getTitle() + ":");
			progress.setToolTipText(phase.getTitle());
			progress.setMaximum(phase.getMax());
			progress.setValue(phase.getVal());
			progress.setString(phase.getMessage());
		}
	}
	
	private static final long serialVersionUID = -1662835938008128296L;
	private List<ProgressPhase> phases = new ArrayList<ProgressPhase>();
	/**
	 * Links each phase to its row so progress and removal events can find it.
	 */
	private Map<ProgressPhase,PhasePanel> map = new HashMap<ProgressPhase, PhasePanel>();
	private JPanel phaseContainer = new JPanel();
	private JLabel scanLabel;
	
	public PhasesPanel(FinderService service) {
		super(new BorderLayout(4, 0));
		
		phaseContainer.setLayout(new BoxLayout(phaseContainer, BoxLayout.Y_AXIS));
		
		service.addListener(this);
		
		scanLabel = new JLabel();
		// Starts with the stopped icon until a scanStarted event arrives.
		setScanIcon(false);
		
		add(phaseContainer, BorderLayout.CENTER);
		add(scanLabel, BorderLayout.WEST);
	}

	public void finderEvent(FinderEvent evt) {
		final ProgressPhase phase = evt.getPhase();
		switch (evt.getType()) {
		case scanStarted:
			updateScanning(true);
			break;
		case scanComplete:
			updateScanning(false);
			break;
		case phaseAdded:
			System.out.println("Adding phase " + phase);
			// The panel subscribes to progress before the row exists; progressUpdated could then
			// find no row for a very early update.
			phase.addListener(this);
			phases.add(phase);
			final PhasePanel newPhasePanel = new PhasePanel(phase);
			map.put(phase, newPhasePanel);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					invalidate();
					phaseContainer.add(newPhasePanel);
					validate();
					repaint();
				}
			});
			break;
		case phaseRemoved:
			phase.removeListener(this);
			// A phase that was never added is rejected, after this listener has already been
			// removed.
			if (!phases.contains(phase))
				throw new IllegalStateException("Phase removed (" + phase + ") that wasn't added");
			phases.remove(phase);
			final PhasePanel phasePanel = map.get(phase);
			map.remove(phase);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					invalidate();
					phaseContainer.remove(phasePanel);
					validate();
					repaint();
				}
			});
			break;
		}
	}
	
	private void updateScanning(final boolean scanning) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setScanIcon(scanning);
			}
		});
		
	}
	
	private void setScanIcon(boolean scanning) {
		// A new icon is loaded from the class path on every change.
		scanLabel.setIcon(scanning ?
				new ImageIcon(getClass().getResource("/icons/ajax-loader.gif")) :
				new ImageIcon(getClass().getResource("/icons/ajax-stopped.gif"))
		);	
	}

	/**
	 * The map lookup happens now, but the bar reads the phase's values only later, when the Swing
	 * thread runs the task.
	 */
	public void progressUpdated(ProgressPhase phase) {
		final PhasePanel phasePanel = map.get(phase);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				phasePanel.updatePhase();
			}
		});
	}
}
