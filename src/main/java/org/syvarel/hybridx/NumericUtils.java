/*
 * True only for strings made wholly of the digits 0-9, such as "1920"; null, empty, "-5" and "1.5"
 * give false.
 */
package org.syvarel.hybridx;

import java.util.regex.Pattern;

public class NumericUtils {

  public static boolean isNumeric(String str) {
    if (str == null || str.isEmpty()) {
      return false;
    }
    Pattern pattern = Pattern.compile("[0-9]*");
    return pattern.matcher(str).matches();
  }
}
