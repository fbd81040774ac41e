package de.tordelia.wizepanel.eventmanager.adapters.csv;

import de.tordelia.wizepanel.core.WpUtils;

/**
 * The id of a CSV row: the SHA-1 of its fields and salt, so an unchanged row keeps its id.
 */
class Hash {

   private final String value;

   Hash( final String text ) {
      value = WpUtils.sha1( text );
   }

   public String getValue() {
      return value;
   }
}
