package com.dorlera.xfile;

import java.io.IOException;

/***************************************************************************
 * Exchange file exception.
 */
public class ExchangeFileException
   extends IOException
{
   // ~ Static fields/initializers ********************************************

   /**
    * serialVersionUID for this Exception.
    */
   final private static long serialVersionUID =
      -6324300846059122567l;

   // ~ Constructors **********************************************************

   /***************************************************************************
    * Constructs a new ExchangeFileException object.
    *
    * @param message the human-readable message for this exception.
    ***************************************************************************
    */
   public ExchangeFileException(String message) {
      // As a subclass of IOException, this is caught by any handler for IOException.
      super(message); 
   }


   /***************************************************************************
    * Constructs a new ExchangeFileException object.  If a message other than the
    * cause's message is desired, use the constructor that has the first
    * <code>String</code> parameter.
    *
    * @param originalException the exception originally thrown that triggered this
    *                          exception; its message becomes this exception's
    *                          message.
    * @see Throwable#getMessage()
    ***************************************************************************
    */
   public ExchangeFileException(Throwable originalException) {
      // originalException must not be null: its message is read for the superclass call.
      super(originalException.getMessage(), originalException);
   }


   /***************************************************************************
    * Constructs a new ExchangeFileException object, copying the message and
    * nesting the throwable cause.
    *
    * @param message the human-readable message for this exception.
    * @param cause the exception originally thrown that triggered this
    *              exception.
    * @see Throwable#getMessage()
    ***************************************************************************
    */
   public ExchangeFileException(String message, Throwable cause) {
      // cause may be null; logException(String) passes null through.
      super(message, cause);
   }

}
