/*
 * Builds the hosts panel and phases strip on the event thread over one configuration in a
 * temporary file, then drives them as a user would: clicking list rows with synthetic mouse
 * events, setting the address text and pressing buttons. Calling start again rebuilds everything
 * from the same file, which checks what survives a restart. Scans run off the event thread, so
 * tests hook finder events to act on the event thread mid-scan and wait on a latch for
 * scanComplete.
 */
package com.obteren.discofever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obteren.discoinferno.Util;
import com.obteren.discoinferno.event.FinderEvent;
import com.obteren.discoinferno.event.FinderListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window's jobs, through the panels as the program joins them. Only loopback addresses are
 * ticked or typed.
 */
public class DiscoFeverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file;
	private DiscoConfiguration config;
	private DiscoHostsPanel panel;
	private PhasesPanel phases;

	private void start() throws Exception {
		// Keeps the first file, so later calls reload the same settings as a restart would; each
		// call makes a new configuration and new panels.
		if (file == null) {
			file = new File(tmp.getRoot(), "settings.properties");
		}
		config = new DiscoConfiguration(file);
		// Swing components are built on the event thread.
		panel = edt(() -> new DiscoHostsPanel(config));
		phases = edt(() -> new PhasesPanel(config.getFinder()));
	}

	@Test
	public void windowShowsHostsPanelAndPhasesStrip() throws Exception {
		start();
		assertEquals(2, find(panel, CheckBoxJList.class).size());
		assertEquals(1, find(panel, JTextArea.class).size());
		assertTrue(button("Discover").isEnabled());
		assertFalse(button("Cancel").isEnabled());
		JTable table = find(panel, JTable.class).get(0);
		assertEquals("Protocol", table.getColumnName(0));
		assertEquals("Hits", table.getColumnName(3));
		assertTrue(scanIcon().endsWith("ajax-stopped.gif"));
	}

	@Test
	public void interfacesTicksChangeFinderAndSurviveRestart() throws Exception {
		start();
		// With no settings file the finder starts on loopback only, and that row shows as ticked.
		assertTrue(interfaces().isItemSelected(Util.LOCALHOST));
		assertEquals(List.of(Util.LOCALHOST), config.getFinder().getInterfaces());
		// click throws an AssertionError if no row of the interfaces list holds ::1.
		InetAddress v6 = InetAddress.getByName("::1");
		click(interfaces(), v6);
		click(interfaces(), Util.LOCALHOST);
		assertEquals(List.of(v6), config.getFinder().getInterfaces());

		// The second start reads only the file, so this checks that the ticks were saved.
		start();
		assertEquals(List.of(v6), config.getFinder().getInterfaces());
		assertTrue(interfaces().isItemSelected(v6));
		assertFalse(interfaces().isItemSelected(Util.LOCALHOST));
	}

	@Test
	public void methodTicksChangeFinderAndSurviveRestart() throws Exception {
		start();
		// No method is ticked by default, so the finder has no host finders.
		assertTrue(config.getFinder().getHostFinders().isEmpty());
		click(methods(), "TCP Connect");
		assertEquals(List.of("TCP Connect"), methodNames());

		start();
		assertEquals(List.of("TCP Connect"), methodNames());
		assertEquals(1, methods().getSelectedItemIndexes().length);
	}

	@Test
	public void addressListFeedsFinderAfterPauseAndSurvivesRestart() throws Exception {
		start();
		JTextArea text = find(panel, JTextArea.class).get(0);
		// Commas, semicolons, spaces and newlines all separate entries, and the unparsable
		// "[bogus]" is dropped.
		edt(() -> text.setText("127.0.0.5, 127.0.0.6;[bogus]\n127.0.0.7"));
		// The text takes effect only after a pause, so the test waits longer than that before
		// checking.
		Thread.sleep(3500);
		assertEquals(List.of(address("127.0.0.5"), address("127.0.0.6"), address("127.0.0.7")),
				config.getFinder().getHosts());
		// An added host gets a table row showing one hit without any scan.
		assertEquals(1, edt(() -> hits("127.0.0.6")).intValue());
		edt(() -> text.setText("127.0.0.6 127.0.0.7"));
		Thread.sleep(3500);
		assertEquals(List.of(address("127.0.0.6"), address("127.0.0.7")), config.getFinder().getHosts());
		// Removing an address from the text removes its row, so hits finds none.
		assertEquals(-1, edt(() -> hits("127.0.0.5")).intValue());

		start();
		// After a restart the hosts come back one per line.
		assertEquals("127.0.0.6\n127.0.0.7", find(panel, JTextArea.class).get(0).getText());
		assertEquals(2, edt(() -> find(panel, JTable.class).get(0).getRowCount()).intValue());
	}

	@Test
	public void discoverFillsTableAndLocksControlsWhileRunning() throws Exception {
		start();
		// The extra host is saved before the second start, so the panels there show it from the
		// file.
		config.getFinder().addHost(address("127.0.0.5"));
		config.save();
		start();
		click(methods(), "TCP Connect");
		final List<Boolean> during = new ArrayList<Boolean>();
		// Runs when the first phase begins: controls must be locked then, and the Ping click must
		// be ignored while the method list is disabled.
		CountDownLatch done = onScan(FinderEvent.Type.phaseAdded, () -> {
			during.add(button("Discover").isEnabled());
			during.add(interfaces().isEnabled());
			during.add(methods().isEnabled());
			during.add(find(panel, JTextArea.class).get(0).isEnabled());
			click(methods(), "Ping");
		});
		edt(() -> button("Discover").doClick());
		assertTrue(done.await(60, TimeUnit.SECONDS));
		// An empty task flushes the event queue, so updates posted during the scan are applied
		// before the checks.
		edt(() -> null);
		assertEquals(List.of(false, false, false, false), during);
		assertEquals(254, edt(() -> find(panel, JTable.class).get(0).getRowCount()).intValue());
		assertEquals(2, edt(() -> hits("127.0.0.5")).intValue());
		assertEquals(1, edt(() -> hits("127.0.0.254")).intValue());
		assertEquals(List.of("TCP Connect"), methodNames());
		assertTrue(button("Discover").isEnabled());
	}

	@Test
	public void cancelStopsScanAndGivesControlsBack() throws Exception {
		start();
		click(methods(), "TCP Connect");
		// Cancels at the first host that answers; the enabled check stops later hostFound events
		// from pressing it again.
		CountDownLatch done = onScan(FinderEvent.Type.hostFound, () -> {
			if (button("Cancel").isEnabled()) {
				button("Cancel").doClick();
			}
		});
		edt(() -> button("Discover").doClick());
		assertTrue(done.await(60, TimeUnit.SECONDS));
		edt(() -> null);
		// Fewer than 10 rows shows the scan stopped long before its 254 probes.
		assertTrue(edt(() -> find(panel, JTable.class).get(0).getRowCount()) < 10);
		assertTrue(button("Discover").isEnabled());
		assertFalse(button("Cancel").isEnabled());
		assertTrue(interfaces().isEnabled());
		assertTrue(methods().isEnabled());
	}

	@Test
	public void phasesStripShowsOneBarPerRunningMethod() throws Exception {
		start();
		click(methods(), "Ping");
		click(methods(), "TCP Connect");
		final List<String> seen = new ArrayList<String>();
		CountDownLatch done = onScan(FinderEvent.Type.hostFound, () -> {
			String bars = bars();
			if (bars.endsWith("|1/254 127.0.0.1")) {
				seen.add(bars + " " + scanIcon().replaceAll(".*/", ""));
			}
		});
		edt(() -> button("Discover").doClick());
		assertTrue(done.await(60, TimeUnit.SECONDS));
		edt(() -> null);
		// One snapshot per phase shows the phases run one after the other, each with a single bar,
		// while the running icon is up.
		assertEquals(List.of("Ping:|1/254 127.0.0.1 ajax-loader.gif",
				"TCP Connect:|1/254 127.0.0.1 ajax-loader.gif"), seen);
		// No bars remain once the scan has ended.
		assertEquals("", edt(() -> bars()));
		assertTrue(scanIcon().endsWith("ajax-stopped.gif"));
	}

	/**
	 * Runs the action on the event thread, from the scan thread, each time an event of the type
	 * comes; the latch opens on scanComplete.
	 */
	private CountDownLatch onScan(final FinderEvent.Type type, final Runnable action) {
		final CountDownLatch done = new CountDownLatch(1);
		config.getFinder().addListener(new FinderListener() {
			public void finderEvent(FinderEvent evt) {
				if (evt.getType() == type) {
					try {
						SwingUtilities.invokeAndWait(action);
					} catch (InterruptedException e) {
						// Cancel interrupts the discover thread.
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				} else if (evt.getType() == FinderEvent.Type.scanComplete) {
					done.countDown();
				}
			}
		});
		return done;
	}

	private String bars() {
		StringBuilder bui = new StringBuilder();
		for (JProgressBar bar : find(phases, JProgressBar.class)) {
			// Each bar's title is the first label in the bar's parent.
			JLabel label = find(bar.getParent(), JLabel.class).get(0);
			bui.append(label.getText()).append("|").append(bar.getValue()).append("/")
					.append(bar.getMaximum()).append(" ").append(bar.getString());
		}
		return bui.toString();
	}

	private String scanIcon() {
		List<JLabel> labels = find(phases, JLabel.class);
		// The strip's own label comes after those of the bars.
		return ((ImageIcon) labels.get(labels.size() - 1).getIcon()).getDescription();
	}

	private int hits(String address) {
		JTable table = find(panel, JTable.class).get(0);
		for (int row = 0; row < table.getRowCount(); row++) {
			// Column 1 holds the address as text and column 3 the hit count; -1 means no row has
			// the address.
			if (table.getModel().getValueAt(row, 1).equals(address)) {
				return (Integer) table.getModel().getValueAt(row, 3);
			}
		}
		return -1;
	}

	private List<String> methodNames() {
		List<String> names = new ArrayList<String>();
		config.getFinder().getHostFinders().forEach(f -> names.add(f.getName()));
		return names;
	}

	private CheckBoxJList interfaces() {
		return find(panel, CheckBoxJList.class).get(0);
	}

	private CheckBoxJList methods() {
		return find(panel, CheckBoxJList.class).get(1);
	}

	private JButton button(String text) {
		for (JButton b : find(panel, JButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError(text);
	}

	/**
	 * Clicks the row whose item, or whose host finder's name, equals the given one.
	 */
	private static void click(final CheckBoxJList list, final Object item) {
		// Clicks one pixel inside the row's bounds, which the list maps back to that row.
		Runnable click = () -> {
			for (int i = 0; i < list.getModel().getSize(); i++) {
				Object value = list.getModel().getElementAt(i);
				if (value.equals(item) || item.equals(nameOf(value))) {
					Rectangle r = list.getCellBounds(i, i);
					list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0,
							r.x + 1, r.y + 1, 1, false));
					return;
				}
			}
			throw new AssertionError(item);
		};
		// invokeAndWait may not be called on the event thread, so onScan actions, which already
		// run there, click directly.
		if (SwingUtilities.isEventDispatchThread()) {
			click.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(click);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static String nameOf(Object value) {
		return value instanceof com.obteren.discoinferno.service.HostFinder
				? ((com.obteren.discoinferno.service.HostFinder) value).getName() : null;
	}

	private static InetAddress address(String literal) throws Exception {
		return InetAddress.getByName(literal);
	}

	private static <T> T edt(Callable<T> call) throws Exception {
		// invokeAndWait runs the task, so get returns at once, rethrowing any failure of the call
		// wrapped in ExecutionException.
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	private static void edt(Runnable run) throws Exception {
		SwingUtilities.invokeAndWait(run);
	}

	/**
	 * Depth-first over the component tree, so results come in container order, which interfaces,
	 * methods and scanIcon rely on.
	 */
	private static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}
}
