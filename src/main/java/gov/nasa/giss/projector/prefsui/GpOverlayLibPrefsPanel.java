/*
 * Preferences panel for the overlay library: a table of overlays, a plus/minus widget, and a
 * checkbox bound to the "file:autoimport.overlays" preference. Overlays are added through the plus
 * button's open dialog or by dropping files on the table, and both paths go to
 * GpFileUtils.loadOverlay. Overlays are removed through the minus button or the delete, backspace
 * and cut keys, and all of these go to deletionRequested, which removes only user-library or other
 * entries from the shared OverlayResourceList. Nearly every event ends in refreshPrivate, which
 * copies the stored preference into the checkbox and enables minus only when the selected row is
 * removable.
 */
package gov.nasa.giss.projector.prefsui;

import gov.nasa.giss.io.FileUtils;
import gov.nasa.giss.map.overlay.OverlayFilenameFilter;
import gov.nasa.giss.map.overlay.OverlayResourceList;
import gov.nasa.giss.projector.io.GpFileUtils;
import gov.nasa.giss.projector.ui.GpFrame;
import gov.nasa.giss.projector.ui.GpGuiConstants;
import gov.nasa.giss.projector.util.GpUtils;
import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.util.ResourceListEntry;

import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import net.renvovel.ui.FGConstraint;
import net.renvovel.ui.FlexingGridLayout;
import net.renvovel.ui.PlusMinus;

/**
 * The panel is its own drop listener; createLayout registers it on the table's scroll pane.
 */
