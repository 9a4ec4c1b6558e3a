/*
 * Loads a properties file, if present, and rebuilds the finder service's interfaces and extra
 * hosts from comma-separated address lists in it. Other keys hold comma-separated integer arrays,
 * read and written by key, and each setIntArray call writes the whole file. save copies the
 * finder's current interface and host lists into the properties before storing, so changes made
 * directly on the finder are kept.
 */
package com.obteren.discofever;

import com.obteren.discoinferno.Util;
import com.obteren.discoinferno.service.FinderService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Properties;

/**
 * The settings, kept in a properties file, and the finder service they configure. The finder's
 * interfaces and hosts are restored on construction and written by {@link #save()}.
 */
public class DiscoConfiguration {

	private final File file;
	private final Properties properties = new Properties();
	private final FinderService finder = new FinderService();

	public DiscoConfiguration(File file) {
		this.file = file;
		// A missing or unreadable file leaves the properties empty, which gives the defaults
		// below.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String interfaces = properties.getProperty("interfaces");
		// An empty interfaces value is not the same as an absent one: it yields no interfaces at
		// all, not loopback.
		if (interfaces == null) {
			finder.addInterface(Util.LOCALHOST);
		} else {
			for (String address : split(interfaces)) {
				finder.addInterface(parse(address));
			}
		}
		for (String address : split(properties.getProperty("hosts", ""))) {
			finder.addHost(parse(address));
		}
	}

	public FinderService getFinder() {
		return finder;
	}

	public int[] getIntArray(String key, int[] def) {
		String value = properties.getProperty(key);
		if (value == null) {
			return def;
		}
		// For example "1,3" becomes {1, 3}; an empty value gives an empty array, not the default,
		// and a non-number throws NumberFormatException.
		String[] items = split(value);
		int[] values = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			values[i] = Integer.parseInt(items[i]);
		}
		return values;
	}

	public void setIntArray(String key, int[] values) {
		StringBuilder bui = new StringBuilder();
		for (int value : values) {
			// The comma goes before each value but the first, so {1, 3} is stored as "1,3" and an
			// empty array as an empty string.
			bui.append(bui.length() > 0 ? "," : "").append(value);
		}
		properties.setProperty(key, bui.toString());
		save();
	}

	public void save() {
		properties.setProperty("interfaces", join(finder.getInterfaces()));
		properties.setProperty("hosts", join(finder.getHosts()));
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String[] split(String value) {
		// An empty string yields no items here, whereas split would return one empty item.
		return value.isEmpty() ? new String[0] : value.split(",");
	}

	private static String join(Collection<InetAddress> addresses) {
		StringBuilder bui = new StringBuilder();
		for (InetAddress address : addresses) {
			bui.append(bui.length() > 0 ? "," : "").append(address.getHostAddress());
		}
		return bui.toString();
	}

	/**
	 * Only numeric addresses are stored, so this does no lookup.
	 */
	private static InetAddress parse(String address) {
		try {
			return InetAddress.getByName(address);
		} catch (IOException e) {
			throw new IllegalArgumentException(address, e);
		}
	}
}
