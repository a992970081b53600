package gov.nasa.giss.map.proj;

/**
 * Interface for the enums whose constants are the choices of a
 * {@link ProjListParameter}. The toString() of a constant is its description,
 * which is also the value stored in preferences.
 */
public interface ProjListEnum
{
	/**
	 * @param str a name or description
	 * @return true if this item is meant by the given text
	 */
	boolean matches(String str);
}
