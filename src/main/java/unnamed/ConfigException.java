package unnamed;

public class ConfigException extends Exception {
   //~ Constructors

   /**
    * Constructs a new {@code ConfigException} with a default error message.
    */
   public ConfigException() {
      // Message text comes from string table entry 84.
      super(StringTable.getString(84));
   }
}
