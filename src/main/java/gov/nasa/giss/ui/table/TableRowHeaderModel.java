/*
 * Table model for a single non-editable, unnamed String column whose rows are the entries of an
 * array given at construction; the no-argument form starts with no array and reports zero rows.
 */
package gov.nasa.giss.ui.table;

import javax.swing.table.DefaultTableModel;

/**
 * Model object for row header tables.
 */
public class TableRowHeaderModel extends DefaultTableModel {
    private String[] values_;

    public TableRowHeaderModel() {
        super();
    }

    public TableRowHeaderModel(String[] values) {
        super();
        values_ = values;
    }

    /**
     * Copies the new entries into the existing array in place, so the lengths must match; both
     * change events are fired so listening tables reload their data and columns.
     */
    public void setValues(String[] newvals) {
        if (newvals.length != values_.length) {
            throw new IllegalArgumentException(
                    "New values array the wrong size");
        }

        for (int i = 0; i < values_.length; i++) {
            values_[i] = newvals[i];
        }

        fireTableDataChanged();
        fireTableStructureChanged();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public int getRowCount() {
        // Without an array, as after the no-argument constructor, the length access fails and the
        // model reports zero rows.
        try {
            return values_.length;
        } catch (Exception exc) {
            return 0;
        }
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return String.class;
    }

    @Override
    public String getColumnName(int col) {
        return "";
    }

    @Override
    public Object getValueAt(int row, int col) {
        return values_[row];
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

}
