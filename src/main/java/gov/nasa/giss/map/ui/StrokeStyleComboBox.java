/*
 * Builds a combo box over all StrokeStyle constants and installs a renderer that keeps the default
 * label text for each style and adds a SampleIcon. The icon draws a 40 by 10 pixel line in the
 * style's dash pattern, using the component's foreground colour. It draws nothing for NONE or for
 * a style without a pattern.
 */
package gov.nasa.giss.map.ui;

import gov.nasa.giss.map.gfx.StrokeStyle;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Chooser of line styles: every {@link StrokeStyle}, NONE included, each shown with its name and a
 * sample of its dash pattern.
 */
public class StrokeStyleComboBox
	extends JComboBox<StrokeStyle>
{
	private static final long serialVersionUID = 1L;
	private static final int SAMPLE_WIDTH = 40;
	private static final int SAMPLE_HEIGHT = 10;

	public StrokeStyleComboBox()
	{
		// The list is the full values() array in declaration order, so NONE can be selected like
		// any other style.
		super(StrokeStyle.values());
		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(final JList<?> list, final Object value,
					final int index, final boolean isSelected, final boolean cellHasFocus)
			{
				// The superclass sets the text, colours and borders for selection and focus; only
				// the icon is added here.
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index,
					isSelected, cellHasFocus);
				// A value that is not a StrokeStyle, such as null, gets the plain label with no
				// icon.
				if (value instanceof StrokeStyle) {
					label.setIcon(new SampleIcon((StrokeStyle) value));
				}
				return label;
			}
		});
	}

	/**
	 * A short horizontal line drawn in the style, blank for NONE.
	 */
	private static final class SampleIcon
		implements Icon
	{
		private final StrokeStyle style_;

		SampleIcon(final StrokeStyle style)
		{
			style_ = style;
		}

		@Override
		public void paintIcon(final Component c, final Graphics g, final int x, final int y)
		{
			float[] pattern = style_.getPattern();
			// NONE paints nothing even if it has a pattern, leaving a blank area of the icon's
			// size so the texts stay lined up.
			if (style_ == StrokeStyle.NONE || pattern == null) {
				return;
			}
			// Changes are made on a copy of the Graphics, which is then disposed, so the caller's
			// colour, stroke and hints are left as they were.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(c.getForeground());
			// A pattern with fewer than two entries is drawn as a solid line (a null dash array).
			// A miter limit of 10 meets BasicStroke's minimum of 1.
			g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
				(pattern.length < 2) ? null : pattern, 0f));
			// The line is centred vertically in the 10-pixel icon, at y + 5.
			int yy = y + SAMPLE_HEIGHT / 2;
			g2.drawLine(x, yy, x + SAMPLE_WIDTH, yy);
			g2.dispose();
		}

		@Override
		public int getIconWidth()
		{
			return SAMPLE_WIDTH;
		}

		@Override
		public int getIconHeight()
		{
			return SAMPLE_HEIGHT;
		}
	}
}
