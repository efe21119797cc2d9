package cz.i.postsignum.tsklient.util;

import java.util.Locale;
import java.util.ResourceBundle;

public class I18n {

   private static final String language = "cs";
   
   private static final String country = "CZ";

   private static Locale currentLocale;

   private static I18n instance;

   private static ResourceBundle messages;

   /**
    * The locale is fixed to Czech; the bundle falls back by the usual ResourceBundle rules when no
    * Czech file exists.
    */
   private I18n() {
      instance = this;
      currentLocale = new Locale(language, country);
      messages = ResourceBundle.getBundle("MessagesBundle", currentLocale);
   }
   
   public static ResourceBundle getMessages() {
      // The check is not synchronized, so two threads calling it first at the same moment may both
      // load the bundle.
      if (instance == null) instance = new I18n();
      return messages;
   }
}
