/*
 * An exception carrying a message, an optional wrapped cause and a fatal flag, which can show
 * itself to the user. display picks the dialog: if a cause is present it shows the exception
 * details, otherwise a fatal exception shows a plain message and any other shows a warning. The
 * int constructors and the int fatal overload resolve the message through StringTable first.
 */
package unnamed;

public class AppException2 extends Exception {
   private final Throwable wrapped;
   private final boolean fatal;

   public AppException2(String msg, Throwable cause) {
      super(msg);
      this.wrapped = cause;
      this.fatal = false;
   }

   public AppException2(int messageKey, Throwable cause) {
      this(StringTable.getString(messageKey), cause);
   }

   /**
    * Protected, so outside subclasses the fatal flag can only be set through the static fatal
    * factories.
    */
   protected AppException2(String msg, boolean fatal) {
      super(msg);
      this.wrapped = null;
      this.fatal = fatal;
   }

   public AppException2(String msg) {
      super(msg);
      this.wrapped = null;
      this.fatal = false;
   }

   public AppException2(int messageKey) {
      this(StringTable.getString(messageKey));
   }

   public static AppException2 fatal(String msg) {
      return new AppException2(msg, true);
   }

   public static AppException2 fatal(int messageKey) {
      return fatal(StringTable.getString(messageKey));
   }

   public void display() {
      if(this.wrapped != null) {
         MessageDialog.showException(this.getMessage(), this.wrapped);
      } else if(this.fatal) {
         MessageDialog.showMessage(this.getMessage());
      } else {
         MessageDialog.showWarning(this.getMessage());
      }

   }

   public Throwable getWrapped() {
      return this.wrapped;
   }
}
