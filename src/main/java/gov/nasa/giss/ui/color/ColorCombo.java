/*
 * Shows a palette's colours as swatch-and-name rows in a combo box. Selecting a colour by value
 * matches on the packed ARGB int. A colour with no match is appended to the model, so the list can
 * grow beyond the palette. The renderer asks the palette for a name and falls back to a hex
 * string.
 */
package gov.nasa.giss.ui.color;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
ColorCombo is a combo box of colour swatches taken from a palette. A colour
that is not in the palette can still be selected; it is added as an extra
entry.
*/
public class ColorCombo
extends JComboBox<Color>
{
	private final PaletteType palette_;

	/**
	Creates combo with the colours of a palette; the first one is selected.
	@param palette Palette of the swatches
	*/
	public ColorCombo(PaletteType palette)
	{
		// The model is built from getColors, which returns a copy, so appending extra colours
		// never changes the palette itself.
		super(new DefaultComboBoxModel<Color>(palette.getColors()));
		palette_ = palette;
		setRenderer(new SwatchRenderer());
		// With up to 12 rows the popup shows RAINBOW's 11 colours plus one added colour without a
		// scroll bar.
		setMaximumRowCount(12);
	}

	/**
	Returns the palette the swatches come from.
	@return Palette
	*/
	public PaletteType getPaletteType()
	{
		return palette_;
	}

	/**
	Returns the selected colour.
	@return Selected colour, or null if none is selected
	*/
	public Color getSelectedColor()
	{
		return (Color)getSelectedItem();
	}

	/**
	Selects a colour. Colours are matched by RGB and alpha; a colour not in
	the list is appended first.
	@param c Colour to select; null does nothing
	*/
	public void setSelectedColor(Color c)
	{
		if (c == null) return;
		int count = getItemCount();
		for (int i = 0; i < count; i++)
		{
			Color ci = getItemAt(i);
			// getRGB packs alpha with red, green and blue, so a half-transparent red does not
			// match the palette's opaque red.
			if (ci.getRGB() == c.getRGB())
			{
				setSelectedIndex(i);
				return;
			}
		}
		// count was read before adding, so it is the new item's index. The first non-palette
		// colour added to RAINBOW sits at index 11.
		addItem(c);
		setSelectedIndex(count);
	}

	/**
	Returns the text shown for a colour: its palette name, or its hex value.
	*/
	private String getColorText(Color c)
	{
		String name = palette_.getName(c);
		if (name != null) return name;
		// Only red, green and blue are shown, so alpha is not in the text. For example, (10, 20,
		// 30) is shown as #0a141e.
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	/**
	Shows a swatch and the colour's name.
	*/
	private class SwatchRenderer
	extends BasicComboBoxRenderer
	{
		public Component getListCellRendererComponent(
			JList<?> list, Object value, int index, boolean isSelected, boolean hasFocus)
		{
			// The superclass sets the selection colours and font before the icon and text are
			// replaced.
			super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
			if (value instanceof Color)
			{
				Color c = (Color)value;
				setIcon(new SwatchIcon(c));
				setText(getColorText(c));
			}
			else
			{
				// A non-colour value, such as null when nothing is selected, gets a blank space so
				// the cell keeps a normal text height.
				setIcon(null);
				setText(" ");
			}
			return this;
		}
	}

	/**
	Filled rectangle with a dark outline.
	*/
	private static class SwatchIcon
	implements Icon
	{
		private final static int W = 28;
		private final static int H = 12;
		private final Color color_;

		SwatchIcon(Color c)
		{
			color_ = c;
		}

		public int getIconWidth() { return W; }

		public int getIconHeight() { return H; }

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			g.setColor(color_);
			// Both fill and outline use W - 1 by H - 1, because drawRect covers one pixel more
			// than its size. This keeps the outline inside the 28 by 12 icon.
			g.fillRect(x, y, W - 1, H - 1);
			g.setColor(Color.DARK_GRAY);
			g.drawRect(x, y, W - 1, H - 1);
		}
	}
}
