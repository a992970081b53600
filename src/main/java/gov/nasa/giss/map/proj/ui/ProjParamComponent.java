/*
 * Base of the parameter editors. It registers itself as a listener of its parameter; every
 * parameter change runs refreshFromParameter with updating_ set and then notifies the
 * ChangeListeners. Subclasses build their widgets with addLabel and addTextField and check
 * isUpdating in their own widget listeners. That way, setting a widget from the parameter is never
 * taken for a user edit and written back.
 */
package gov.nasa.giss.map.proj.ui;

import gov.nasa.giss.map.proj.ProjExtraParameter;
import gov.nasa.giss.map.proj.ProjParameterEvent;
import gov.nasa.giss.map.proj.ProjParameterListener;

import java.awt.FlowLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base class of the editors of a projection's extra parameter. The editor
 * writes edits to its parameter and follows the parameter's changes made
 * elsewhere. Change listeners hear of every change of the parameter's value,
 * after the projection has applied it.
 */
public abstract class ProjParamComponent extends JPanel implements ProjParameterListener
{
	private static final long serialVersionUID = 1L;

	private final transient ProjExtraParameter param_;
	/** True while the widget is being set from the parameter. */
	private boolean updating_;

	/**
	 * @param p the parameter to edit
	 */
	protected ProjParamComponent(ProjExtraParameter p)
	{
		// A left-aligned flow layout with 2-pixel gaps between widgets and none above or below.
		super(new FlowLayout(FlowLayout.LEADING, 2, 0));
		param_ = p;
		setOpaque(false);
		setToolTipText(p.getDescription());
		// From here on, every change of the parameter reaches parameterChanged.
		p.addParameterListener(this);
	}

	/**
	 * @return the parameter edited
	 */
	public ProjExtraParameter getParameter()
	{
		return param_;
	}

	/**
	 * Add the label "label:" of the parameter, with its description as tooltip.
	 */
	protected void addLabel()
	{
		JLabel label = new JLabel(param_.getLabel() + ":");
		label.setToolTipText(param_.getDescription());
		add(label);
	}

	/**
	 * Add a text field that applies its text on Enter and when it loses focus,
	 * except while the widget is being set from the parameter.
	 * @param text initial text
	 * @param columns width in columns
	 * @param apply applies the field's text to the parameter
	 * @return the field
	 */
	protected JTextField addTextField(String text, int columns, Runnable apply)
	{
		JTextField field = new JTextField(text, columns);
		field.setToolTipText(param_.getDescription());
		add(field);
		field.addActionListener(e -> {
			if (!isUpdating())
			{
				apply.run();
			}
		});
		// Leaving the field also applies its text, so a value typed without pressing Enter is not
		// lost. Pressing Enter and then leaving the field applies the same text twice.
		field.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				if (!isUpdating())
				{
					apply.run();
				}
			}
		});
		return field;
	}

	/**
	 * @return the current value in the text form stored in preferences
	 */
	public abstract String getStringValue();

	/**
	 * Show the parameter's current value in the widget.
	 */
	protected abstract void refreshFromParameter();

	/**
	 * @return true while the widget is being set from the parameter; edits
	 * reported by the widget then are not user edits
	 */
	protected boolean isUpdating()
	{
		return updating_;
	}

	/**
	 * @param l listener to add
	 */
	public void addChangeListener(ChangeListener l)
	{
		// Change listeners share JComponent's listenerList with any other listener types kept
		// there, separated by the ChangeListener class key.
		listenerList.add(ChangeListener.class, l);
	}

	/**
	 * @param l listener to remove
	 */
	public void removeChangeListener(ChangeListener l)
	{
		listenerList.remove(ChangeListener.class, l);
	}

	/**
	 * Tell the change listeners that the value changed.
	 */
	protected void fireStateChanged()
	{
		ChangeEvent e = new ChangeEvent(this);
		// getListeners returns a new array, so a listener may remove itself during this loop.
		for (ChangeListener l : listenerList.getListeners(ChangeListener.class))
		{
			l.stateChanged(e);
		}
	}

	/**
	 * The parameter changed (here or elsewhere): show it and tell the listeners.
	 */
	@Override
	public void parameterChanged(ProjParameterEvent e)
	{
		// The flag is raised around the refresh so that widget listeners firing during setText or
		// setSelectedIndex see isUpdating and do not write back. The finally block clears it even
		// if the refresh throws.
		updating_ = true;
		try
		{
			refreshFromParameter();
		}
		finally
		{
			updating_ = false;
		}
		// Listeners are told after the updating window has closed, when the widget already shows
		// the new value.
		fireStateChanged();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// The enabled state is passed to every child (label, field, box or combo), because
		// disabling a JPanel alone leaves its children usable.
		for (java.awt.Component c : getComponents())
		{
			c.setEnabled(enabled);
		}
	}
}
