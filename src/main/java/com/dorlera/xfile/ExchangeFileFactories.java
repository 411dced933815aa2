package com.dorlera.xfile;

/***************************************************************************
 * Static factory methods to instantiate fields for exchange files.
 ***************************************************************************
 */
public final class ExchangeFileFactories {

   /**
    * Creates a new ExchangeFileFactories object -- this class is never
    * instantiated.
    */
   private ExchangeFileFactories() {
      // Throwing here makes even reflective instantiation fail.
      throw new AssertionError();
   }

   /***************************************************************************
    * Instantiates a new record for the specified section.
    * 
    * @param section instantiated section to which record belongs
    * @param name record name
    * @param value single or comma-separated field values
    * @throws ExchangeFileException record has the wrong number of fields
    ***************************************************************************
    */
   public static ExchangeFileRecord makeRecord(
      final ExchangeFileSection section, final String name,
      final String value) throws ExchangeFileException {
      // Null arguments fail with IllegalArgumentException here. A wrong field count or a malformed
      // value fails later, as ExchangeFileException from the record constructor.
      if (null == section) {
         throw new IllegalArgumentException("No parent section.");
      }
      if (null == name) {
         throw new IllegalArgumentException("No name.");
      }
      if (null == value) {
         throw new IllegalArgumentException("No value.");
      }
      return new ExchangeFileRecord(section, name, value);
   }

}
