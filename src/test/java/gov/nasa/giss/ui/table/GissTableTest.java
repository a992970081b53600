/*
 * Checks GissTable and its row header in a real frame: themed striped backgrounds and header
 * painting, selection helpers that scroll into view, copying to the clipboard, a run under Nimbus,
 * and mouse selection through the column and row headers. showTable builds the same 30 by 8 table
 * for each test and gives one TableRowHeader both to the table and to the scroll pane. It stores
 * the frame so the AfterEach hook can dispose of it. Every test body runs on the Swing thread
 * through SwingTestSupport.run.
 */
package gov.nasa.giss.ui.table;

import static gov.nasa.giss.SwingTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GissTableTest {

	/**
	 * Set by showTable and disposed of after each test; it stays null if a test fails before a
	 * table is shown.
	 */
	private JFrame frame_;

	@AfterEach
	void close() throws Exception {
		run(() -> { if (frame_ != null) frame_.dispose(); });
	}

	/** 30 rows by 8 columns of 80 px, in a scroll pane of about 250 by 120, with a row header. */
	private GissTable showTable() {
		DefaultTableModel model = new DefaultTableModel(30, 8);
		String[] labels = new String[30];
		for (int r = 0; r < 30; r++) {
			labels[r] = String.valueOf(r + 1);
			for (int c = 0; c < 8; c++) model.setValueAt("r" + r + "c" + c, r, c);
		}
		GissTable table = new GissTable(model);
		// With auto resize off, the columns keep 80 px each, 640 px in all, which is wider than
		// the 250-px view, so column 7 can only be reached by scrolling.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		for (int c = 0; c < 8; c++) table.getColumnModel().getColumn(c).setPreferredWidth(80);
		TableRowHeader header = new TableRowHeader(table, new TableRowHeaderModel(labels));
		// The header is given to the table as well as to the scroll pane; getTableRowHeader, row
		// heights and row-header selection in the tests depend on that link.
		table.setTableRowHeader(header);
		JScrollPane sp = new JScrollPane(table);
		sp.setRowHeaderView(header);
		sp.setPreferredSize(new Dimension(250, 120));
		frame_ = new JFrame();
		frame_.add(sp);
		frame_.pack();
		frame_.setVisible(true);
		return table;
	}

	/**
	 * Builds a left-button event with a click count of 1 at p, to be dispatched straight to the
	 * component.
	 */
	private static MouseEvent mouse(Component c, int id, Point p) {
		return new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
				p.x, p.y, 1, false, MouseEvent.BUTTON1);
	}

	@Test
	void showsThemedTableSelectsScrollsAndCopies() throws Exception {
		run(() -> {
			GissTable t = showTable();
			TableTheme theme = t.getTheme();
			// The table's parent is the viewport, whose parent is the scroll pane.
			JScrollPane sp = (JScrollPane) t.getParent().getParent();

			// Striped rows and themed headers and corners
			// The renderer is shared, so each colour is read right after its row is prepared.
			Color b0 = t.prepareRenderer(t.getCellRenderer(0, 0), 0, 0).getBackground();
			Color b1 = t.prepareRenderer(t.getCellRenderer(1, 0), 1, 0).getBackground();
			assertEquals(theme.getBackground(0), b0);
			assertEquals(theme.getBackground(1), b1);
			// Rows 0 and 1 must differ, or the two equality checks above would pass without
			// showing any striping.
			assertNotEquals(b0, b1);
			// A null theme falls back to the look and feel's colours
			t.setTheme(null);
			assertEquals(UIManager.getColor("Table.background"),
					t.prepareRenderer(t.getCellRenderer(1, 0), 1, 0).getBackground());
			t.setTheme(theme);
			assertTrue(t.getTableHeader().getDefaultRenderer() instanceof ColumnHeaderRenderer);
			assertTrue(t.getRowHeaderRenderer(0) instanceof RowHeaderRenderer);
			assertTrue(sp.getCorner(JScrollPane.UPPER_LEFT_CORNER) instanceof ColumnHeaderRenderer);
			assertEquals(t.getRowHeight(), t.getTableRowHeader().getRowHeight());

			// The column header paints the unselected gradient of the header theme
			JTableHeader th = t.getTableHeader();
			BufferedImage img = new BufferedImage(th.getWidth(), th.getHeight(), BufferedImage.TYPE_INT_RGB);
			th.paint(img.getGraphics());
			// Only the blue byte at x 40, mid-height, is compared, against the blues of the bottom
			// and top unselected colours with 2 levels of slack either way.
			int gray = img.getRGB(40, th.getHeight() / 2) & 0xff;
			TableHeaderTheme ht = theme.getHeaderTheme();
			assertTrue(gray >= ht.getColor(TableHeaderTheme.ThemeKey.UNSELECTED_BOTTOM_COLOR).getBlue() - 2
					&& gray <= ht.getColor(TableHeaderTheme.ThemeKey.UNSELECTED_TOP_COLOR).getBlue() + 2, "" + gray);

			// Selecting rows and columns scrolls the last one into view
			t.selectRows(20, 21);
			assertArrayEquals(new int[] {20, 21}, t.getSelectedRows());
			// Row 21 lies below the 120-pixel view, so selectRows must have scrolled for this to
			// hold.
			assertTrue(rowShown(t, 21));
			t.selectColumns(6, 7);
			assertArrayEquals(new int[] {6, 7}, t.getSelectedColumns());
			Rectangle r7 = t.getCellRect(0, 7, true);
			Rectangle vis = t.getVisibleRect();
			// Column 7 starts at 560 px, beyond the first view, so this checks horizontal
			// scrolling.
			assertTrue(vis.x <= r7.x && vis.x + vis.width >= r7.x + r7.width);

			// Copy puts the selected cells on the clipboard as tab-separated text
			t.selectRows(2, 3);
			// The copy action is taken from the action map and invoked directly, without a key
			// press.
			t.getActionMap().get("copy").actionPerformed(
					new ActionEvent(t, ActionEvent.ACTION_PERFORMED, "copy"));
			String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard()
					.getData(DataFlavor.stringFlavor);
			assertTrue(text.startsWith("r2c0\tr2c1\t"), text);
			// Rows are separated by newlines and cells by tabs.
			assertTrue(text.contains("\nr3c0\t"), text);
		});
	}

	@Test
	void selectionAndRowHeaderPaintUnderNimbus() throws Exception {
		LookAndFeel laf = UIManager.getLookAndFeel();
		UIManager.setLookAndFeel(new NimbusLookAndFeel());
		try {
			run(() -> {
				GissTable t = showTable();
				TableRowHeader h = t.getTableRowHeader();
				// A selected cell takes the table's selection color (Nimbus has no
				// Table.selectionBackground default)
				t.setRowSelectionInterval(2, 2);
				assertEquals(t.getSelectionBackground(), t.prepareRenderer(t.getCellRenderer(2, 0), 2, 0).getBackground());
				// The label UI had a class ID Synth has no region for, and painting threw
				h.paint(new BufferedImage(h.getWidth(), h.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
				// The widest label fits with the borders the renderer adds in a window
				Component c = h.prepareRenderer(h.getCellRenderer(29, 0), 29, 0);
				// Row 29 carries the widest label, "30".
				assertTrue(c.getPreferredSize().width <= h.getColumnModel().getColumn(0).getWidth());
			});
		} finally {
			UIManager.setLookAndFeel(laf);
		}
	}

	/**
	 * True when the first cell of the row lies wholly within the visible area vertically.
	 */
	private static boolean rowShown(JTable t, int row) {
		Rectangle r = t.getCellRect(row, 0, true);
		Rectangle vis = t.getVisibleRect();
		return vis.y <= r.y && vis.y + vis.height >= r.y + r.height;
	}

	@Test
	void headerDragSelectsColumnsUnlessSelectionIsOneRow() throws Exception {
		run(() -> {
			GissTable t = showTable();
			JTableHeader th = t.getTableHeader();
			ColumnHeaderRenderer chr = (ColumnHeaderRenderer) th.getDefaultRenderer();
			int y = th.getHeight() / 2;

			// Default JTable settings allow no column selection: header clicks do nothing
			th.dispatchEvent(mouse(th, MouseEvent.MOUSE_PRESSED, new Point(120, y)));
			th.dispatchEvent(mouse(th, MouseEvent.MOUSE_RELEASED, new Point(120, y)));
			assertEquals(0, t.getSelectedRowCount());
			// {-1, -1} is the renderer's value for no marked columns.
			assertArrayEquals(new int[] {-1, -1}, chr.getSelectedColumns());

			t.setCellSelectionEnabled(true);
			th.dispatchEvent(mouse(th, MouseEvent.MOUSE_PRESSED, new Point(120, y)));
			th.dispatchEvent(mouse(th, MouseEvent.MOUSE_DRAGGED, new Point(200, y)));
			th.dispatchEvent(mouse(th, MouseEvent.MOUSE_RELEASED, new Point(200, y)));
			assertArrayEquals(new int[] {1, 2}, t.getSelectedColumns());
			// A header drag selects every row of the dragged columns, 30 rows of columns 1 and 2,
			// and the header renderer marks the same range.
			assertEquals(30, t.getSelectedRowCount());
			assertArrayEquals(new int[] {1, 2}, chr.getSelectedColumns());

			// A press in the body clears the header marks
			t.dispatchEvent(mouse(t, MouseEvent.MOUSE_PRESSED, new Point(10, 5)));
			assertArrayEquals(new int[] {-1, -1}, chr.getSelectedColumns());

			// With one-row selection a header click would select only one row: ignored
			t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			t.clearSelection();
			th.dispatchEvent(mouse(th, MouseEvent.MOUSE_PRESSED, new Point(120, y)));
			th.dispatchEvent(mouse(th, MouseEvent.MOUSE_RELEASED, new Point(120, y)));
			assertEquals(0, t.getSelectedRowCount());

			// Row header drag selects whole rows
			TableRowHeader rh = t.getTableRowHeader();
			t.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			int h = t.getRowHeight();
			// y h + 2 lies in row 1 and y 2h + 2 in row 2, so the drag covers rows 1 and 2.
			rh.dispatchEvent(mouse(rh, MouseEvent.MOUSE_PRESSED, new Point(5, h + 2)));
			rh.dispatchEvent(mouse(rh, MouseEvent.MOUSE_DRAGGED, new Point(5, 2 * h + 2)));
			rh.dispatchEvent(mouse(rh, MouseEvent.MOUSE_RELEASED, new Point(5, 2 * h + 2)));
			assertArrayEquals(new int[] {1, 2}, t.getSelectedRows());
			assertArrayEquals(new int[] {1, 2}, ((RowHeaderRenderer) t.getRowHeaderRenderer(0)).getSelectedRows());
		});
	}
}
