/*
 * Holds one selection among the constants of an enum that implements ProjListEnum. The selection
 * is kept as an index into the array of constants, which is taken once in the constructor. Text,
 * an item and an index all end in setIndex, which checks the range and fires a parameter change
 * only when the index really moves. Text lookups go through findIndex, which returns the first
 * item whose matches accepts the trimmed text. Both the current and the default choice leave the
 * class as the item's toString.
 */
package gov.nasa.giss.map.proj;

/**
 * A projection parameter that chooses one constant of a {@link ProjListEnum}
 * enum. Values are exchanged as the item's toString() (its description), and
 * text is matched with {@link ProjListEnum#matches(String)}.
 */
public class ProjListParameter extends ProjExtraParameter
{
	private final ProjListEnum[] items_;
	private int defaultIndex_;
	private int index_;

	/**
	 * @param description long description
	 * @param label short label
	 * @param enumClass enum class whose constants are the choices
	 * @param defaultIndex index of the default (and initial) choice
	 */
	public ProjListParameter(String description, String label,
		Class<? extends ProjListEnum> enumClass, int defaultIndex)
	{
		super(description, label);
		// getEnumConstants returns null when the class is not an enum, so a non-enum implementor
		// of ProjListEnum is refused here, along with an enum that has no constants.
		ProjListEnum[] items = enumClass.getEnumConstants();
		if (items == null || items.length == 0)
		{
			throw new IllegalArgumentException(enumClass + " has no constants");
		}
		// Example: three constants allow defaults 0 to 2; a default of 3 throws with the message
		// "outside [0, 2]".
		if (defaultIndex < 0 || defaultIndex >= items.length)
		{
			throw new IllegalArgumentException("Default index " + defaultIndex
				+ " is outside [0, " + (items.length - 1) + "]");
		}
		items_ = items;
		defaultIndex_ = defaultIndex;
		index_ = defaultIndex;
	}

	/**
	 * @return copy of the list of choices
	 */
	public ProjListEnum[] getItems()
	{
		return items_.clone();
	}

	/**
	 * @return index of the current choice
	 */
	public int getIndex()
	{
		return index_;
	}

	/**
	 * @return current choice
	 */
	public ProjListEnum getSelectedItem()
	{
		return items_[index_];
	}

	/**
	 * Select by index; listeners hear of it if it changed.
	 * @param index new index
	 * @throws IllegalArgumentException if index is out of range
	 */
	public void setIndex(int index)
	{
		if (index < 0 || index >= items_.length)
		{
			throw new IllegalArgumentException(getLabel() + ": index " + index
				+ " is outside [0, " + (items_.length - 1) + "]");
		}
		// Re-selecting the current index returns before fireParameterChanged, so listeners hear
		// nothing.
		if (index == index_)
		{
			return;
		}
		index_ = index;
		fireParameterChanged();
	}

	/**
	 * Select the first item that matches the text.
	 * @param s name or description of an item
	 * @throws IllegalArgumentException if no item matches
	 */
	public void setValue(String s)
	{
		setIndex(findIndex(s));
	}

	/**
	 * Accepts an item of the list or the text form of one.
	 */
	@Override
	public void setValue(Object v)
	{
		if (v instanceof ProjListEnum)
		{
			for (int i = 0; i < items_.length; i++)
			{
				// The comparison is by identity, so an item of the same enum is found at its
				// position. An item of another enum falls through to the exception, even if its
				// text would match.
				if (items_[i] == v)
				{
					setIndex(i);
					return;
				}
			}
			throw new IllegalArgumentException(getLabel() + ": not a choice: " + v);
		}
		// The null test comes after the instanceof test because null is never an instance. Any
		// other object is matched through its text.
		if (v == null)
		{
			throw new IllegalArgumentException(getLabel() + ": no value");
		}
		setValue(v.toString());
	}

	/**
	 * Change the default choice (the current choice stays as it is).
	 * @param s name or description of an item
	 * @throws IllegalArgumentException if no item matches
	 */
	public void setDefault(String s)
	{
		// Only the default index moves; no listener is told of the new default.
		defaultIndex_ = findIndex(s);
	}

	private int findIndex(String s)
	{
		if (s != null)
		{
			// The text is trimmed, so " Foo " and "Foo" match the same item. A null text skips the
			// loop and throws.
			String t = s.trim();
			for (int i = 0; i < items_.length; i++)
			{
				if (items_[i].matches(t))
				{
					return i;
				}
			}
		}
		throw new IllegalArgumentException(getLabel() + ": no choice matches '" + s + "'");
	}

	@Override
	public Object getValueObject()
	{
		// Callers store the description text, not the index; setValue(String) reads it back
		// through matches.
		return items_[index_].toString();
	}

	@Override
	public Object getDefaultObject()
	{
		return items_[defaultIndex_].toString();
	}
}
