package com.norlano.lw.newyearscountdown.crypto;

/**
 * Checked exception, so callers must catch or declare it; holds an optional message.
 */
public class LoadException extends Exception {
   /**
    * Constructs a LoadException with no detail message.
    */
   public LoadException() {
      super();
   }

   /**
    * Constructs a LoadException with the specified detail
    * message.
    *
    * @param msg the detail message.
    */
   public LoadException(String msg) {
      super(msg);
   }
}
