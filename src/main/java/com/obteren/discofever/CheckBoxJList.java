/*
 * Keeps a set of ticked rows in a selection model of its own, apart from the JList highlight, so a
 * row can be highlighted without being ticked and the reverse. A mouse click on an enabled list
 * flips the tick of the row under the pointer. Each change to the tick model repaints the list, so
 * a renderer that reads that model shows the new state at once. Ticks are row indexes, so they
 * refer to rows by position in the list model.
 */
package com.obteren.discofever;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A list whose rows carry ticks, kept in an item selection model apart from the list's own
 * selection. Clicking a row toggles its tick while the list is enabled.
 */
public class CheckBoxJList extends JList {

	private static final long serialVersionUID = 1L;

	private final ListSelectionModel itemSelectionModel = new DefaultListSelectionModel();

	public CheckBoxJList(ListModel model) {
		super(model);
		itemSelectionModel.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				repaint();
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int i = locationToIndex(e.getPoint());
				// Clicks on a disabled list, or on a list with no rows, change nothing.
				if (!isEnabled() || i == -1) {
					return;
				}
				if (itemSelectionModel.isSelectedIndex(i)) {
					itemSelectionModel.removeSelectionInterval(i, i);
				} else {
					itemSelectionModel.addSelectionInterval(i, i);
				}
			}
		});
	}

	public ListSelectionModel getItemSelectionModel() {
		return itemSelectionModel;
	}

	public int[] getSelectedItemIndexes() {
		return itemSelectionModel.getSelectedIndices();
	}

	/**
	 * Replaces every tick; an empty array leaves none ticked.
	 */
	public void setSelectedItemIndexes(int[] indexes) {
		itemSelectionModel.clearSelection();
		for (int i : indexes) {
			itemSelectionModel.addSelectionInterval(i, i);
		}
	}

	/**
	 * Reports the tick of the first row whose element equals the item; an item not in the model
	 * counts as unticked.
	 */
	public boolean isItemSelected(Object item) {
		for (int i = 0; i < getModel().getSize(); i++) {
			if (getModel().getElementAt(i).equals(item)) {
				return itemSelectionModel.isSelectedIndex(i);
			}
		}
		return false;
	}
}
