/*
 * Shows status messages as rows of message type, timestamp and text in a headerless,
 * non-selectable table whose first column draws an icon. Every print overload ends in print, which
 * can prefix a slot tag, adds the row to the model and then widens columns to fit that row. A
 * model listener then scrolls to the last row once the current event has been handled. save writes
 * all rows to a text file, and clear empties the model.
 */
package p11cat.view;

import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;

import p11cat.Constants;
import p11cat.Messages;
import p11cat.model.InfoTableModel;
import p11cat.view.renderer.LabelCellRenderer;
import p11cat.view.renderer.TextColorCellRenderer;

public class StatusTable extends Table {

	private static final long serialVersionUID = -650479482064538272L;

	/**
	 * Both renderers are built on first request and then reused for every cell they draw.
	 */
	private LabelCellRenderer messageTypeRenderer = null;
	private TextColorCellRenderer textColorCellRenderer = null;

	private LabelCellRenderer getMessageTypeRenderer() {
		if (messageTypeRenderer == null) {
			ImageIcon infoIcon = new ImageIcon(getClass().getResource("/info.png"));
			ImageIcon errorIcon = new ImageIcon(getClass().getResource("/cancel.png"));
			// Types and icons are matched by position: INFO is drawn with info.png and ERROR with
			// cancel.png. No tooltip is set for either.
			Constants.MessageType[] types = { Constants.MessageType.INFO, Constants.MessageType.ERROR };
			ImageIcon[] icons = { infoIcon, errorIcon };
			String[] tooltips = { null, null };

			messageTypeRenderer = new LabelCellRenderer(types, icons, tooltips);
		}

		return messageTypeRenderer;
	}

	private TextColorCellRenderer getTextColorCellRenderer() {
		if (textColorCellRenderer == null)
			textColorCellRenderer = new TextColorCellRenderer();

		return textColorCellRenderer;
	}

	private InfoTableModel model;

	private InfoTableModel createModel(int columns) {
		InfoTableModel model = new InfoTableModel(columns, null);
		// The scroll is queued with invokeLater, so it runs after this model event has reached
		// every listener, the table included, and the new row exists in the view.
		model.addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(TableModelEvent event) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						scrollToLastRow();
					}
				});
			}
		});

		return model;
	}

    /**
     * A new default date-time formatter is made on each call and set to the JVM default zone, so
     * timestamps use local time and the default locale's format.
     */
    private String getTimeStamp() {
		Date date = new Date();
		DateFormat timeFormat = DateFormat.getDateTimeInstance();
		timeFormat.setTimeZone(TimeZone.getDefault());

		return timeFormat.format(date);
	}

	/**
	 * A negative slot means no prefix, and the public overloads pass -1 for that. Otherwise the
	 * high and low 16 bits of the lower 32 become two four-digit hex fields: 0x00010002 gives
	 * "0001 0002".
	 */
	private void print(Constants.MessageType msgType, String msg, long slot) {
		if (slot >= 0) {
			String slotid = String.format("%04X", (slot >> 16) & 0xffff);
			String slottype = String.format("%04X", slot & 0xffff);

			msg = Messages.getString("P11CAT.Message.Slot") + " " + slotid + " " + slottype + ": " + msg; //$NON-NLS-1$ //$NON-NLS-2$
		}

		// getCellRenderer, getToolTipText and save all rely on this column order: type, then
		// timestamp, then message.
		Object[] rowData = { msgType, getTimeStamp(), msg };
		model.addRow(rowData);

		// Only the new row is measured, so column widths can grow but never shrink as messages
		// arrive.
		adjustColumnWidthForLastRow();
	}

	public StatusTable() {
		setTableHeader(null);
		setFocusable(false);
		setRowSelectionAllowed(false);
		// The grid is painted in the background colour, which hides it.
		setGridColor(getBackground());
		// With auto-resize off, the preferred widths set by the column sizing are kept and the
		// table can scroll sideways.
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		model = createModel(3);
		setModel(model);
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		if (column == 0)
			return getMessageTypeRenderer();
		else
			return getTextColorCellRenderer();
	}

	public void printInfo(String msg) {
		printInfo(msg, -1);
	}

	public void printInfo(String msg, long slot) {
		// save adds no line break of its own, so this newline is what ends each row in the file.
		msg += "\n"; //$NON-NLS-1$
		print(Constants.MessageType.INFO, msg, slot);
	}

	public void printError(String msg) {
		printError(msg, -1);
	}

	public void printError(String msg, long slot) {
		msg += "\n"; //$NON-NLS-1$
		print(Constants.MessageType.ERROR, msg, slot);
	}

	public void printException(Exception e) {
		printException(e, -1);
	}

	public void printException(Exception e, long slot) {
		StackTraceElement[] stack = e.getStackTrace();
		// Only the top stack frame and the message are kept, for example "Foo.run(Foo.java:10):
		// timeout" followed by a newline.
		String msg = stack[0].toString() + ": " + e.getMessage() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		print(Constants.MessageType.ERROR, msg, slot);
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		int rowIndex = rowAtPoint(e.getPoint());
		String tooltip = ""; //$NON-NLS-1$

		for (int i = 0; i < getColumnCount(); i++) {
			tooltip += getValueAt(rowIndex, i).toString() + "  "; //$NON-NLS-1$
		}

		return tooltip;
	}

	/**
	 * Rows are written tab-separated with no added line break; every row already ends with "\n"
	 * from printInfo, printError or printException. Write errors are reported into this same
	 * table, and close errors are ignored.
	 */
	public void save(File logfile) {
		BufferedWriter bw = null;

		try {
			bw = new BufferedWriter(new FileWriter(logfile));
			for (int row = 0; row < getRowCount(); row++) {
				// These casts match the row layout that print builds.
				Constants.MessageType msgType = (Constants.MessageType) getValueAt(row, 0);
				String timeStamp = (String) getValueAt(row, 1);
				String message = (String) getValueAt(row, 2);

				bw.write(msgType.toString() + "\t" + timeStamp + "\t - " + message); //$NON-NLS-1$
			}
		} catch (Exception e) {
			printException(e);
		} finally {
			try {
				if (bw != null)
					bw.close();
			} catch (Exception e) {}
		}

	}

	public void clear() {
		model.clear();
	}

}
