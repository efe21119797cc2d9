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
   
   public static synchronized ResourceBundle getMessages() {
      // Synchronized, so a thread calling it first cannot see the instance before the bundle is
      // loaded.
      if (instance == null) instance = new I18n();
      return messages;
   }
}
