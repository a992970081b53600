/*
 * Edits a ProjListParameter with a combo box that holds the parameter's items in the same order,
 * so combo indices and parameter indices are interchangeable. A user pick sets the parameter's
 * index, and a parameter change moves the combo selection back through parameterChanged.
 */
package gov.nasa.giss.map.proj.ui;

import gov.nasa.giss.map.proj.ProjListEnum;
import gov.nasa.giss.map.proj.ProjListParameter;

import javax.swing.JComboBox;

/**
 * Editor of a list parameter: a label and a combo box of the choices.
 */
public class ProjListComponent extends ProjParamComponent
{
	private static final long serialVersionUID = 1L;

	private final transient ProjListParameter lparam_;
	private final JComboBox<ProjListEnum> combo_;

	/**
	 * @param p the parameter to edit
	 */
	public ProjListComponent(ProjListParameter p)
	{
		super(p);
		lparam_ = p;
		addLabel();
		// getItems returns a copy, so the combo's model does not share the parameter's array, but
		// the order is the same.
		combo_ = new JComboBox<>(p.getItems());
		combo_.setSelectedIndex(p.getIndex());
		combo_.setToolTipText(p.getDescription());
		add(combo_);
		combo_.addActionListener(e -> {
			int i = combo_.getSelectedIndex();
			// Index -1 means nothing is selected and is ignored. Picks made while the combo is
			// being set from the parameter are also skipped.
			if (!isUpdating() && i >= 0)
			{
				lparam_.setIndex(i);
			}
		});
	}

	/**
	 * @return the combo box
	 */
	public JComboBox<?> getComboBox()
	{
		return combo_;
	}

	/**
	 * Select the choice that matches the text (name or description).
	 * @param s text
	 * @throws IllegalArgumentException if no choice matches
	 */
	public void setValue(String s)
	{
		lparam_.setValue(s);
		// If the text matches no choice, the parameter throws before the refresh runs, and the
		// combo stays as it was.
		refreshFromParameter();
	}

	@Override
	public String getStringValue()
	{
		return lparam_.getValueObject().toString();
	}

	@Override
	protected void refreshFromParameter()
	{
		// Only a differing index is written to the combo.
		if (combo_.getSelectedIndex() != lparam_.getIndex())
		{
			combo_.setSelectedIndex(lparam_.getIndex());
		}
	}
}
