/*
 * Edits a ProjIntegerParameter through a text field. The trimmed text is parsed as a decimal int,
 * clamped into the parameter's range and stored, and the field is then rewritten from the
 * parameter.
 */
package gov.nasa.giss.map.proj.ui;

import gov.nasa.giss.map.proj.ProjIntegerParameter;

import javax.swing.JTextField;

/**
 * Editor of an integer parameter: a label and a text field. The text is
 * applied on Enter and when the field loses focus; values outside the range
 * are clamped to it.
 */
public class ProjIntegerComponent extends ProjParamComponent
{
	private static final long serialVersionUID = 1L;

	private final transient ProjIntegerParameter iparam_;
	private final JTextField field_;

	/**
	 * @param p the parameter to edit
	 */
	public ProjIntegerComponent(ProjIntegerParameter p)
	{
		super(p);
		iparam_ = p;
		addLabel();
		field_ = addTextField(Integer.toString(p.getValue()), 4, this::applyText);
	}

	private void applyText()
	{
		try
		{
			// Integer.parseInt rejects decimals, blanks and values beyond int range; the field
			// then reverts to the stored value.
			setValue(Integer.parseInt(field_.getText().trim()));
		}
		catch (NumberFormatException e)
		{
			refreshFromParameter();
		}
	}

	/**
	 * Set the parameter, clamped to its range.
	 * @param v new value
	 */
	public void setValue(int v)
	{
		// Clamping example: with the range [1, 10], 0 becomes 1 and 25 becomes 10. The refresh
		// then shows the clamped number even when the parameter's value stays the same.
		iparam_.setValue(Math.max(iparam_.getMinimum(), Math.min(iparam_.getMaximum(), v)));
		refreshFromParameter();
	}

	/**
	 * @return the parameter's current value
	 */
	public int getIntValue()
	{
		return iparam_.getValue();
	}

	@Override
	public String getStringValue()
	{
		return Integer.toString(iparam_.getValue());
	}

	@Override
	protected void refreshFromParameter()
	{
		String s = Integer.toString(iparam_.getValue());
		if (!s.equals(field_.getText()))
		{
			field_.setText(s);
		}
	}
}
