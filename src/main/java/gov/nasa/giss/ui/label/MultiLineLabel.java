/*
 * Shows read-only text split at each newline, drawing the lines left-aligned one below the other.
 * setText splits the text once into lines_, which getPreferredSize and paintComponent both read.
 * It then asks for layout and repaint, so size and drawing follow the new text. Colours and font
 * come from the look and feel's label defaults, installed again on each updateUI.
 */
package gov.nasa.giss.ui.label;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.LookAndFeel;

/**
MultiLineLabel is a read-only label that shows its text on several lines,
breaking it at each newline. Lines are aligned left.
*/
public class MultiLineLabel
extends JComponent
{
	private String text_;
	private String[] lines_;

	/**
	Creates label.
	@param text Text, with "\n" between lines
	*/
	public MultiLineLabel(String text)
	{
		setText(text);
		// Installs the label colours and font after setText has stored the lines; sizes are
		// measured later with whatever font is set by then.
		updateUI();
	}

	public void updateUI()
	{
		super.updateUI();
		LookAndFeel.installColorsAndFont(this,
			"Label.background", "Label.foreground", "Label.font");
	}

	public String getText()
	{
		return text_;
	}

	/**
	Sets the text.
	@param text Text, with "\n" between lines; null shows nothing
	*/
	public void setText(String text)
	{
		text_ = text;
		// The limit -1 keeps trailing empty strings, so "a\n" gives two lines and the second,
		// empty one still adds a line of height. "\r?\n" also drops a carriage return before each
		// newline. Null gives zero lines, while an empty string gives one empty line.
		lines_ = (text == null) ? new String[0] : text.split("\r?\n", -1);
		revalidate();
		repaint();
	}

	/**
	Returns the lines shown.
	@return Lines, in order
	*/
	public String[] getLines()
	{
		// A copy, so callers cannot change the lines that are painted.
		return lines_.clone();
	}

	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet()) return super.getPreferredSize();
		FontMetrics fm = getFontMetrics(getFont());
		int w = 0;
		for (String line : lines_)
		{
			w = Math.max(w, fm.stringWidth(line));
		}
		Insets ins = getInsets();
		// Width is the widest line; height is one font line height per line, e.g. 3 lines at
		// height 16 with zero insets gives 48.
		return new Dimension(
			w + ins.left + ins.right,
			lines_.length * fm.getHeight() + ins.top + ins.bottom);
	}

	public Dimension getMinimumSize()
	{
		if (isMinimumSizeSet()) return super.getMinimumSize();
		// Minimum equals preferred, so layouts keep room for every full line.
		return getPreferredSize();
	}

	protected void paintComponent(Graphics g)
	{
		if (isOpaque())
		{
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		g.setFont(getFont());
		g.setColor(getForeground());
		FontMetrics fm = g.getFontMetrics();
		Insets ins = getInsets();
		// The first baseline sits one ascent below the top inset, and each later line moves down
		// one full line height.
		int y = ins.top + fm.getAscent();
		for (String line : lines_)
		{
			g.drawString(line, ins.left, y);
			y += fm.getHeight();
		}
	}
}
