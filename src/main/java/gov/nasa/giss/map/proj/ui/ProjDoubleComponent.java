/*
 * Edits a ProjDoubleParameter through a text field. Typed text is parsed, clamped into the
 * parameter's range and checked with isValid before it is stored; any refusal simply puts the
 * current value back in the field. Values are shown with five significant digits, except NaN and
 * infinities, which use Java's own text.
 */
package gov.nasa.giss.map.proj.ui;

import gov.nasa.giss.map.proj.ProjDoubleParameter;
import gov.nasa.giss.text.PrintfFormat;
import gov.nasa.giss.text.StringUtils;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Editor of a real-valued parameter: a label, a text field and the units. The
 * text is applied on Enter and when the field loses focus; values outside the
 * range are clamped to it.
 */
public class ProjDoubleComponent extends ProjParamComponent
{
	private static final long serialVersionUID = 1L;

	private final transient ProjDoubleParameter dparam_;
	private final JTextField field_;

	/**
	 * @param p the parameter to edit
	 */
	public ProjDoubleComponent(ProjDoubleParameter p)
	{
		super(p);
		dparam_ = p;
		addLabel();
		// The initial text uses the same format as refreshFromParameter, so the first refresh
		// finds nothing to change.
		field_ = addTextField(format(p.getValue()), 6, this::applyText);
		if (p.getUnits() != null && !p.getUnits().isEmpty())
		{
			add(new JLabel(p.getUnits()));
		}
	}

	/**
	 * @return the text field
	 */
	public JTextField getTextField()
	{
		return field_;
	}

	/** Five significant digits, as the map's centre fields show; the field is narrow. */
	private static final PrintfFormat FORMAT = new PrintfFormat("%.5g");

	private static String format(double v)
	{
		// NaN and infinities skip the printf format and use Double.toString, which gives "NaN" or
		// "Infinity".
		if (Double.isNaN(v) || Double.isInfinite(v))
		{
			return Double.toString(v);
		}
		return FORMAT.sprintg(v);
	}

	private void applyText()
	{
		String text = field_.getText().trim();
		double v;
		try
		{
			v = StringUtils.parseDouble(text);
		}
		catch (NumberFormatException e)
		{
			// Text that cannot be parsed is discarded by putting the parameter's value back in the
			// field.
			refreshFromParameter();
			return;
		}
		setValue(v);
	}

	/**
	 * Set the parameter, clamped to its range (a value at an excluded bound is
	 * refused and the field shows the current value again).
	 * @param v new value
	 */
	public void setValue(double v)
	{
		double c = v;
		// NaN passes both range comparisons unchanged, so it has to be refused here first.
		if (Double.isNaN(c))
		{
			refreshFromParameter();
			return;
		}
		// Clamping example: with the range [0, 90], 120 becomes 90 and -5 becomes 0.
		if (c < dparam_.getMinimum())
		{
			c = dparam_.getMinimum();
		}
		else if (c > dparam_.getMaximum())
		{
			c = dparam_.getMaximum();
		}
		// isValid can still refuse a clamped value, such as a bound that the parameter excludes.
		if (!dparam_.isValid(c))
		{
			refreshFromParameter();
			return;
		}
		dparam_.setValue(c);
		// The parameter fires only on a change; show the clamped value either way.
		refreshFromParameter();
	}

	/**
	 * @return the parameter's current value
	 */
	public double getDoubleValue()
	{
		return dparam_.getValue();
	}

	@Override
	public String getStringValue()
	{
		return Double.toString(dparam_.getValue());
	}

	@Override
	protected void refreshFromParameter()
	{
		String s = format(dparam_.getValue());
		// Comparing the text first avoids a needless setText when the field already shows this
		// value.
		if (!s.equals(field_.getText()))
		{
			field_.setText(s);
		}
	}
}