public class GpOverlayLibPrefsPanel extends GpAbstractPrefsPanel
                                    implements DropTargetListener
{
    private JScrollPane ppanel_;
    private GpOverlayLibTable table_;
    private PlusMinus pmwidget_;
    private JCheckBox autoimportCB_;
    /**
     * Keystroke that the table's input map binds to the shared cut action, found in
     * attachListeners; if no binding exists it stays null and cut-to-delete is off.
     */
    private KeyStroke cutKS_;
    /**
     * Both borders wrap the scroll pane's own border inside an outer focused or unfocused border,
     * so only the outer ring changes while a drag is over the table.
     */
    private Border focusedTableBorder_;
    private Border unfocusedTableBorder_;
    
    public GpOverlayLibPrefsPanel()
    {
        // Layout must run first, because attachListeners registers on the widgets and the table
        // created there.
        createLayout();
        attachListeners();
    }
    
    private void createLayout()
    {
        autoimportCB_ = new JCheckBox("Always import new overlays into " +
                                      "library for future use", false);
        
        ppanel_ = createTable();
        Border originalBorder = ppanel_.getBorder();
        focusedTableBorder_ = new CompoundBorder(GpGuiConstants.FOCUSED_BORDER,
                                                 originalBorder);
        unfocusedTableBorder_ =
            new CompoundBorder(GpGuiConstants.UNFOCUSED_BORDER, originalBorder);
        ppanel_.setBorder(unfocusedTableBorder_);

        // Makes drops over the scroll pane reach the DropTargetListener methods at the end of this
        // class.
        GuiUtils.makeRecursiveDropTarget(ppanel_, this);

        pmwidget_ = new PlusMinus();		
        pmwidget_.setMaximumSize(pmwidget_.getPreferredSize());
        pmwidget_.setIconEnabled(PlusMinus.MINUS, false);    // Minus starts disabled
        
        JLabel builtInText = new JLabel("Built-in overlays cannot be removed.");
        GuiUtils.setSizeSmall(builtInText);
        
        FlexingGridLayout layout = new FlexingGridLayout(2, 3, 8, 2);
        // Large weights on row 1 and column 1 let the table's row and the label's column take up
        // most of the extra space.
        layout.setRowWeight(1, 9999.f);
        layout.setColumnWeight(1, 9999.f);
        setLayout(layout);
        setBorder(GpGuiConstants.PREF_BORDER);
        add(autoimportCB_, new FGConstraint(0, 0, 2, 1, 0, .5));
        add(ppanel_, new FGConstraint(0, 1, 2, 1, true));
        add(pmwidget_, new FGConstraint(0, 2, 0, .5));
        add(builtInText, new FGConstraint(1, 2, 1, .5));
    }
    
    private JScrollPane createTable()
    {
        GpOverlayLibTableModel tableModel = new GpOverlayLibTableModel();
        table_ = new GpOverlayLibTable(tableModel);
        JScrollPane scrollPane = new JScrollPane(table_);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setOpaque(false);
        // This runs during construction, before any child is added, so the minimum width is half
        // the panel's preferred width at that moment.
        scrollPane.setMinimumSize(new Dimension(getPreferredSize().width / 2, 160));
        return scrollPane;
    }
    
    private void attachListeners()
    {
        autoimportCB_.addItemListener(e  -> {
            // refreshPrivate sets the checkbox from the stored preference, and this guard keeps
            // that programmatic change from being written back as a user edit; refreshing_ and
            // prefs_ come from the base class.
            if (refreshing_) {
                return;
            }
            prefs_.setBoolean("file:autoimport.overlays", autoimportCB_.isSelected());
        });
        
        // 2000 is the plus action, 2001 the minus action
        pmwidget_.addActionListener(e -> {
            if (e.getID() == PlusMinus.PLUS) {
                // The cast requires the panel to sit inside a GpFrame; when the dialog returns
                // null, nothing is loaded.
                GpFrame frame = (GpFrame)getTopLevelAncestor();
                File file = GpFileUtils.showOpenOverlayDialog(frame);
                if (file != null) {
                    GpFileUtils.loadOverlay(frame, file);
                }
            } else if (e.getID() == PlusMinus.MINUS) {
                int row = table_.getSelectedRow();
                // Selection is cleared before removal so no selection is left pointing at a
                // shifted row; with nothing selected, row is -1 and deletionRequested only
                // refreshes.
                table_.getSelectionModel().clearSelection();
                deletionRequested(row);
            }
            // Runs after both actions so the minus icon matches the new list and selection.
            refreshPrivate();
        });
        
        // Any model change re-evaluates whether minus should be enabled.
        table_.getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e)
            {
                refreshPrivate();
            }
        });
        
        // Presses, releases and clicks can all change the selected row, so each one refreshes the
        // minus icon.
        table_.addMouseListener(new MouseAdapter() 
        {
            @Override
            public void mousePressed(MouseEvent e) 
            {
                refreshPrivate();
            }
            
            @Override
            public void mouseReleased(MouseEvent e) 
            {
                refreshPrivate();
            }
            
            @Override
            public void mouseClicked(MouseEvent e) 
            {
                refreshPrivate();
            }
        });
        
        // Find the keystroke bound to the cut action so it can be used to delete a row
        // of the table. TransferHandler.getCutAction() only returns the action instance,
        // so look up the key under which it's mapped first.
        Action cut = TransferHandler.getCutAction();
        ActionMap actionMap = table_.getActionMap();
        Object cutKey = null;
        // The comparison is by identity: the table's action map must hold the exact instance that
        // TransferHandler returns.
        for (Object key : actionMap.allKeys()) {
            Action action = actionMap.get(key);
            if (action == cut) {
                cutKey = key;
                break;
            }
        }
        // Second step: find the keystroke whose input-map entry equals that key; if cutKey stayed
        // null, nothing matches and cutKS_ remains null.
        InputMap inputMap = table_.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        for (KeyStroke ks : inputMap.allKeys()) {
            Object mappedKey = inputMap.get(ks);
            if (mappedKey.equals(cutKey)) {
                cutKS_ = ks;
                break;
            }
        }
        
        table_.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e)
            {
                // The row is read first; it is -1 when nothing is selected, and deletionRequested
                // ignores that value.
                int row = table_.getSelectedRow();
                
                // Make the keystroke
                KeyStroke ks = KeyStroke.getKeyStrokeForEvent(e);

                // Check for "cut" -- i.e., CMD-X or similar -- and if found delete selected rows.
                if ((cutKS_ != null) && ks.equals(cutKS_)) {
                    deletionRequested(row);
                }
            }

            @Override
            public void keyReleased(KeyEvent e)
            {
                // The same row lookup as on key press; deletion checks are split between press and
                // release.
                int row = table_.getSelectedRow();
                
                // Make the keystroke
                KeyStroke ks = KeyStroke.getKeyStrokeForEvent(e);

                // Check for delete and backspace. If no modifier keys down, delete selected rows.
                // Otherwise also support the JVM's cut keystroke.
                if (((e.getKeyCode() == KeyEvent.VK_BACK_SPACE) ||
                     (e.getKeyCode() == KeyEvent.VK_DELETE)) &&
                    (e.getModifiers() == 0))
                {
                    deletionRequested(row);
                } else if ((cutKS_ != null) && ks.equals(cutKS_)) {
                    deletionRequested(row);
                }
            }
        });
    }
    
    /**
     * The table row index is used directly as the list index, so the table and the
     * OverlayResourceList must share row order; the widgets are refreshed whether or not anything
     * was removed.
     */
    private void deletionRequested(int index)
    {
        OverlayResourceList list = GpUtils.getOverlayResourceList();
        // Only a selected removable overlay is removed; built-ins stay.
        if (index >= 0 && isRemovable(list.getLocType(index))) {
            list.remove(index);
        }
        refreshPrivate();
    }

    /** Only user-library and other overlays are removable; built-ins (and null) are not. */
    private static boolean isRemovable(ResourceListEntry.LocType loctype)
    {
        // Only these two location types pass, so any other type, or null from a failed lookup,
        // counts as not removable.
        return (loctype == ResourceListEntry.LocType.USERLIB) ||
            (loctype == ResourceListEntry.LocType.OTHER);
    }
    
    @Override
    public void refresh()
    {
        refreshPrivate();
    }
    
    private void refreshPrivate()
    {
        // While refreshing_ is set, the checkbox listener skips its preference write; the flag is
        // cleared at the end so later user toggles are saved.
        refreshing_ = true;
        autoimportCB_.setSelected(prefs_.getBoolean("file:autoimport.overlays"));
        
        pmwidget_.setIconEnabled(PlusMinus.PLUS, true);   // Plus is always enabled
        
        // Minus is enabled only if the selected overlay is in the user library or elsewhere
        int row = table_.getSelectedRow();
        if (row >= 0) {
            OverlayResourceList list = GpUtils.getOverlayResourceList();
            ResourceListEntry.LocType loctype = null;
            // Any exception from getLocType leaves loctype null, and isRemovable(null) is false,
            // so minus ends up disabled.
            try {
                loctype = list.getLocType(row);
            } catch (Exception e) {
                // ignore
            }
            // Built-ins keep minus disabled.
            if (isRemovable(loctype))
            {
                pmwidget_.setIconEnabled(PlusMinus.MINUS, true);
            } else {
                pmwidget_.setIconEnabled(PlusMinus.MINUS, false);
            }
        } else {
            pmwidget_.setIconEnabled(PlusMinus.MINUS, false);
        }

        refreshing_ = false;
    }
    
    // DropTargetListener methods ***************************************************************

    public void dragEnter(DropTargetDragEvent e)
    {
        // Only file-list drags are accepted, and only as copies; the focused border marks the
        // table as the target, while other flavors are rejected and leave the border unchanged.
        if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            e.acceptDrag(DnDConstants.ACTION_COPY);
            ppanel_.setBorder(focusedTableBorder_);
            repaint();
        } else {
            e.rejectDrag();
        }
    }

    public void dragOver(DropTargetDragEvent e)
    {
        // Repeated on every drag motion so acceptance and the highlight persist while the pointer
        // moves.
        if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            e.acceptDrag(DnDConstants.ACTION_COPY);
            ppanel_.setBorder(focusedTableBorder_);
            repaint();
        } else {
            e.rejectDrag();
        }
    }

    public void dragExit(DropTargetEvent e)
    {
        // Restores the plain border when the drag leaves without dropping.
        ppanel_.setBorder(unfocusedTableBorder_);
        repaint();
    }

    public void dropActionChanged(DropTargetDragEvent e)
    {
        // Switches to the focused border without checking the data flavor again.
        ppanel_.setBorder(focusedTableBorder_);
        repaint();
    }

    /**
     * Keeps only the files that OverlayFilenameFilter accepts and loads each one with this panel
     * as parent; for example, if three files are dropped and the filter accepts two, those two are
     * loaded and the third is skipped. Skipped files produce no message, and the drop still
     * reports success even if nothing was loaded.
     */
    public void drop(DropTargetDropEvent e)
    {
        Transferable transferable = e.getTransferable();
        if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            e.acceptDrop(DnDConstants.ACTION_COPY);
            List<File> droplist = FileUtils.getTransferredFileList(transferable);
            if (droplist != null) {
                ArrayList<File> addlist = new ArrayList<File>();
                for (File f : droplist) {
                    if (OverlayFilenameFilter.isOverlayName(f)) {
                        addlist.add(f);
                    }
                }
                if (!addlist.isEmpty()) {
                    File[] files = addlist.toArray(new File[addlist.size()]);
                    for (File f : files) GpFileUtils.loadOverlay(this, f);
                }
            }
            e.dropComplete(true);
            repaint();
        } else {
            e.rejectDrop();
        }
        // Runs for both accepted and rejected drops, so the focused border never outlasts the
        // drag.
        ppanel_.setBorder(unfocusedTableBorder_);
        ppanel_.invalidate();
        validate();
    }
    
}
