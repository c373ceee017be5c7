/*
 * Computes a hash code and a text form for a record from its class and field values. The text form
 * pairs semicolon-separated field names with the values by index, as in Point[x=1, y=2].
 */
package com.miretia.nativev3.ui;

import java.util.Arrays;

// Record hashCode and toString helpers.
public final class LiveProductShelf$$ExternalSyntheticBackport0 {
   public static int hashRecordFields(Class type, Object[] values) {
      return Arrays.hashCode(values) * 31 + type.hashCode();
   }

   public static String recordFieldsToString(Object[] values, Class type, String fieldNames) {
      String[] names;
      // An empty name string means no fields, so the result is just the simple name followed by
      // empty brackets.
      if (fieldNames.length() == 0) {
         names = new String[0];
      } else {
         names = fieldNames.split(";");
      }

      StringBuilder builder = new StringBuilder();
      builder.append(type.getSimpleName()).append("[");

      for (int i = 0; i < names.length; ++i) {
         builder.append(names[i]).append("=").append(values[i]);
         if (i != names.length - 1) {
            builder.append(", ");
         }
      }

      return builder.append("]").toString();
   }
}
