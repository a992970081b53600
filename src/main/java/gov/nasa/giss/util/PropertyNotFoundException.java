/*
 * Unchecked exception that carries only a message naming the missing property.
 */
package gov.nasa.giss.util;

/**
 * Thrown when a requested property is not present in a property list.
 * It is unchecked, so lookups need not declare it.
 */
public class PropertyNotFoundException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /**
    * @param message Description of the missing property
    */
   public PropertyNotFoundException(String message) {
      super(message);
   }
}
