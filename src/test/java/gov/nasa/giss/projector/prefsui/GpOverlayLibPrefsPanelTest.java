/*
 * Walks the overlay library of the Preferences window through adding, dropping, removing and
 * deleting overlay files. Each step is checked in three places: the shared OverlayResourceList,
 * the panel's table, and the overlay choices of an open map window. The single test runs in order,
 * because each step depends on the entries and the auto-import setting left by the one before.
 * File dialogs are opened with invokeLater so that choose, on the test thread, can find the
 * chooser and approve it. Rows are selected and Delete is pressed with synthetic events, and a
 * drop is made with FileDrop.
 */
package gov.nasa.giss.projector.prefsui;

import static gov.nasa.giss.SwingTestSupport.all;
import static gov.nasa.giss.SwingTestSupport.call;
import static gov.nasa.giss.SwingTestSupport.inDialog;
import static gov.nasa.giss.SwingTestSupport.run;
import static gov.nasa.giss.SwingTestSupport.waitFor;
import static gov.nasa.giss.projector.GpTestSupport.menuItem;
import static gov.nasa.giss.projector.GpTestSupport.openMapFrame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.map.overlay.OverlayResourceList;
import gov.nasa.giss.projector.map.GpMapFrame;
import gov.nasa.giss.projector.util.GpParameterKeys;
import gov.nasa.giss.projector.util.GpUtils;
import gov.nasa.giss.util.ResourceListEntry.LocType;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import net.renvovel.ui.PlusMinus;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The overlay library of the Preferences window (needs a display).
 */
class GpOverlayLibPrefsPanelTest {

	@BeforeAll
	static void useTempHome() throws Exception {
		// A temporary home means library copies and preferences land in a fresh directory.
		System.setProperty("user.home", Files.createTempDirectory("gpoverlayhome").toString());
	}

	@Test
	void addDropAndRemoveOverlaysWithAndWithoutAutoImport() throws Exception {
		Path dir = Files.createTempDirectory("gpoverlays");
		File plus = writeCno(dir.resolve("plus_coast.cno"));
		File menu = writeCnob(dir.resolve("menu_coast.cnob"));
		File dropped = writeCno(dir.resolve("dropped_coast.cno"));
		// The panel and the map both read this list, and its indexes are the table's row numbers,
		// as the getValueAt check shows.
		OverlayResourceList list = GpUtils.getOverlayResourceList();

		GpMapFrame map = openMapFrame();
		run(() -> menuItem(map, "preferences").doClick());
		GpPreferencesFrame prefs = call(GpPreferencesFrame::getSharedInstance);
		assertTrue(call(prefs::isShowing));
		GpOverlayLibPrefsPanel panel = all(prefs, GpOverlayLibPrefsPanel.class).get(0);
		PlusMinus pm = all(panel, PlusMinus.class).get(0);
		JTable table = all(panel, JTable.class).get(0);
		JCheckBox autoImport = all(panel, JCheckBox.class).get(0);
		// Auto-import is forced off first, whatever the preference held, so the first file added
		// is not copied.
		run(() -> { if (autoImport.isSelected()) autoImport.doClick(); });

		// "+" with auto-import off: listed where it is, and offered in the map window.
		SwingUtilities.invokeLater(() -> pm.doClick(PlusMinus.PLUS));
		choose(plus);
		int row = index(list, plus.getName());
		// OTHER means the entry points at the file where it already is.
		assertEquals(LocType.OTHER, list.getLocType(row));
		assertEquals(plus.getName(), call(() -> table.getValueAt(row, 0)));
		assertTrue(call(() -> overlayChoices(map).contains(plus.getName())));

		// File > Open Overlay with auto-import on: copied into the user's library folder.
		run(autoImport::doClick);
		SwingUtilities.invokeLater(() ->
			menuItem(map, "open-overlay").doClick());
		choose(menu);
		// With auto-import on, the file is copied under the same name into the directory the list
		// reports.
		File copy = new File(list.getAppSupportDirectory(), menu.getName());
		assertTrue(copy.isFile());
		assertEquals(LocType.USERLIB, list.getLocType(index(list, menu.getName())));

		// A file dropped on the table.
		run(() -> panel.drop(new FileDrop(table, dropped)));
		assertEquals(LocType.USERLIB, list.getLocType(index(list, dropped.getName())));
		assertTrue(call(() -> overlayChoices(map).contains(dropped.getName())));

		// "-" removes the selected entry, also from the map that draws it; Delete removes a
		// library entry and its file.
		JComboBox<?> slot2 = all(map, JComboBox.class).stream()
			.filter(c -> c.getItemCount() > 0 && "None".equals(c.getItemAt(0))).skip(1).findFirst().get();
		// slot2 is the second combo box whose first item is "None", and it drives OVERLAY_NAME[1].
		run(() -> slot2.setSelectedItem(plus.getName()));
		assertEquals(plus.getName(), call(() -> map.getMap().getSettings().get(GpParameterKeys.OVERLAY_NAME[1])));
		// Row indexes are looked up again each time, because removals shift the rows.
		run(() -> clickRow(table, index(list, plus.getName())));
		run(() -> pm.doClick(PlusMinus.MINUS));
		// index returns -1 once the name is gone from the list.
		assertEquals(-1, index(list, plus.getName()));
		assertEquals("", call(() -> map.getMap().getSettings().get(GpParameterKeys.OVERLAY_NAME[1])));
		// When its overlay is removed, the map's slot falls back to None as well as having its
		// setting cleared.
		assertEquals("None", call(slot2::getSelectedItem));
		run(() -> {
			clickRow(table, index(list, menu.getName()));
			// Delete on a library entry also removes the copied file, which the copy.exists check
			// below confirms.
			pressDelete(table);
		});
		assertEquals(-1, index(list, menu.getName()));
		assertFalse(copy.exists());
		assertFalse(call(() -> overlayChoices(map).contains(menu.getName())));

		// A bundled overlay cannot be removed: "-" is disabled and Delete leaves it.
		int builtin = index(list, "MWDB_Coasts_Lakes_3.cnob");
		assertEquals(LocType.BUILTIN, list.getLocType(builtin));
		run(() -> clickRow(table, builtin));
		// While a built-in row is selected, the minus button must be disabled.
		assertFalse(call(() -> pm.isIconEnabled(PlusMinus.MINUS)));
		run(() -> pressDelete(table));
		assertTrue(index(list, "MWDB_Coasts_Lakes_3.cnob") >= 0);

		run(() -> {
			// Clean-up: the dropped library entry is removed along with its file (checked below),
			// auto-import is switched back off from the state set earlier, and both windows are
			// closed.
			clickRow(table, index(list, dropped.getName()));
			pm.doClick(PlusMinus.MINUS);
			autoImport.doClick();
			prefs.setVisible(false);
			map.dispose();
		});
		assertFalse(new File(list.getAppSupportDirectory(), dropped.getName()).exists());
	}

