package gov.nasa.giss.ui.table;

import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
GissTable is a JTable with themed (striped) rows, themed column and row
headers, and cell borders that make the selection easier to see.
*/
public class GissTable
extends JTable
{
	private final static TableTheme DEFAULT_THEME =
		TableTheme.getMacosGraphiteTheme();

	private final static Color UNFOCUSED_SELECTED_CELL_BACKGROUND_COLOR =
		new Color(0xc0c0c0);

	private TableTheme theme_;
	private TableMouseListener mouseAdapter_;
	private TableRowHeader rowHeader_;

	/**
	Creates GissTable with DEFAULT_THEME.
	*/
	public GissTable()
	{
		super();
		initMe(DEFAULT_THEME);
	}

	/**
	Creates GissTable with DEFAULT_THEME.
	@param model Storage for striped table view.
	*/
	public GissTable(TableModel model)
	{
		this(model, DEFAULT_THEME);
	}

	/**
	Creates GissTable with supplied theme.
	@param model Storage for striped table view.
	@param theme Shading of table rows (for use in striped tables).
	*/
	public GissTable(TableModel model, TableTheme theme)
	{
		super(model);
		initMe(theme);
	}

	/**
	Initializes table. ActionMap is modified to support copy.
	@param theme Shading of table rows (for use in striped tables).
	*/
	private void initMe(TableTheme theme)
	{
		// Zero spacing makes adjacent cells touch, so the grid lines come only from
		// GissTableCellBorder and the empty-row painting, not from gaps between cells.
		setIntercellSpacing(new Dimension());

		// Set centered alignment for column headers
		ColumnHeaderRenderer thr = new ColumnHeaderRenderer(this);
		thr.setHorizontalAlignment(JLabel.CENTER);
		JTableHeader colHeader = getTableHeader();
		colHeader.setDefaultRenderer(thr);
		// Users cannot drag columns, so the view column order stays the model order unless columns
		// are moved in code.
		colHeader.setReorderingAllowed(false);

		// This runs after the ColumnHeaderRenderer is installed, so setTheme finds it and passes
		// it the header theme.
		setTheme(theme);

		// The listener must exist before setTableRowHeader runs, because that method registers it
		// on the row header. The listener is shared by the body and both headers.
		mouseAdapter_ = new TableMouseListener(this);
		addMouseListener(mouseAdapter_);
		addMouseMotionListener(mouseAdapter_);
		colHeader.addMouseListener(mouseAdapter_);
		colHeader.addMouseMotionListener(mouseAdapter_);

		// Enable copy
		ActionMap map = getActionMap();
		Action a = TransferHandler.getCopyAction();
		// The copy action is keyed by its own NAME, the key the standard copy key binding looks
		// up.
		map.put(a.getValue(Action.NAME), a);
	}

	/**
	Returns row header for table.
	@return Row header passed to setTableRowHeader or null if not set.
	@see #setTableRowHeader
	*/
	public TableRowHeader getTableRowHeader()
	{
		return rowHeader_;
	}

	/**
	Sets row header for table. Table is responsible for drawing
	row headers, but not for maintaining them.
	@param header Row header
	*/
	public void setTableRowHeader(TableRowHeader header)
	{
		rowHeader_ = header;
		// The header must be non-null, and its default renderer for Object must be a
		// RowHeaderRenderer, or the cast fails. Without a theme, the renderer keeps its own look.
		if (theme_ != null)
		{
			TableHeaderTheme htheme = theme_.getHeaderTheme();
			TableCellRenderer tcr = rowHeader_.getDefaultRenderer(Object.class);
			((RowHeaderRenderer)tcr).setTheme(htheme);
		}
		rowHeader_.addMouseListener(mouseAdapter_);
		rowHeader_.addMouseMotionListener(mouseAdapter_);
	}

	/**
	Returns theme for table.
	@see #setTheme
	*/
	public TableTheme getTheme()
	{
		return theme_;
	}

	/**
	Sets table theme for table. TableTheme specifies the grid color and the shading
	of alternating rows.
	@param theme if null, default table grid color and backgrounds are used.
	@see GissTable#getTheme
	*/
	public void setTheme(TableTheme theme)
	{
		theme_ = theme;
		// A null theme only resets the grid color to the look-and-feel value. The vertical and
		// horizontal line settings stay as they were.
		if (theme_ == null)
		{
			setGridColor(UIManager.getColor("Table.gridColor"));
		}
		else
		{
			setGridColor(theme_.getGridColor());
			setShowVerticalLines(theme.getShowVerticalLines());
			setShowHorizontalLines(theme.getShowHorizontalLines());
		}
		TableHeaderTheme htheme = headerTheme();
		JTableHeader colHeader = getTableHeader();
		TableCellRenderer tcr = colHeader.getDefaultRenderer();

		if (tcr instanceof ColumnHeaderRenderer)
		{
			((ColumnHeaderRenderer)tcr).setTheme(htheme);
		}
		// A row header set later gets the theme in setTableRowHeader instead.
		if (rowHeader_ != null)
		{
			tcr = rowHeader_.getDefaultRenderer(Object.class);
			((RowHeaderRenderer)tcr).setTheme(htheme);
		}
	}

	/** The theme's header theme, or the default one when the theme is null. */
	private TableHeaderTheme headerTheme()
	{
		return (theme_ == null) ? TableHeaderTheme.getMacosGraphiteTheme() : theme_.getHeaderTheme();
	}

	/**
	Prepares cell renderer.
	@return Cell renderer
	*/
	public Component prepareRenderer(TableCellRenderer tcr, int row, int col)
	{
		// The focused flag is whether the table has focus, not the cell.
		return prepareComponent(
			super.prepareRenderer(tcr, row, col),
			row, col,
			hasFocus(), isCellSelected(row, col),
			false);
	}

	/**
	Prepares cell editor.
	@return Cell editor
	*/
	public Component prepareEditor(TableCellEditor tce, int row, int col)
	{
		return prepareComponent(
			super.prepareEditor(tce, row, col),
			row, col,
			hasFocus(), isCellSelected(row, col),
			true);
	}

	/**
	Prepares cell renderer or editor.

	First, the cell background and foreground are set from the selection state
	or the table theme.

	Then a border is set on the cell: a text field border for editors, or a
	GissTableCellBorder for renderers other than buttons.

	@param c Cell renderer or editor
	@param row Cell row
	@param col Cell column
	@param focused If table has focus
	@param selected If table cell is selected
	@param editing If cell is being edited

	@return Cell renderer or editor
	*/
	protected Component prepareComponent(
		Component c,
		int row,
		int col,
		boolean focused,
		boolean selected,
		boolean editing)
	{
		// An editor always gets text-field colors, whether or not its cell is selected.
		if (editing)
		{
			// Editor
			c.setBackground(
				UIManager.getColor("TextField.background"));
			c.setForeground(
				UIManager.getColor("Table.foreground"));
		}
		else
		if (selected)
		{
			// Renderer

			// On Macintosh, a selection in an unfocused table is shaded gray
			if (PlatformUtils.isMacintosh() && !focused)
			{
				c.setBackground(UNFOCUSED_SELECTED_CELL_BACKGROUND_COLOR);
				c.setForeground(
					UIManager.getColor("Table.foreground"));
			}
			else
			{
				// The table's own selection colors: Nimbus defines no Table.selection* defaults.
				c.setBackground(getSelectionBackground());
				c.setForeground(getSelectionForeground());
			}
		}
		else if (theme_ == null)
		{
			c.setBackground(
				UIManager.getColor("Table.background"));
			c.setForeground(
				UIManager.getColor("Table.foreground"));
		}
		else
		{
			// Stripes follow the view row index, so they stay alternating after sorting or
			// filtering.
			c.setBackground(theme_.getBackground(row));
			c.setForeground(theme_.getForeground());
		}

		if (c instanceof JComponent)
		{
			JComponent jc = (JComponent)c;

			// Set look for controls
			if (c instanceof JButton || c instanceof JCheckBox)
			{
				if (PlatformUtils.isMacintosh())
				{
					// On the Mac, a control is transparent so the row stripe or selection color
					// shows behind it.
					jc.setOpaque(false);
					GuiUtils.setSizeMini(jc);
				}
				else
				if (!PlatformUtils.isWindows())
				{
					// On other systems except Windows, a control is opaque so the background set
					// above is painted. On Windows, opacity is left unchanged.
					jc.setOpaque(true);
				}
			}

			// Set editor or cell border
			if (editing)
			{
				jc.setBorder(
					UIManager.getBorder("TextField.border"));

			// JButtons get no cell border
			}
			else if (!(c instanceof JButton))
			{
				// A new border is made on each call. It records row, column, selection and focus
				// as they were when the cell was prepared.
				jc.setBorder(
					new GissTableCellBorder(this, row, col, selected, focused));
			}
		}
		return c;
	}

	/**
	Sets themed corner header renderers and borders on the enclosing scroll pane.
	*/
	protected void configureEnclosingScrollPane()
	{
		// The superclass puts the column header in the scroll pane; the corners are added after
		// that.
		super.configureEnclosingScrollPane();

		Container p = getParent();
		if (p instanceof JViewport)
		{
			Container gp = p.getParent();
			if (gp instanceof JScrollPane)
			{
				JScrollPane sp = (JScrollPane)gp;
				// Each corner needs its own renderer, because a component can have only one
				// parent.
				final ColumnHeaderRenderer renderer1 = new ColumnHeaderRenderer();
				final ColumnHeaderRenderer renderer2 = new ColumnHeaderRenderer();
				final ColumnHeaderRenderer renderer3 = new ColumnHeaderRenderer();
				final ColumnHeaderRenderer renderer4 = new ColumnHeaderRenderer();

				TableHeaderTheme htheme = headerTheme();
				renderer1.setTheme(htheme);
				renderer2.setTheme(htheme);
				renderer3.setTheme(htheme);
				renderer4.setTheme(htheme);

				Color bcolor = htheme.getColor(TableHeaderTheme.ThemeKey.BOTTOM_BORDER_COLOR);
				Color lcolor = htheme.getColor(TableHeaderTheme.ThemeKey.LEFT_UNSELECTED_BORDER_COLOR);
				Color rcolor = htheme.getColor(TableHeaderTheme.ThemeKey.RIGHT_UNSELECTED_BORDER_COLOR);

				// Upper corners get a bottom line and lower corners a top line, to match the
				// header's bottom edge. Left corners get a right line and right corners a left
				// line.
				renderer1.setBorder(new CompoundBorder(
					BorderFactory.createMatteBorder(0, 0, 1, 0, bcolor),
					BorderFactory.createMatteBorder(0, 0, 0, 1, rcolor)));
				renderer2.setBorder(new CompoundBorder(
					BorderFactory.createMatteBorder(0, 0, 1, 0, bcolor),
					BorderFactory.createMatteBorder(0, 1, 0, 0, lcolor)));
				renderer3.setBorder(new CompoundBorder(
					BorderFactory.createMatteBorder(1, 0, 0, 0, bcolor),
					BorderFactory.createMatteBorder(0, 0, 0, 1, rcolor)));
				renderer4.setBorder(new CompoundBorder(
					BorderFactory.createMatteBorder(1, 0, 0, 0, bcolor),
					BorderFactory.createMatteBorder(0, 1, 0, 0, lcolor)));

				sp.setCorner(JScrollPane.UPPER_LEFT_CORNER, renderer1);
				sp.setCorner(JScrollPane.UPPER_RIGHT_CORNER, renderer2);
				sp.setCorner(JScrollPane.LOWER_LEFT_CORNER, renderer3);
				sp.setCorner(JScrollPane.LOWER_RIGHT_CORNER, renderer4);
			}
		}
	}

	/**
	Paints table, then paints empty rows below the last table row.
	@param g Drawing context
	*/
	public void paint(Graphics g)
	{
		// Empty rows are drawn after the real rows. They are visible only when the table is
		// stretched to fill the viewport (see getScrollableTracksViewportHeight).
		super.paint(g);
		paintEmptyRows(g);
	}

	/**
	Paints empty rows below the last table row, with theme stripes and
	grid lines, when the clip area extends past the table rows.
	@param g Drawing context
	*/
	protected void paintEmptyRows(Graphics g)
	{
		int rowCount = getRowCount();
		Rectangle clip = g.getClipBounds();
		int height = clip.y + clip.height;
		// This does work only when the clip reaches below the last real row.
		if (rowCount * rowHeight < height)
		{
			// The loop is inclusive, so a partly visible last row is filled too. Example:
			// rowHeight 16, 3 rows, clip y 0, height 100. Then rows = 6, and rows 3..6 are filled,
			// covering y 48 to 112.
			int rows = (height / rowHeight);
			if (theme_ != null)
			{
				for (int i = rowCount; i <= rows; i++)
				{
					g.setColor(theme_.getBackground(i));
					g.fillRect(clip.x, i * rowHeight, clip.width, rowHeight);
				}
			}

			// Draw lines if set for table
			if (getShowVerticalLines())
			{
				g.setColor(getGridColor());
				TableColumnModel columnModel = getColumnModel();
				int x = 0;
				for (int i = 0; i < columnModel.getColumnCount(); i++)
				{
					TableColumn column = columnModel.getColumn(i);
					x += column.getWidth();
					// x - 1 is the last pixel column of each table column, matching the cell
					// borders.
					g.drawLine(x - 1, rowCount * rowHeight, x - 1, height);
				}
			}
			if (getShowHorizontalLines())
			{
				g.setColor(getGridColor());
				// The first line is the bottom edge of the last real row. Each loop pass draws the
				// bottom edge of one empty row.
				int y = rowCount * rowHeight - 1;
				g.drawLine(clip.x, y, clip.x + clip.width, y);
				for (int i = rowCount; i <= rows; i++)
				{
					y = (i + 1) * rowHeight - 1;
					g.drawLine(clip.x, y, clip.x + clip.width, y);
				}
			}
		}
	}

	/**
	Repaints headers of table.
	*/
	public void repaintHeaders()
	{
		if (getTableHeader() != null) getTableHeader().repaint();
		if (rowHeader_ != null) rowHeader_.repaint();
	}

	/**
	Returns true if table should fill JViewport height.
	Needed for striped table.
	@return true if table height is less than viewport height.
	*/
	public boolean getScrollableTracksViewportHeight()
	{
		if (getParent() instanceof JViewport)
		{
			JViewport parent = (JViewport)getParent();
			// The table stretches only when the viewport is taller than the table. Otherwise the
			// table keeps its preferred height and scrolls.
			return (parent.getHeight() > getPreferredSize().height);
		}
		return false;
	}

	/**
	Returns true if table column is fully visible horizontally.
	@param col Table column to test
	@return true if column is visible
	*/
	private boolean isColumnVisible(int col)
	{
		if (col < 0) throw new IndexOutOfBoundsException(col + " < 0");
		if (col >= getColumnCount())
			throw new IndexOutOfBoundsException(col + " >= " + getColumnCount());

		// Row -1 gives the column's x and width; only the horizontal extent is tested.
		Rectangle r = getCellRect(-1, col, true);
		Insets ins = getInsets();
		r.y = ins.top;
		r.height = getHeight() - ins.top - ins.bottom;

		Rectangle tRect = getVisibleRect();

		return (tRect.x <= r.x) && (tRect.x + tRect.width >= r.x + r.width);
	}

	/**
	Returns true if table row is fully visible vertically.
	@param row Table row to test
	@return true if row is visible
	*/
	private boolean isRowVisible(int row)
	{
		if (row < 0) throw new IndexOutOfBoundsException(row + " < 0");
		if (row >= getRowCount())
			throw new IndexOutOfBoundsException(row + " >= " + getRowCount());

		Rectangle r = getCellRect(row, -1, true);
		Insets ins = getInsets();
		r.x = ins.left;
		r.width = getWidth() - ins.left - ins.right;

		Rectangle tRect = getVisibleRect();
		return (tRect.y <= r.y) && (tRect.y + tRect.height >= r.y + r.height);
	}

	/**
	Makes table column visible, scrolling to its cell in the first
	visible row.
	@param col Table column to reveal
	*/
	public void makeColumnVisible(int col)
	{
		if (isColumnVisible(col)) return;

		// Find first visible row
		int rowCount = getRowCount();
		// If no row is visible, row 0 is used. Its rectangle still carries the right column x when
		// the table has no rows.
		int row = 0;
		for (int i = 0; i < rowCount; i++)
		{
			if (isRowVisible(i))
			{
				row = i;
				break;
			}
		}

		// Scroll table to show cell of column col in row
		Rectangle r = getCellRect(row, col, true);
		scrollRectToVisible(r);
	}

	/**
	Makes table row visible, scrolling to its cell in the first
	visible column.
	@param row Table row to reveal
	*/
	public void makeRowVisible(int row)
	{
		if (isRowVisible(row)) return;

		// Find first visible column
		int colCount = getColumnCount();
		// If no column is visible, column 0 is used.
		int col = 0;
		for (int i = 0; i < colCount; i++)
		{
			if (isColumnVisible(i))
			{
				col = i;
				break;
			}
		}

		// Scroll table to show cell of row in column col
		Rectangle r = getCellRect(row, col, true);
		scrollRectToVisible(r);
	}

	/**
	Selects table columns and ensures that the last selected column is
	visible.
	@param col0 First column index
	@param col1 Last column index
	*/
	public void selectColumns(int col0, int col1)
	{
		int rowCount = getRowCount();
		// Focus is requested first, so the selection is drawn in focused colors.
		requestFocus();
		setColumnSelectionInterval(col0, col1);
		// Rows are selected only when there are some, since an interval of 0 to -1 is rejected.
		if (rowCount > 0)
		{
			setRowSelectionInterval(0, rowCount - 1);
			makeColumnVisible(col1);
		}
		repaint();
	}

	/**
	Selects table rows and ensures that the last selected row is visible.
	@param row0 First row index
	@param row1 Last row index
	*/
	public void selectRows(int row0, int row1)
	{
		int colCount = getColumnCount();
		requestFocus();
		setRowSelectionInterval(row0, row1);
		if (colCount > 0)
		{
			setColumnSelectionInterval(0, colCount - 1);
			makeRowVisible(row1);
		}
		repaint();
	}

	/**
	Clears all table, row header and column header selections.
	*/
	public void clearSelection()
	{
		super.clearSelection();
		clearColumnHeaders();
		clearRowHeaders();
	}

	/**
	Clears column header selections.
	*/
	public void clearColumnHeaders()
	{
		// Clear column header renderer selections
		TableCellRenderer tcr = getColumnHeaderRenderer(0);
		if (tcr instanceof ColumnHeaderRenderer)
			((ColumnHeaderRenderer)tcr).clear();
		repaintHeaders();
	}

	/**
	Clears row header selections.
	*/
	public void clearRowHeaders()
	{
		if (rowHeader_ == null) return;
		int rowCount = getRowCount();
		// A renderer can be fetched only for row 0, which must exist.
		if (rowCount < 1) return;

		// Clear row header renderer selections
		TableCellRenderer r = rowHeader_.getCellRenderer(0, 0);
		if (r instanceof RowHeaderRenderer)
		{
			RowHeaderRenderer trhr = (RowHeaderRenderer)r;
			trhr.clear();
		}
		repaintHeaders();
	}

	/**
	Returns column header renderer used in table.
	@param col Column choice
	@return Column header renderer or null if column is invalid
	*/
	public TableCellRenderer getColumnHeaderRenderer(int col)
	{
		JTableHeader colHeader = getTableHeader();
		TableColumnModel tcm = getColumnModel();
		try
		{
			TableColumn tc = tcm.getColumn(col);
			TableCellRenderer r = tc.getHeaderRenderer();
			if (r == null)
			{
				r = colHeader.getDefaultRenderer();
			}
			return r;
		}
		catch (Exception exc)
		{
			// Any failure, such as an out-of-range column, gives null.
			return null;
		}
	}

	/**
	Returns row header renderer used in table.
	@param row Row choice
	@return Row header renderer or null if no row header is set
	*/
	public TableCellRenderer getRowHeaderRenderer(int row)
	{
		if (rowHeader_ == null) return null;
		// The row header has a single column, so column 0 is always used.
		return rowHeader_.getCellRenderer(row, 0);
	}
}
