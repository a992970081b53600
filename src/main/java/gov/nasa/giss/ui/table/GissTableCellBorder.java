package gov.nasa.giss.ui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
GissTableCellBorder renders borders for a table that uses a striped theme.
Unselected cells get the table grid lines. For selected cells, the bottom
line is drawn in the row background color and a translucent vertical grid
line marks the cell edge, so adjacent selected cells stay distinguishable.
*/
public class GissTableCellBorder
extends AbstractBorder
{
	private GissTable table_;
	private int row_;
	private int col_;
	private boolean selected_;
	private boolean focused_;

	public GissTableCellBorder(
		GissTable table, int row, int col, boolean selected, boolean focused)
	{
		table_ = table;
		row_ = row;
		col_ = col;
		selected_ = selected;
		focused_ = focused;
	}

	public void paintBorder(
		Component c, Graphics g, int x, int y, int width, int height)
	{
		int w = width;
		// The table's row height is used, not the height argument.
		int h = table_.getRowHeight();
		Color gc = table_.getGridColor();

		// Draw the grid lines of unselected cells
		if (!selected_)
		{
			if (table_.getShowHorizontalLines())
			{
				g.setColor(gc);
				g.drawLine(x, y + h, x + w, y + h);
			}
			if (table_.getShowVerticalLines())
			{
				g.setColor(gc);
				// x + w - 1 is the cell's last pixel column, so lines in adjacent cells do not
				// overlap.
				g.drawLine(x + w - 1, y, x + w - 1, y + h);
			}

		// Draw the bottom line of selected cells in the row background color
		} else
		{
			TableTheme theme = table_.getTheme();
			// Drawing the bottom line in the row background color hides the horizontal grid line
			// under a selected cell.
			Color hc = theme == null ?
				UIManager.getColor("Table.background") :
				theme.getBackground(row_);
			g.setColor(hc);
			g.drawLine(x, y + h, x + w, y + h);
			if (table_.getShowVerticalLines())
			{
				// Join color with alpha so lines sort of match grid color
				int rr = gc.getRed();
				int gg = gc.getGreen();
				int bb = gc.getBlue();
				// Alpha 0x80 is 128 of 255, so the line is about half opaque over the selection
				// color.
				g.setColor(new Color(rr, gg, bb, 0x80));
				g.drawLine(x + w - 1, y, x + w - 1, y + h);
			}
		}
	}

	public Insets getBorderInsets(Component c)
	{
		Insets result = new Insets(0,0,0,0);
		return getBorderInsets(c, result);
	}

	public Insets getBorderInsets(Component c, Insets insets)
	{
		if (!(c instanceof JButton))
		{
			// The insets leave room for the lines and some text padding. Buttons keep the insets
			// passed in, which are zero when they come from the single-argument method.
			insets.right = 3;
			insets.left = 3;
			insets.bottom = 1;
			insets.top = 1;
		}
		return insets;
	}

	public boolean isBorderOpaque() { return true; }
}