	/** A drop of one file, without a drag source. */
	@SuppressWarnings("serial")
	private static final class FileDrop extends DropTargetDropEvent {
		/**
		 * The only file this drop carries.
		 */
		private final File file_;

		FileDrop(Component target, File file) {
			// A new DropTarget on the component supplies the context the event needs. The drop is
			// at (1,1), with copy as both the drop action and the source actions.
			super(new DropTarget(target, null).getDropTargetContext(), new Point(1, 1),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY);
			file_ = file;
		}

		@Override
		public Transferable getTransferable() {
			// Offers only the Java file-list flavour and returns the one-file list whatever
			// flavour is asked for.
			return new Transferable() {
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] { DataFlavor.javaFileListFlavor };
				}

				public boolean isDataFlavorSupported(DataFlavor f) {
					return DataFlavor.javaFileListFlavor.equals(f);
				}

				public Object getTransferData(DataFlavor f) {
					return List.of(file_);
				}
			};
		}

		/**
		 * acceptDrop, rejectDrop and dropComplete do nothing, because there is no drag source to
		 * answer.
		 */
		@Override
		public void acceptDrop(int action) { }

		@Override
		public void rejectDrop() { }

		@Override
		public void dropComplete(boolean success) { }
	}

	private static File writeCno(Path p) throws Exception {
		// A comment line followed by three lines of two numbers each.
		Files.writeString(p, "# test\n-10 50\n0 52\n10 50\n");
		return p.toFile();
	}

	private static File writeCnob(Path p) throws Exception {
		// The binary form: the CNOB tag, three ints, then the same six numbers writeCno uses,
		// written as big-endian floats by DataOutputStream.
		try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(p))) {
			out.writeBytes("CNOB");
			out.writeInt(1);
			out.writeInt(1);
			out.writeInt(3);
			for (float v : new float[] { -10, 50, 0, 52, 10, 50 })
				out.writeFloat(v);
		}
		return p.toFile();
	}

	/** Press and release the mouse on a row, as a user selecting it. */
	private static void clickRow(JTable table, int row) {
		// The press lands 2 pixels inside the row's first cell, so the table's own mouse handling
		// selects the row.
		Rectangle r = table.getCellRect(row, 0, true);
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(),
				InputEvent.BUTTON1_DOWN_MASK, r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1));
	}

	/** The Delete key, straight to the table's key listeners (focus is unreliable here). */
	private static void pressDelete(JTable table) {
		// The event is a KEY_RELEASED because the listeners are called through keyReleased.
		KeyEvent e = new KeyEvent(table, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
			KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener l : table.getKeyListeners())
			l.keyReleased(e);
	}

	private static int index(OverlayResourceList list, String name) {
		// A linear search by exact name that returns -1 when the name is absent.
		for (int i = 0; i < list.getSize(); i++)
			if (list.getName(i).equals(name))
				return i;
		return -1;
	}

	/** Pick a file in the open dialog that is showing. */
	private static void choose(File f) throws Exception {
		// Waits for a JFileChooser inside a dialog; null means none appeared.
		JFileChooser fc = waitFor(() -> inDialog(JFileChooser.class));
		assertNotNull(fc, "no file dialog");
		run(() -> { fc.setSelectedFile(f); fc.approveSelection(); });
		// The empty run follows the approval so that the checks come after the approval's work on
		// the event queue.
		run(() -> { });
	}

	private static List<String> overlayChoices(GpMapFrame map) {
		List<String> names = new ArrayList<>();
		for (JComboBox<?> c : all(map, JComboBox.class)) {
			// The first combo box whose first item is "None" is taken as the overlay list, and
			// only that one is read.
			if (c.getItemCount() > 0 && "None".equals(c.getItemAt(0))) {
				for (int i = 0; i < c.getItemCount(); i++)
					names.add(String.valueOf(c.getItemAt(i)));
				break;
			}
		}
		return names;
	}
}
