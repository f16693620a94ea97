package com.ebmwebsourcing.integration.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Carries values returned in one message into the messages sent later.
 */
public final class IntegrationRegexUtils {

  private IntegrationRegexUtils() {
  }

  /**
   * Pattern of the elements named key: group 1 the start tag, group 2 the text, group 3 the end tag.
   */
  private static Pattern element(final String key) {
    // Key is quoted, so a prefix colon or a dot is literal. Attributes need whitespace after the
    // name, so keyX does not match. The lazy text with DOTALL stops at the first end tag and may
    // span lines. For example, key ns:id matches <ns:id a="1">42</ns:id > with 42 as group 2.
    return Pattern.compile("(<" + Pattern.quote(key) + "(?:\\s[^>]*)?>)(.*?)(</" + Pattern.quote(key) + "\\s*>)", Pattern.DOTALL);
  }

  /**
   * Store the text of the elements named key whose text matches valueRegex.<br/>
   * 
   * @param content XML text.
   * @param key Element name, as written in the text (prefix included).
   * @param valueRegex Pattern of the values to keep.
   * @param values Values by key.
   */
  public static void storeReturnedValue(final String content, final String key, final String valueRegex, final Map<String, String> values) {
    Matcher matcher = element(key).matcher(content);
    while (matcher.find()) {
      // The whole text must match valueRegex. With several matching elements the last one is
      // stored. With none, values is left as it was.
      if (matcher.group(2).matches(valueRegex)) {
        values.put(key, matcher.group(2));
      }
    }
  }

  /**
   * Replace the text of every element named by a key of values with that key's value.<br/>
   * 
   * @param content XML text.
   * @param values Values by element name.
   * @return The substituted content.
   */
  public static String substituteKey(final String content, final Map<String, String> values) {
    String result = content;
    for (Map.Entry<String, String> value : values.entrySet()) {
      // quoteReplacement keeps $ and \ in the value literal. $1 and $3 keep the tags and their
      // attributes. Every occurrence is replaced, one key at a time in map order.
      result = element(value.getKey()).matcher(result).replaceAll("$1" + Matcher.quoteReplacement(value.getValue()) + "$3");
    }
    return result;
  }
}
