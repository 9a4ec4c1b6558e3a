package com.obteren.discofever;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Draws a row of a {@link CheckBoxJList} as a check box ticked from the list's item selection.
 */
public class CheckListRenderer extends JCheckBox implements ListCellRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Casts the list, so this renderer works only on a CheckBoxJList. The tick comes from the item
	 * model, the colours from the list's own selection.
	 */
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		setSelected(((CheckBoxJList) list).getItemSelectionModel().isSelectedIndex(index));
		setText(String.valueOf(value));
		setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		setEnabled(list.isEnabled());
		return this;
	}
}
