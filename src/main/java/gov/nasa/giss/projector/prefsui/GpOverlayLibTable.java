/*
 * Table for the overlay library that disables column reordering, installs GpOneRowSelectionModel,
 * and in its constructor sets each column's preferred width to its widest rendered content, header
 * included. Widths are measured only once, from the rows present at construction, so rows the
 * model gains later do not resize the columns. Each model change is followed by a repaint.
 */
package gov.nasa.giss.projector.prefsui;

import gov.nasa.giss.projector.ui.GpOneRowSelectionModel;
import gov.nasa.giss.ui.table.GissTable;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class GpOverlayLibTable extends GissTable
{
    public GpOverlayLibTable(TableModel model)
    {
        super(model);
        JTableHeader header = getTableHeader();
        header.setReorderingAllowed(false);
        setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        setSelectionModel(new GpOneRowSelectionModel());
        
        TableColumnModel columnModel = getColumnModel();
        int colCount = getColumnCount();
        int rowCount = getRowCount();
        
        // Set the width of the columns so they show all their entries
        for (int col = 0; col < colCount; col++) {
            TableColumn column = columnModel.getColumn(col);
            int width = 0;
            
            // Get the largest element in the column; consider the header first
            TableCellRenderer renderer = column.getHeaderRenderer();
            if (renderer == null) {
                renderer = header.getDefaultRenderer();
            }
            // The header's default renderer is shared by every column that has no renderer of its
            // own, so centering it centers all of those headers.
            if (renderer instanceof DefaultTableCellRenderer) {
                ((DefaultTableCellRenderer)renderer)
                        .setHorizontalAlignment(JLabel.CENTER);
            }
            // Renders the header value only to measure its preferred width; the row and column
            // arguments are placeholders.
            Component comp = renderer.getTableCellRendererComponent(this,
                                        column.getHeaderValue(), false, false, 0, 0);
            width = comp.getPreferredSize().width;
            
            // Each body cell is measured with its own renderer, and the column takes the widest
            // value; for example, a 90-pixel header with cells of 60 and 120 pixels gives a width
            // of 120.
            for (int row = 0; row < rowCount; row++) {
                renderer = getCellRenderer(row, col);
                comp = renderer.getTableCellRendererComponent(this,
                                        getValueAt(row, col), false, false, row, col);
                width = Math.max(width, comp.getPreferredSize().width);
            }
            column.setPreferredWidth(width);
        }
    }

    @Override
    public void tableChanged(TableModelEvent e)
    {
        // Repaints after the standard handling of the model change.
        super.tableChanged(e);
        repaint();
    }

}
