/*
 * Expands strftime-style percent codes in a string using values from a Temporal. walk scans the
 * text left to right, spots two-character codes that are keys of DATE_FORMAT_PATTERNS and hands
 * each one to a replacer function. replace supplies a replacer that formats most codes through
 * their DateTimeFormatter pattern and computes two of them directly. The map is filled once in the
 * static initializer before any call.
 */
package net.ixrelia.saymon.agent.sensor.filesystem;

import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.Temporal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import lombok.NonNull;

/**
 * Converts Unix date pattern to java DateTimeFormatter
 */
public class UnixDatePattern {

  /**
   * Keys are two-character percent codes and values are DateTimeFormatter patterns; membership
   * alone decides which codes walk rewrites, and replace ignores the values for %s and %C.
   */
  static final Map<String, String> DATE_FORMAT_PATTERNS = new HashMap<>();

  static {
    DATE_FORMAT_PATTERNS.put("%Y", "yyyy");
    DATE_FORMAT_PATTERNS.put("%m", "MM");
    DATE_FORMAT_PATTERNS.put("%d", "dd");
    DATE_FORMAT_PATTERNS.put("%H", "HH");
    DATE_FORMAT_PATTERNS.put("%M", "mm");
    DATE_FORMAT_PATTERNS.put("%S", "ss");

    DATE_FORMAT_PATTERNS.put("%a", "EEE");
    DATE_FORMAT_PATTERNS.put("%A", "EEEE");
    DATE_FORMAT_PATTERNS.put("%b", "MMM");
    DATE_FORMAT_PATTERNS.put("%B", "MMMM");
    DATE_FORMAT_PATTERNS.put("%c", "EEE MMM dd HH:mm:ss yyyy");
    DATE_FORMAT_PATTERNS.put("%C", "yy");
    DATE_FORMAT_PATTERNS.put("%D", "MM/dd/yy");
    DATE_FORMAT_PATTERNS.put("%e", "d");
    DATE_FORMAT_PATTERNS.put("%F", "yyyy-MM-dd");
    DATE_FORMAT_PATTERNS.put("%g", "yy");
    DATE_FORMAT_PATTERNS.put("%G", "yyyy");
    DATE_FORMAT_PATTERNS.put("%h", "MMM");
    DATE_FORMAT_PATTERNS.put("%I", "hh");
    DATE_FORMAT_PATTERNS.put("%j", "D");
    DATE_FORMAT_PATTERNS.put("%k", "H");
    DATE_FORMAT_PATTERNS.put("%l", "h");
    // Newline and tab are not pattern letters, so the formatter outputs them unchanged.
    DATE_FORMAT_PATTERNS.put("%n", "\n");
    DATE_FORMAT_PATTERNS.put("%p", "a");
    DATE_FORMAT_PATTERNS.put("%P", "a"); //in java -> AM/PM
    DATE_FORMAT_PATTERNS.put("%r", "hh:mm:ss a"); //in java -> AM/PM
    DATE_FORMAT_PATTERNS.put("%R", "HH:mm");
    DATE_FORMAT_PATTERNS.put("%s", "s");
    DATE_FORMAT_PATTERNS.put("%t", "\t");
    DATE_FORMAT_PATTERNS.put("%T", "HH:mm:ss");
    DATE_FORMAT_PATTERNS.put("%u", "u");
    DATE_FORMAT_PATTERNS.put("%U", "w");
    DATE_FORMAT_PATTERNS.put("%V", "w");
    DATE_FORMAT_PATTERNS.put("%w", "u");
    DATE_FORMAT_PATTERNS.put("%W", "w");
    DATE_FORMAT_PATTERNS.put("%x", "MM/dd/yy");
    DATE_FORMAT_PATTERNS.put("%X", "HH:mm:ss");
    DATE_FORMAT_PATTERNS.put("%y", "yy");
    DATE_FORMAT_PATTERNS.put("%z", "Z");
    DATE_FORMAT_PATTERNS.put("%Z", "z");
    // Because walk consumes both characters, "%%Y" yields a literal "%Y" rather than a year.
    DATE_FORMAT_PATTERNS.put("%%", "%");
  }

  public static String replace(@NonNull String source, @NonNull Temporal temporal) {
    // Each matched key is formatted on its own, so the temporal must support every field its
    // pattern needs, or format throws.
    // Epoch seconds and the century have no DateTimeFormatter letter and are computed.
    return walk(source, key -> switch (key) {
      case "%s" -> String.valueOf(temporal.getLong(ChronoField.INSTANT_SECONDS));
      // The year divided by 100 is zero-padded to two digits, so a year value of 987 yields "09".
      case "%C" -> String.format("%02d", temporal.get(ChronoField.YEAR) / 100);
      default -> formatDate(temporal, DATE_FORMAT_PATTERNS.get(key));
    });
  }

  /**
   * A new formatter is built for every matched code; pattern is non-null here because walk only
   * passes keys present in the map.
   */
  private static String formatDate(@NonNull Temporal temporal, @NonNull String pattern) {
    DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(pattern);
    return dateFormat.format(temporal);
  }

  /*
      walks source string and applying replacer function to all unix date patterns found in source
   */
  static String walk(@NonNull String source, @NonNull Function<String, String> replacer) {
    StringBuilder javaPattern = new StringBuilder();
    int i = 0;
    while (i < source.length()) {
      char currentChar = source.charAt(i);
      // A lone trailing '%' is copied as is, and an unknown code such as "%q" copies the '%' and
      // then the 'q' on the next pass.
      if ((currentChar == '%') && (i + 1 < source.length())) {
        String key = source.substring(i, i + 2);
        if (DATE_FORMAT_PATTERNS.containsKey(key)) {
          javaPattern.append(replacer.apply(key));
          // Skipping both characters means the replacer's output is never rescanned for codes.
          i += 2;
          continue;
        }
      }
      javaPattern.append(currentChar);
      i += 1;
    }
    return javaPattern.toString();
  }
}
