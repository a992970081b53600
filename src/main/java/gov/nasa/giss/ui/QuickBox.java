/*
 * Builds horizontal Box rows in which glue soaks up the spare width to place the components left,
 * centred or right. Null components, or a null array, are skipped by the shared addAll.
 */
package gov.nasa.giss.ui;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

/**
QuickBox is a Box with factory methods that build a horizontal row of
components aligned left, centred or right in one call.
*/
public class QuickBox
extends Box
{
	/**
	Creates an empty box.
	@param axis BoxLayout axis, such as BoxLayout.X_AXIS
	*/
	public QuickBox(int axis)
	{
		super(axis);
	}

	/**
	Creates an empty horizontal box.
	@return Empty X_AXIS box
	*/
	public static QuickBox createHorizontalBox()
	{
		return new QuickBox(BoxLayout.X_AXIS);
	}

	/**
	Creates a horizontal row of the components, pushed to the left by glue
	at the end.
	@param c Components in the order shown
	@return Row of the components
	*/
	public static QuickBox createLeftBox(Component... c)
	{
		QuickBox box = createHorizontalBox();
		box.addAll(c);
		// The glue comes last, so all spare width gathers on the right and the components stay at
		// the left edge.
		box.add(Box.createHorizontalGlue());
		return box;
	}

	/**
	Creates a horizontal row of the components, centred by glue on both
	sides.
	@param c Components in the order shown
	@return Row of the components
	*/
	public static QuickBox createCenterBox(Component... c)
	{
		QuickBox box = createHorizontalBox();
		// Two glues share the spare width equally. For example, 100 spare pixels put 50 on each
		// side.
		box.add(Box.createHorizontalGlue());
		box.addAll(c);
		box.add(Box.createHorizontalGlue());
		return box;
	}

	/**
	Creates a horizontal row of the components, pushed to the right by glue
	in front.
	@param c Components in the order shown
	@return Row of the components
	*/
	public static QuickBox createRightBox(Component... c)
	{
		QuickBox box = createHorizontalBox();
		// The glue comes first, so spare width collects on the left and pushes the components to
		// the right edge.
		box.add(Box.createHorizontalGlue());
		box.addAll(c);
		return box;
	}

	private void addAll(Component[] c)
	{
		// Skipping nulls lets callers pass optional components without building a new array.
		if (c == null) return;
		for (Component cc : c)
		{
			if (cc != null) add(cc);
		}
	}
}
