package com.norlano.lw.newyearscountdown.crypto;

/**
 * Checked exception, so callers must catch or declare it; holds an optional message.
 */
public class SaveException extends Exception {
   /**
    * Constructs a SaveException with no detail message.
    */
   public SaveException() {
      super();
   }

   /**
    * Constructs a SaveException with the specified detail
    * message.
    *
    * @param msg the detail message.
    */
   public SaveException(String msg) {
      super(msg);
   }
}
