/*
 * Extends JTable with column sizing based on the preferred size of the renderer components, and
 * with scroll helpers. adjustColumnWidth measures the header and every cell of each column.
 * adjustColumnWidthForLastRow measures only the newest row and lets columns grow. Both go through
 * getCellRenderer, so a subclass that overrides it is measured with its own renderers.
 */
package p11cat.view;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class Table extends JTable {

	private static final long serialVersionUID = -3762062469505607849L;

	private int getColumnHeaderWidth(int columnIndex) {
		TableColumn column = getColumnModel().getColumn(columnIndex);

		int width = 0;
		// A table with no header returns 0 here, so its width comes from content alone.
		if (getTableHeader() != null) {

			Object value = column.getHeaderValue();

			TableCellRenderer rend = column.getHeaderRenderer();
			if (rend == null) {
				rend = getTableHeader().getDefaultRenderer();
			}

			Component comp = rend.getTableCellRendererComponent(this, value, false, false, -1, columnIndex);
			width = (int) comp.getPreferredSize().getWidth();
		}
		return width;
	}

	private int getContentWidth(int rowIndex, int columnIndex) {
		TableCellRenderer rend = getCellRenderer(rowIndex, columnIndex);
		Component comp = rend.getTableCellRendererComponent(this, getValueAt(rowIndex, columnIndex), false, false, rowIndex, columnIndex);
		return (int) comp.getPreferredSize().getWidth();
	}

	private int getColumnMaxContentWidth(int columnIndex) {
		int maxContentWidth = 0;
		for (int j = 0; j < getRowCount(); j++) {
			int cellWidth = getContentWidth(j, columnIndex);

			maxContentWidth = (cellWidth > maxContentWidth ? cellWidth : maxContentWidth);
		}

		return maxContentWidth;
	}

	private void adjustColumnWidth(int columnIndex) {
		// The header gets 5 pixels of padding and the content 10, and the larger result wins. For
		// example, a header of 40 becomes 45 and a widest cell of 60 becomes 70, so the column is
		// set to 70.
		int headerWidth = getColumnHeaderWidth(columnIndex) + 5;
		int contentWidth = getColumnMaxContentWidth(columnIndex) + 10;

		int columnWidth = (headerWidth > contentWidth ? headerWidth : contentWidth);
		TableColumn column = getColumnModel().getColumn(columnIndex);
		column.setPreferredWidth(columnWidth);
	}

	public void adjustColumnWidth() {
		for (int i = 0; i < getColumnCount(); i++) {
			adjustColumnWidth(i);
		}
	}

	/**
	 * Meant to run right after a row is appended. On the first row it sets each width outright,
	 * replacing any earlier value. Later rows only widen a column, each by their own width plus
	 * 10.
	 */
	public void adjustColumnWidthForLastRow() {
		for (int i = 0; i < getColumnCount(); i++) {
			TableColumn column = getColumnModel().getColumn(i);
			int cellWidth = getContentWidth(getRowCount() - 1, i) + 10;

			if ((getRowCount() == 1) || (cellWidth > column.getPreferredWidth())) { // first row or cell wider than the previous -> update!
				column.setPreferredWidth(cellWidth);
			}
		}
	}

	public void scrollToLastRow() {
		scrollRectToVisible(getCellRect(getRowCount() - 1, 0, true));
	}

	public void scrollToSelectedRow() {
		int count = getSelectedRowCount();
		if (count > 0) {
			// The last selected index is used, so a selection of several rows scrolls to its
			// bottom row.
			int row = getSelectedRows()[count - 1];
			scrollRectToVisible(getCellRect(row, 0, true));
		}
	}
}
