/*
 * Combo box whose items wrap label steps, 0 to 6 at first, kept in ascending order. setStep
 * selects an existing step or inserts a new one where the order needs it. getStep reads the
 * selection back and gives 0 when nothing is selected.
 */
package gov.nasa.giss.projector.ui;

import gov.nasa.giss.ui.plaf.GissComboBoxUI;

import javax.swing.JComboBox;

/**
 * Selection box for how often grid lines are labelled: every line, every
 * 2nd line and so on, or not at all (step 0).
 */
@SuppressWarnings("serial")
public class GpGridLabelStepComboBox extends JComboBox<GpGridLabelStepComboBox.LabelStep>
{
	/** Steps offered; 0 means no labels. */
	private static final int[] STEPS = { 0, 1, 2, 3, 4, 5, 6 };

	public GpGridLabelStepComboBox()
	{
		super();
		for (int step : STEPS)
			addItem(new LabelStep(step));
		setUI(new GissComboBoxUI());
	}

	/**
	 * @return the selected step: label every Nth grid line, 0 for no labels
	 */
	public int getStep()
	{
		Object o = getSelectedItem();
		return (o instanceof LabelStep) ? ((LabelStep)o).step_ : 0;
	}

	/**
	 * Select a step. A negative step means no labels. A step that is not
	 * listed is added in order.
	 *
	 * @param step label every Nth grid line, 0 for no labels
	 */
	public void setStep(int step)
	{
		// setStep(-3) selects the existing 0 entry.
		int s = Math.max(0, step);
		int n = getItemCount();
		int insertAt = n;
		for (int i = 0; i < n; i++)
			{
			LabelStep item = getItemAt(i);
			if (item.step_ == s)
				{
				setSelectedIndex(i);
				return;
				}
			// Records only the first larger step. With items 0 to 6 and 9, setStep(7) inserts
			// before 9; with no larger step the new item goes last.
			if (item.step_ > s && insertAt == n)
				insertAt = i;
			}
		LabelStep item = new LabelStep(s);
		insertItemAt(item, insertAt);
		setSelectedItem(item);
	}

	/**
	 * An entry of the box.
	 */
	public static final class LabelStep
	{
		private final int step_;

		LabelStep(int step)
		{
			step_ = step;
		}

		/**
		 * @return label every Nth grid line, 0 for no labels
		 */
		public int getStep()
		{
			return step_;
		}

		@Override
		public String toString()
		{
			switch (step_)
				{
				case 0:
					return "None";
				case 1:
					return "Every line";
				case 2:
					return "Every 2nd line";
				case 3:
					return "Every 3rd line";
				// Steps of 4 and more use the suffix th, so step 5 reads Every 5th line.
				default:
					return "Every " + step_ + "th line";
				}
			}
	}
}
