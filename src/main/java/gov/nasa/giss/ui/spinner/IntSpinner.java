/*
 * Spinner of whole numbers. The constructor clamps the start value into [min, max] and sizes the
 * text field to the longest bound. Both setValue overloads round and clamp numbers before handing
 * them to JSpinner, and getIntValue reads the value back as an int.
 */
package gov.nasa.giss.ui.spinner;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
IntSpinner is a JSpinner of whole numbers that keeps its value within its
bounds, also when a value is set in code.
*/
public class IntSpinner
extends JSpinner
{
	/**
	Creates spinner.
	@param value Initial value
	@param min Smallest value
	@param max Largest value
	@param step Change per arrow click
	*/
	public IntSpinner(int value, int min, int max, int step)
	{
		// SpinnerNumberModel rejects a start value outside its bounds, so it is clamped first:
		// value 50 with min 0 and max 10 becomes 10.
		super(new SpinnerNumberModel(
			Math.max(min, Math.min(max, value)), min, max, step));
		// Room for the largest value plus a sign
		JFormattedTextField tf = ((JSpinner.DefaultEditor)getEditor()).getTextField();
		// The length of a negative bound already includes its minus sign: min -5 and max 100 give
		// lengths 2 and 3, so 4 columns.
		int digits = Math.max(String.valueOf(max).length(), String.valueOf(min).length());
		tf.setColumns(digits + 1);
	}

	/**
	Returns the value.
	@return Current value
	*/
	public int getIntValue()
	{
		return ((Number)getValue()).intValue();
	}

	/**
	Sets the value, limited to the spinner's bounds.
	@param value New value
	*/
	public void setValue(int value)
	{
		setValue(Integer.valueOf(value));
	}

	/**
	Sets the value. A number is rounded and limited to the spinner's bounds.
	@param value New value; must be a Number
	*/
	public void setValue(Object value)
	{
		if (value instanceof Number)
		{
			SpinnerNumberModel model = (SpinnerNumberModel)getModel();
			int min = ((Number)model.getMinimum()).intValue();
			int max = ((Number)model.getMaximum()).intValue();
			// Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2. The clamp happens on
			// the long before the int cast, so a huge double ends at a bound rather than wrapping.
			long v = Math.round(((Number)value).doubleValue());
			value = Integer.valueOf((int)Math.max(min, Math.min(max, v)));
		}
		// A value that is not a Number reaches JSpinner unchanged.
		super.setValue(value);
	}
}
