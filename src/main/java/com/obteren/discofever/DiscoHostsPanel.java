/*
 * Provides the host discovery screen: the user picks local interfaces, discovery methods and a
 * typed address list, and each change is copied into the finder service from config.getFinder()
 * and saved with config.save(). The Discover button runs a host find on a background thread. The
 * table shows the finder's hosts through HostModel, which listens to the finder and counts repeat
 * reports as hits. The panel also listens to the finder, and its scanStarted and scanComplete
 * events drive setAvailable, which locks the inputs while a scan runs.
 */
package com.obteren.discofever;

import com.obteren.discoinferno.DiscoInferno;
import com.obteren.discoinferno.Util;
import com.obteren.discoinferno.event.FinderEvent;
import com.obteren.discoinferno.event.FinderListener;
import com.obteren.discoinferno.service.FinderService;
import com.obteren.discoinferno.service.HostFinder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class DiscoHostsPanel extends JPanel implements FinderListener {

	/**
	 * One table row, with its display values captured once at construction; hits starts at 1 and
	 * rises each time the same address is reported again.
	 */
	class HostAddress {

		String protocol;
		String ipAddress;
		String hostName;
		InetAddress address;
		int hits;

		HostAddress(InetAddress address) {
			this.protocol = address instanceof Inet6Address ? "IPv6" : "IPv4";
			this.ipAddress = address.getHostAddress();
			// This may block while it does a reverse name lookup, and the result is kept for the
			// life of the row.
			this.hostName = address.getCanonicalHostName();
			this.address = address;
			this.hits = 1;
		}
	}

	/**
	 * addresses and inetAddresses are parallel lists of equal length and order, so an index found
	 * in inetAddresses names the matching table row; every insert and remove must touch both
	 * lists.
	 */
	class HostModel extends AbstractTableModel implements FinderListener {

		private DiscoConfiguration config;
		private List<HostAddress> addresses = new ArrayList<HostAddress>();
		private List<InetAddress> inetAddresses = new ArrayList<InetAddress>();

		HostModel(DiscoConfiguration config) {
			this.config = config;
			// The model registers for finder events before copying the finder's current hosts,
			// then builds one row per host.
			config.getFinder().addListener(this);
			for (InetAddress address : config.getFinder().getHosts()) {
				addAddress(address);
			}
		}

		/**
		 * Rebuilding from the finder resets every hit count to 1 and drops rows for hosts the
		 * finder no longer holds.
		 */
		public void clear() {
			addresses.clear();
			inetAddresses.clear();
			for (InetAddress address : config.getFinder().getHosts()) {
				addAddress(address);
			}
			fireTableDataChanged();
		}

		/**
		 * An address with no row is ignored.
		 */
		public void removeAddress(InetAddress address) {
			int i = inetAddresses.indexOf(address);
			if (i != -1) {
				addresses.remove(i);
				inetAddresses.remove(i);
				fireTableRowsDeleted(i, i);
			}
		}

		public void addAddress(InetAddress address) {
			if (inetAddresses.contains(address)) {
				int i = inetAddresses.indexOf(address);
				addresses.get(i).hits++;
				fireTableRowsUpdated(i, i);
			} else {
				// The row count taken before the add is the index of the new last row, e.g. 3 rows
				// gives new row 3.
				int r = getRowCount();
				addresses.add(new HostAddress(address));
				inetAddresses.add(address);
				fireTableRowsInserted(r, r);
			}
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return "Protocol";
			case 1:
				return "Address";
			case 2:
				return "Name";
			default:
				return "Hits";
			}
		}

		public int getRowCount() {
			return addresses.size();
		}

		public int getColumnCount() {
			return 4;
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// Returning Integer for hits makes the table's auto-created row sorter compare
			// numbers, so 10 sorts after 9 rather than before it as text.
			if (column == 3) {
				return Integer.class;
			}
			return super.getColumnClass(column);
		}

		@Override
		public Object getValueAt(int row, int column) {
			HostAddress address = addresses.get(row);
			switch (column) {
			case 0:
				return address.protocol;
			case 1:
				return address.ipAddress;
			case 2:
				return address.hostName;
			default:
				return address.hits;
			}
		}

		/**
		 * Finder events can arrive off the Swing thread, so the model change is deferred with
		 * invokeLater; hostFound and hostAdded both count as a hit, and other event types are
		 * ignored.
		 */
		public void finderEvent(final FinderEvent evt) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					switch (evt.getType()) {
					case hostFound:
						hostsModel.addAddress(evt.getAddress());
						break;
					case hostAdded:
						hostsModel.addAddress(evt.getAddress());
						break;
					case hostRemoved:
						hostsModel.removeAddress(evt.getAddress());
						break;
					}
				}
			});

		}
	}

	class HostTableCellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			// Selected cells keep the selection background set by the superclass call.
			if (!isSelected) {
				setBackground(Color.black);
			}
			return this;
		}

	}

	class HostFinderRenderer extends CheckListRenderer {

		private static final long serialVersionUID = -4338102657510088898L;

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
			// The cast holds because the list model is filled only with HostFinder objects.
			setText(((HostFinder) value).getName());
			return this;
		}
	}

	class InetAddressRenderer extends CheckListRenderer {

		private static final long serialVersionUID = -4338102657510088898L;

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
			setText(((InetAddress) value).getHostAddress());
			return this;
		}
	}

	private static final long serialVersionUID = 1L;

	private DiscoConfiguration config;

	private JButton discover;
	private JButton cancel;
	private CheckBoxJList hostFinders;
	/**
	 * Written by updateScanning on the thread that delivers finder events, and read by
	 * setAvailable on the Swing thread.
	 */
	private boolean scanning;
	/**
	 * Non-null while a scan started from the Discover button is running; the thread clears it when
	 * it ends.
	 */
	private Thread discoverThread;
	private JTable hosts;
	private HostModel hostsModel;
	private JTextArea addresses;
	/**
	 * Delays applying the typed address list until typing pauses.
	 */
	private Timer updateTimer;
	private CheckBoxJList interfaces;

	public DiscoHostsPanel(DiscoConfiguration config) {

		super(new BorderLayout());

		setOpaque(false);

		this.config = config;

		// Host finders

		List<HostFinder> finders = new ArrayList<HostFinder>(
				DiscoInferno.createDefaultHostFinders());

		// Construct the layout

		JPanel options = new JPanel(new MigLayout("", "[][][grow][center]",
				"[][top]"));
		options.setOpaque(false);
		options.add(new JLabel("<html><b>Interfaces</b></html>"));
		options.add(new JLabel("<html><b>Discovery Methods</b></html>"));
		options.add(new JLabel("<html><b>Additional Options</b></html>"));
		options.add(new JLabel("<html><b>Actions</b></html>"), "wrap");

		// Interfaces model

		DefaultListModel interfacesModel = new DefaultListModel();
		interfaces = new CheckBoxJList(interfacesModel);
		interfaces.setCellRenderer(new InetAddressRenderer());
		// A failure while listing interfaces is printed, and the panel is still built with
		// whatever entries were added.
		try {
			int i = 0;
			int localHostIndex = -1;
			Collection<InetAddress> selectedInterfaces = config.getFinder()
					.getInterfaces();
			for (InetAddress addr : Util
					.getAllAddresses(new FinderService.InterfaceType[] {
							FinderService.InterfaceType.ipv4,
							FinderService.InterfaceType.ipv6,
							FinderService.InterfaceType.loopback })) {
				// The check is by identity, so only the exact Util.LOCALHOST object is marked as
				// the fallback choice.
				if (addr == Util.LOCALHOST) {
					localHostIndex = i;
				}
				interfacesModel.addElement(addr);
				if (selectedInterfaces.contains(addr)) {
					interfaces.getItemSelectionModel().addSelectionInterval(i,
							i);
				}
				i++;
			}

			/*
			 * Nothing is selected yet, so select localhost by default
			 */
			if (interfaces.getItemSelectionModel().isSelectionEmpty()) {
				interfaces.getItemSelectionModel().addSelectionInterval(
						localHostIndex, localHostIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The listener is added only after the saved selection is loaded, so loading it does not
		// trigger interfacesChanged and a save.
		interfaces.getItemSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						interfacesChanged();
					}
				});

		options.add(new JScrollPane(interfaces), "w 220!");

		DefaultListModel hostFindersModel = new DefaultListModel();
		for (HostFinder f : finders)
			hostFindersModel.addElement(f);

		hostFinders = new CheckBoxJList(hostFindersModel);
		hostFinders.setCellRenderer(new HostFinderRenderer());
		hostFinders.getItemSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						hostFindersChanged();
					}
				});
		options.add(new JScrollPane(hostFinders), "w 220!");

		JPanel addressesPanel = new JPanel(new MigLayout());
		addressesPanel.setOpaque(false);
		addressesPanel.add(new JLabel("IP Address List (one per line)"), "wrap");
		// The text starts as the finder's current hosts, one per line.
		addresses = new JTextArea(getAddressListString(), 6, 20);
		addresses.getDocument().addDocumentListener(new DocumentListener() {

			public void removeUpdate(DocumentEvent e) {
				restartTimer();
			}

			// Each edit restarts the countdown, so typing a character at 0 s and again at 2 s
			// applies the list at 5 s, not at 3 s.
			private void restartTimer() {
				if (updateTimer.isRunning())
					updateTimer.restart();
				else
					updateTimer.start();
			}

			public void insertUpdate(DocumentEvent e) {
				restartTimer();
			}

			public void changedUpdate(DocumentEvent e) {
				restartTimer();
			}
		});
		addressesPanel.add(new JScrollPane(addresses), "growx, wrap");

		options.add(addressesPanel);

		JPanel actions = new JPanel(new GridLayout(2, 1, 0, 4));
		actions.setOpaque(false);

		discover = new JButton("Discover", new ImageIcon(getClass()
				.getResource("/icons/find48.png")));
		discover.setMargin(new Insets(4, 4, 4, 4));
		discover.setVerticalTextPosition(SwingConstants.BOTTOM);
		discover.setHorizontalTextPosition(SwingConstants.CENTER);
		discover.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				discover();
			}
		});

		cancel = new JButton("Cancel", new ImageIcon(getClass().getResource(
				"/icons/cancel48.png")));
		cancel.setMargin(new Insets(4, 4, 4, 4));
		cancel.setVerticalTextPosition(SwingConstants.BOTTOM);
		cancel.setHorizontalTextPosition(SwingConstants.CENTER);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		actions.add(discover);
		actions.add(cancel);

		options.add(actions);

		/*
		 * The hosts table (actual discovered IP addresses)
		 */

		hosts = new JTable();
		hosts.setOpaque(false);
		hosts.setAutoCreateRowSorter(true);
		hosts.setAutoCreateColumnsFromModel(true);
		hosts.setShowGrid(false);
		hosts.setShowHorizontalLines(false);
		hosts.setShowVerticalLines(false);
		hosts.setIntercellSpacing(new Dimension(0, 0));
		hosts.setColumnSelectionAllowed(false);
		// The model is set before the widths below, because with auto-created columns the four
		// columns exist only once a model is set.
		hosts.setModel(hostsModel = new HostModel(config));

		// Set sensible default widths

		hosts.getColumnModel().getColumn(0).setPreferredWidth(80);
		hosts.getColumnModel().getColumn(1).setPreferredWidth(180);
		hosts.getColumnModel().getColumn(2).setPreferredWidth(280);
		hosts.getColumnModel().getColumn(3).setPreferredWidth(80);
		hosts.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		split.add(options);
		split.add(new JScrollPane(hosts));

		add(split, BorderLayout.CENTER);

		// Set enablement

		setAvailable();

		// Apply the current configuration

		addressesChanged();
		// Restores the stored discovery method indexes; with none stored, the empty default leaves
		// nothing selected.
		hostFinders.setSelectedItemIndexes(config.getIntArray(
				"selectedHostFinders", new int[0]));

		// A timer used when the user is typing into the addresses box. If you
		// pause
		// for 3 seconds it will rebuild the list of addresses

		updateTimer = new Timer(3000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addressesChanged();
			}
		});
		updateTimer.setCoalesce(true);
		// Non-repeating, so one pause fires addressesChanged once.
		updateTimer.setRepeats(false);

		// Hook into the finder so we can enable or disable the cancel button

		this.config.getFinder().addListener(this);
	}

	/**
	 * Joins host addresses with newlines and no trailing newline; with no hosts the result is
	 * empty.
	 */
	private String getAddressListString() {
		StringBuilder bui = new StringBuilder();
		for (InetAddress addr : config.getFinder().getHosts()) {
			if (bui.length() > 0) {
				bui.append("\n");
			}
			bui.append(addr.getHostAddress());
		}
		return bui.toString();
	}

	private void interfacesChanged() {
		int[] sel = interfaces.getSelectedItemIndexes();
		FinderService finder = config.getFinder();
		// The loop walks a copy because removeInterface changes the finder's collection during the
		// loop.
		for (InetAddress addr : new ArrayList<InetAddress>(finder.getInterfaces())) {
			if (!interfaces.isItemSelected(addr)) {
				finder.removeInterface(addr);
			}
		}
		for (int i : sel) {
			InetAddress addr = (InetAddress) interfaces.getModel()
					.getElementAt(i);
			if (!finder.getInterfaces().contains(addr)) {
				finder.addInterface(addr);
			}
		}
		config.save();

	}

	private void hostFindersChanged() {

		// First store the current selection persistently

		int[] sel = hostFinders.getSelectedItemIndexes();
		// The stored values are positions in the order that createDefaultHostFinders returned, so
		// they pick the same finders only while that order holds.
		config.setIntArray("selectedHostFinders", sel);

		// Now apply the list to the actual host finder service

		for (HostFinder f : new ArrayList<HostFinder>(config.getFinder()
				.getHostFinders()))
			config.getFinder().removeHostFinder(f);

		for (int i : sel)
			config.getFinder().addHostFinder(
					(HostFinder) hostFinders.getModel().getElementAt(i));
	}

	private void addressesChanged() {
		System.out.println("Addresses changed");
		StringTokenizer t = new StringTokenizer(addresses.getText(),
				",\n\r ;");
		List<InetAddress> a = new ArrayList<InetAddress>();
		while (t.hasMoreTokens()) {
			String addr = t.nextToken();
			try {
				// getByName accepts literals and names, and a name may need a lookup; tokens that
				// cannot be resolved are silently dropped.
				a.add(InetAddress.getByName(addr));
			} catch (UnknownHostException uhe) {
			}
		}

		/*
		 * Add and remove from the discovery service
		 */

		FinderService finder = config.getFinder();
		// The loop walks a copy because removeHost changes the finder's collection; hosts missing
		// from the typed list are removed before new ones are added.
		for (InetAddress addr : new ArrayList<InetAddress>(finder.getHosts())) {
			if (!a.contains(addr)) {
				finder.removeHost(addr);
			}
		}
		for (InetAddress addr : a) {
			if (!finder.getHosts().contains(addr)) {
				finder.addHost(addr);
			}
		}
		config.save();
	}

	private void discover() {
		// Only one Discover scan may run at once.
		if (discoverThread != null)
			throw new IllegalArgumentException("Already scanning");
		discoverThread = new Thread("DiscoverThread") {

			@Override
			public void run() {
				try {
					config.getFinder().find(FinderService.FindType.HOSTS);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Clearing the field in finally lets Discover run again even after find
					// throws.
					discoverThread = null;
				}

			}
		};
		discoverThread.start();
	}

	private void cancel() {
		config.getFinder().cancel();
		setAvailable();
		// The field is null once the thread has ended, and for a scan started elsewhere.
		Thread thread = discoverThread;
		if (thread != null)
			thread.interrupt();
	}

	private void setAvailable() {
		discover.setEnabled(!scanning);
		// Cancel is offered only during a host find that is not already cancelling; scans of other
		// find types still disable Discover and the inputs.
		cancel.setEnabled(scanning
				&& config.getFinder().getCurrentFindType() == FinderService.FindType.HOSTS
				&& !config.getFinder().isCancelling());
		hostFinders.setEnabled(!scanning);
		interfaces.setEnabled(!scanning);
		addresses.setEnabled(!scanning);
	}

	/**
	 * Event types other than scan start and end are ignored here.
	 */
	public void finderEvent(FinderEvent evt) {
		switch (evt.getType()) {
		case scanStarted:
			updateScanning(true);
			break;
		case scanComplete:
			updateScanning(false);
			break;
		}
	}

	private void updateScanning(boolean scanning) {
		// The flag is set at once, but the controls are updated later on the Swing thread.
		this.scanning = scanning;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setAvailable();
			}
		});
	}

}
