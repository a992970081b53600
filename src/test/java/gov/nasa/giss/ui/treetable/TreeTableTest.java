/*
 * Drives a TreeTable inside a TreeTablePanel on the Swing thread through run, using synthetic
 * mouse and key events, and checks rows, expansion, in-place renaming, listener events and the
 * painted drag marker. The second test uses TreeTableModel alone, off the Swing thread, to check
 * row counts, indent levels and renaming rules. The only shared state is frame_, which close
 * disposes after each test.
 */
package gov.nasa.giss.ui.treetable;

import static gov.nasa.giss.SwingTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.ui.event.TreeTableEvent;
import gov.nasa.giss.ui.event.TreeTableListener;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TreeTableTest {

	/**
	 * Set only by the first test; close checks for null because the model-only test never shows a
	 * window.
	 */
	private JFrame frame_;

	@AfterEach
	void close() throws Exception {
		run(() -> { if (frame_ != null) frame_.dispose(); });
	}

	/**
	 * Two columns whose values are built from the node's string form, so the test can expect "size
	 * of B" for row 1, column 1.
	 */
	private static class Model extends TreeTableModel {
		Model(TreeTableNode root) { super(root); }
		public int getColumnCount() { return 2; }
		public Object getValueAt(TreeTableNode node, int col) { return "size of " + node; }
	}

	/**
	 * Sends a button-1 press straight to the table, x pixels right of the left edge of column 0 in
	 * the given row and halfway down it, so no real pointer is needed; clicks sets the click
	 * count.
	 */
	private static void press(TreeTable t, int modifiers, int x, int row, int clicks) {
		Rectangle r = t.getCellRect(row, 0, false);
		t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				modifiers, r.x + x, r.y + r.height / 2, clicks, false, MouseEvent.BUTTON1));
	}

	/**
	 * Sends a key event with no modifiers and no character; the arrow checks send only releases,
	 * and Delete sends both a press and a release.
	 */
	private static void key(TreeTable t, int id, int code) {
		t.dispatchEvent(new KeyEvent(t, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	@Test
	void expandsRenamesNotifiesAndDrawsDragMarkers() throws Exception {
		run(() -> {
			TreeTableNode root = new TreeTableNode("root", true, false);
			TreeTableNode a = new TreeTableNode("A", true, true);
			TreeTableNode a1 = new TreeTableNode("a1");
			TreeTableNode b = new TreeTableNode("B", false, true);
			root.add(a);
			root.add(b);
			a.add(a1);
			a.add(new TreeTableNode("a2"));
			Model model = new Model(root);
			TreeTablePanel panel = new TreeTablePanel(model);
			TreeTable t = panel.getTreeTable();
			List<TreeTableEvent> events = new ArrayList<>();
			panel.addTreeTableListener(new TreeTableListener() {
				public void selectionMade(TreeTableEvent e) { events.add(e); }
				public void removalRequested(TreeTableEvent e) { events.add(e); }
				public void itemAdded(TreeTableEvent e) { }
				public void itemRemoved(TreeTableEvent e) { }
			});
			frame_ = new JFrame();
			frame_.add(panel);
			frame_.setSize(300, 200);
			frame_.setVisible(true);
			frame_.validate();

			// The root is expanded and hidden, so its children are the rows
			assertEquals(2, t.getRowCount());
			assertSame(a, t.getNodeForRow(0));
			assertEquals("size of B", t.getValueAt(1, 1));
			// Not editing: column -1 must not fail
			assertEquals(-1, t.getEditingRow());

			// A click on the triangle expands A, and the press is reported as a selection
			TreeTableCellRenderer r = (TreeTableCellRenderer) t.getColumnModel().getColumn(0).getCellRenderer();
			// Three pixels right of the disclosure x of A, so the press lands on the triangle and
			// not on its edge.
			int dx = r.getDisclosureX(t, a, null) + 3;
			press(t, InputEvent.BUTTON1_DOWN_MASK, dx, 0, 1);
			assertEquals(4, t.getRowCount());
			assertSame(a1, t.getNodeForRow(1));
			// a1 is one level deeper than A, so its icon must start further right.
			assertTrue(r.getIconX(t, a1, null) > r.getIconX(t, a, null));
			assertEquals(TreeTableEvent.SELECTION_MADE, events.get(0).getID());
			assertSame(a, events.get(0).getNode());
			assertSame(panel, events.get(0).getSource());

			// Left collapses the selected folder, Right expands it again
			t.setSelectedNode(a);
			key(t, KeyEvent.KEY_RELEASED, KeyEvent.VK_LEFT);
			assertEquals(2, t.getRowCount());
			// After the collapse, A is still the selected row, at 0.
			assertEquals(0, t.getSelectedRow());
			key(t, KeyEvent.KEY_RELEASED, KeyEvent.VK_RIGHT);
			assertEquals(4, t.getRowCount());
			assertTrue(t.isExpanded(0));

			// Alt-click on the text of B edits it in place
			int bRow = t.getRowForNode(b);
			press(t, InputEvent.BUTTON1_DOWN_MASK | InputEvent.ALT_DOWN_MASK, r.getTextX(t, b, null) + 4, bRow, 1);
			assertTrue(t.isEditing());
			TreeTableTextField tf = (TreeTableTextField) t.getEditorComponent();
			// The editor's offset equals the text x, so the typed text lines up with the drawn
			// label.
			assertEquals(r.getTextX(t, b, null), tf.getOffset());
			tf.setText("Bee");
			t.getCellEditor().stopCellEditing();
			assertEquals("Bee", b.getUserObject());
			// A plain click on a leaf's text does not edit
			press(t, InputEvent.BUTTON1_DOWN_MASK, r.getTextX(t, b, null) + 4, bRow, 2);
			assertTrue(!t.isEditing());

			// Delete asks the listeners once to remove the selected node
			t.setSelectedNode(b);
			events.clear();
			// Both a press and a release are sent, yet exactly one DELETE_REQUESTED event is
			// expected, so only one of the two may fire it.
			key(t, KeyEvent.KEY_PRESSED, KeyEvent.VK_DELETE);
			key(t, KeyEvent.KEY_RELEASED, KeyEvent.VK_DELETE);
			assertEquals(1, events.size());
			assertEquals(TreeTableEvent.DELETE_REQUESTED, events.get(0).getID());
			assertSame(b, events.get(0).getNode());

			// A drag marker is drawn over the row it is set for
			t.clearSelection();
			BufferedImage plain = paint(panel);
			panel.setDragHighlight(1, TreeTablePanel.DragMode.ONTO);
			BufferedImage marked = paint(panel);
			// The cell rectangle is in table coordinates, but the images are painted from the
			// panel, so its top is converted into panel coordinates before sampling.
			int y = SwingUtilities.convertRectangle(t, t.getCellRect(1, 0, false), panel).y;
			int diffs = 0;
			for (int x = 0; x < panel.getWidth(); x++) {
				if (plain.getRGB(x, y) != marked.getRGB(x, y)) diffs++;
			}
			// More than 20 differing pixels along that line count as a drawn marker; the count is
			// the failure message.
			assertTrue(diffs > 20, "" + diffs);
		});
	}

	/**
	 * Paints the panel into an offscreen ARGB image of its current size, so the panel must already
	 * be laid out with a nonzero size, or BufferedImage throws.
	 */
	private static BufferedImage paint(TreeTablePanel p) {
		BufferedImage img = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_ARGB);
		p.paint(img.getGraphics());
		return img;
	}

	@Test
	void modelRowsFollowRootVisibilityAndCollapsedAncestors() {
		TreeTableNode root = new TreeTableNode("root", true, false);
		TreeTableNode a = new TreeTableNode("A", true, false);
		TreeTableNode a1 = new TreeTableNode("a1", true, false);
		root.add(a);
		a.add(a1);
		a1.add(new TreeTableNode("x"));
		Model m = new Model(root);
		// Only the root shows, because nothing is expanded yet.
		assertEquals(1, m.getRowCount());
		// Column 0 reports TreeTableModel.class and an out-of-range column reports Object.
		assertEquals(Object.class, m.getColumnClass(-1));
		assertSame(TreeTableModel.class, m.getColumnClass(0));
		// Expanding a hidden node only remembers it; it shows once its parent opens
		m.expandNode(a1);
		assertEquals(1, m.getRowCount());
		m.expandNode(root);
		m.expandNode(a);
		// Rows are root, A, a1 and x: the earlier expansion of a1 now takes effect.
		assertEquals(4, m.getRowCount());
		assertEquals(2, m.getIndentLevel(a1));
		m.setRootVisible(false);
		assertEquals(3, m.getRowCount());
		// Hiding the root lowers every indent by one, from 2 to 1 for a1.
		assertEquals(1, m.getIndentLevel(a1));
		// Only rows 0 to 2 exist now, so row 3 gives null.
		assertNull(m.getNodeForRow(3));
		// Only editable nodes are renamed
		m.setValueAt("new", 0, 0);
		assertEquals("A", a.getUserObject());
		m.collapseNode(root);
		// Collapsing the hidden root leaves no rows at all.
		assertEquals(0, m.getRowCount());
	}
}
