package gov.nasa.giss.util;

/**
 * An item, typically an enum constant, that carries a human-readable
 * description and can recognize itself from a piece of text.
 */
public interface DescribedItem {

   /**
    * @return The human-readable description of this item
    */
   String getDescription();

   /**
    * Whether the given text names this item.
    * @param text Text to test, such as a name or description
    * @return True if the text identifies this item
    */
   boolean matches(String text);
}
