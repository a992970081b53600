/*
 * Edits a ProjBooleanParameter with a single check box. A user click writes the box state to the
 * parameter, and a change to the parameter comes back through parameterChanged to set the box.
 */
package gov.nasa.giss.map.proj.ui;

import gov.nasa.giss.map.proj.ProjBooleanParameter;

import javax.swing.JCheckBox;

/**
 * Editor of an on/off parameter: a check box with the parameter's label.
 */
public class ProjBooleanComponent extends ProjParamComponent
{
	private static final long serialVersionUID = 1L;

	private final transient ProjBooleanParameter bparam_;
	private final JCheckBox box_;

	/**
	 * @param p the parameter to edit
	 */
	public ProjBooleanComponent(ProjBooleanParameter p)
	{
		super(p);
		bparam_ = p;
		box_ = new JCheckBox(p.getLabel(), p.isSelected());
		box_.setToolTipText(p.getDescription());
		box_.setOpaque(false);
		add(box_);
		box_.addActionListener(e -> {
			// Events that arrive while the base class is setting the widget from the parameter are
			// skipped, so the value is not written back to itself.
			if (!isUpdating())
			{
				bparam_.setSelected(box_.isSelected());
			}
		});
	}

	/**
	 * @return the check box
	 */
	public JCheckBox getCheckBox()
	{
		return box_;
	}

	/**
	 * @param b new value of the parameter
	 */
	public void setSelected(boolean b)
	{
		bparam_.setSelected(b);
		// The box is brought in line with the parameter directly here, not only through a
		// parameter event.
		refreshFromParameter();
	}

	/**
	 * @return the parameter's current value
	 */
	public boolean isSelected()
	{
		return bparam_.isSelected();
	}

	@Override
	public String getStringValue()
	{
		return Boolean.toString(bparam_.isSelected());
	}

	@Override
	protected void refreshFromParameter()
	{
		// Only a differing state is written, so a refresh with no change leaves the box alone.
		if (box_.isSelected() != bparam_.isSelected())
		{
			box_.setSelected(bparam_.isSelected());
		}
	}
}
