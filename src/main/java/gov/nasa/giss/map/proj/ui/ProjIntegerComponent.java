package gov.nasa.giss.map.proj.ui;

import gov.nasa.giss.map.proj.ProjIntegerParameter;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JLabel;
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
		JLabel label = new JLabel(p.getLabel() + ":");
		label.setToolTipText(p.getDescription());
		field_ = new JTextField(Integer.toString(p.getValue()), 4);
		field_.setToolTipText(p.getDescription());
		add(label);
		add(field_);
		field_.addActionListener(e -> applyText());
		field_.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				applyText();
			}
		});
	}

	private void applyText()
	{
		if (isUpdating())
		{
			return;
		}
		try
		{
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
