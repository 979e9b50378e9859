/*
 * Paints channel-status cells in a Swing table by comparing their text with localized status
 * labels. In columns 2 and 13, stopped or stopping gets a red background, running or inactive gets
 * white, and any other text gets yellow. Every other column, and any non-string value, is black on
 * white.
 */
package com.calvovia.mqcm.renderers;

import java.awt.Color;
import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The RenderRedYellow class provides a Swing table cell renderer that will render/paint
 * a table cell with a Yellow or Red background.
 */

public class RenderRedYellow extends DefaultTableCellRenderer {

	private String stopped = null;
	private String stopping = null;
	private String running = null;
	private String inactive = null;

	/**
	 * ResourceBundle.getString throws MissingResourceException if the bundle lacks any of these
	 * four keys.
	 */
	public RenderRedYellow(ResourceBundle bundle) {
		stopped = bundle.getString("table.chl.status.stopped");
		stopping = bundle.getString("table.chl.status.stopping");
		running = bundle.getString("table.chl.status.running");
		inactive = bundle.getString("table.chl.status.inactive");
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table,
			final Object value, final boolean isSelected, final boolean hasFocus, final int row,
			final int column) {
		// The superclass call runs first so that the label text and the selection colours are set;
		// getBackground below then returns the selection colour for a selected row.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
				row, column);
		if (value == null) {
			return this;
		}
		
		Color selBack = getBackground();
		if (column == 2 || column == 13) {
			if (value instanceof String) {
				if (value.equals(stopped) ||
					value.equals(stopping)) {
					setForeground(isSelected ? Color.red : Color.white);
					// On a selected row the background keeps the selection colour and the status
					// colour moves to the text, giving red text rather than a red cell.
					setBackground(isSelected ? selBack : Color.red);
				} else if (value.equals(running) ||
						   value.equals(inactive)) {
					setForeground(isSelected ? Color.white : Color.black);
					setBackground(isSelected ? selBack : Color.white);
				} else {
					setForeground(isSelected ? Color.yellow : Color.black);
					setBackground(isSelected ? selBack : Color.yellow);
				}
			} else {
				setForeground(isSelected ? Color.white : Color.black);
				setBackground(isSelected ? selBack : Color.white);
			}
		} else {
			setForeground(isSelected ? Color.white : Color.black);
			setBackground(isSelected ? selBack : Color.white);
		}
		
		return this;
	}
}
