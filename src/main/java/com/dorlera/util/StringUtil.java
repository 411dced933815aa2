package com.dorlera.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides a small suite of static methods for dealing with {@link String}s.  Invalid arguments in calls to the methods of this class are handled by throwing {@link IllegalArgumentException} objects.
 */
public final class StringUtil {
  /**
   * Line termination for the operating system on which the method ie invoked.
   */
  public static final String EOL = System.getProperty("line.separator", "\n");
  /**
   * Empty string. Sometimes this is more useful and readable than using a {@code null} string.
   */
  public static final String EMPTY = "";
  public static final Charset UTF8 = Charset.forName("UTF-8");

  /**
   * Prohibit instantiation.
   */
  private StringUtil() {
    throw new AssertionError();
  }

  /**
   * Compares two {@link String}s, returning {@code true} if and only if the two strings have the same characters in the same sequence.
   *
   * @param   s1  {@link String} to compare.
   * @param   s2  {@link String} to compare.
   * @return  {@code boolean} whether the strings are equal.
   * @see     String#equals(Object)
   */
  public static boolean areEqual(final String s1, final String s2) {
    // Null is read as empty, so null equals the empty string.
    return asString(s1).equals(asString(s2));
  }

  /**
   * Compares two {@link String}s, returning {@code true} if and only if the two strings have the same characters in the same sequence ignoring case.
   *
   * @param   s1  {@link String} to compare.
   * @param   s2  {@link String} to compare.
   * @return  {@code boolean} whether the strings are equal.
   * @see     String#equalsIgnoreCase(String)
   */
  public static boolean areEqualIgnoreCase(final String s1, final String s2) {
    return asString(s1).equalsIgnoreCase(asString(s2));
  }

  /**
   * Gets the {@code String} equivalent of the specified object. If the {@link Object}is {@code null}, {@link EMPTY} is returned.
   *
   * @param   o  {@link Object} to be converted.
   * @return  {@link String} equivalent.
   */
  public static String asString(final Object o) {
    return null == o ? EMPTY : o.toString();
  }

  /**
   * Tells whether the specified string contains any of the characters found in a string of target characters.
   *
   * @param   s       {@link String} to be searched.
   * @param   chars   {@link String} of characters to be found in {@link s}.
   * @return  {@code true} iff {@link s} contains any characters in {@link chars}.
   */
  public static boolean contains(final String s, final String chars) {
    if (null == s || null == chars) {
      return false;
    }
    // An empty chars string never matches, so the result is false.
    for (final char c : chars.toCharArray()) {
      if (0 <= s.indexOf(c)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Converts empty string to {@code null}.
   *
   * @param   s  {@link String} to be converted.
   * @return  Equivalent {@link String}, trimmed and converted to {@code null} if empty.
   */
  public static String emptyStringToNull(final String s) {
    if (null == s) {
      return null;
    }
    final String trimmed = s.trim();
    return 0 == trimmed.length() ? null : trimmed;
  }


  /**
   * Splits a string into fields separated by a specified sequence of characters.
   *
   * @param   source     {@link String} to be split.
   * @param   separator  Separator sequence of {@link char}s.
   * @return  array of separated strings.
   * @throws  IllegalArgumentException   if either argument is {@code null} or if separator is an empty string.
   */
  public static String[] fields(final String source, final String separator) {
    if (null == source) {
      throw new IllegalArgumentException("No source.");
    }
    if (null == separator) {
      throw new IllegalArgumentException("No separator.");
    }
    final List<String> flds = new ArrayList<String>();

    final int lenSource = source.length(), lenSep = separator.length();

    if (1 > lenSep) {
      throw new IllegalArgumentException("Separator cannot be empty string.");
    }

    // An empty source gives an empty array. The separator is literal, not a regex. A trailing
    // separator leaves a trailing empty field, so "a,b," gives a, b and an empty string.
    for (int start = 0, sep; 0 < lenSource && lenSource >= start; start = sep + lenSep) {
      sep = source.indexOf(separator, start);
      if (0 > sep) {
        flds.add(source.substring(start));
        break;
      }
      flds.add(source.substring(start, sep));
    }
    return flds.toArray(new String[flds.size()]);
  }

  /**
   * Parses a {@link String} of paired hexadecimal digits into an array of {@code byte}s.  Parsing is case-insensitive.
   *
   * @param   hex  {@link String} of paired hexadecimal digits (0&ndash;9, a&ndash;f, and A&ndash;F).
   * @return  {@code byte[]} representing the digits.
   * @throws  IllegalArgumentException  if the string contains any non-hexadecimal digits, or the string length is not even.
   */
  public static byte[] fromHex(final String hex) {
    if (null == hex) {
      throw new IllegalArgumentException("No string.");
    }
    if (1 == hex.length() % 2) {
      throw new IllegalArgumentException("String length not even.");
    }
    final byte[] ba = new byte[hex.length() / 2];
    int ci = 0, bi = 0;

    for (char ch, ca[] = hex.toCharArray(); ci < ca.length; ++ci) {
      final int nybble;

      if ('0' > (ch = ca[ci]) || '9' < ch) {
        // Only ASCII hex digits are accepted. The message shows the lowercased character.
        if ('a' > (ch = Character.toLowerCase(ch)) || 'f' < ch) {
          throw new IllegalArgumentException("Non-hex character in hex string: '" + ch + "'.");
        }
        nybble = ch - 'a' + 10;
      }
      else {
        nybble = ch - '0';
      }
      // Even positions set the high nybble and odd ones add the low nybble. "3f" yields 0x3F, and
      // "ff" yields -1 because byte is signed.
      if (0 == (0x1 & ci)) {
        ba[bi] = (byte)(nybble << 4);
      }
      else {
        ba[bi++] += (byte)nybble;
      }
    }
    return ba;
  }

  /**
   * Checks if a string is a decimal number. Note that a string with one decimal point qualifies, but multiple points do not.
   *
   * @param   s  {@link String} to be chacked.
   * @return  {@code true} iff {@link s} has a decimal format.
   */
  public static boolean isDecimal(final String s) {
    // An empty string or a lone period also counts as decimal, since nothing gets stripped.
    return null != s && s.length() == stripToDecimal(s).length();
  }


  /**
   * Tests whether a string is {@code null} or blank.
   *
   * @param   s  {@link String} to be tested.
   * @return  {@code true} iff the string is {@code null} or blank.
   */
  public static boolean isEmpty(final String s) {
    return null == s || 0 == s.trim().length();
  }

  /**
   * Tests whether this string contains only Window-1252 characters.
   *
   * @param   s  {@link String} to be checked.
   * @return  {@code boolean} indicating whether all of this strings characters can be represented by Windows-1252.
   */
  public static boolean isLatin1String(final String s) {
    // Null counts as encodable.
    return null == s || Charset.forName("Windows-1252").newEncoder().canEncode(s);
  }

  /**
   * Determines if a string is a numeric, which is to say it consists only of digits, not preceded by any sign.
   *
   * @param   s  {@link String} to examine.
   * @return  {@code boolean} indicating whether whether this string qualifies as a numeric.
   * @see     java.lang.Character#isDigit(char)
   */
  public static boolean isNumeric(final String s) {
    // Character.isDigit also accepts non-ASCII digits, and an empty string counts as numeric.
    return null != s && s.length() == stripToNumeric(s).length();
  }

  /**
   * Normalizes whitespace in a string such that runs of contiguous whitespace whitespace characters are collapsed into single blank characters, and all leading and trailing whitespace is removed.
   *
   * @param   s  {@link String} of potentially non-normal whitespace.
   * @return  {@link String} with normalized whitespace.
   * @see     Character#isWhitespace(char)
   */
  public static String normalizeWhitespace(final String s) {
    if (null == s) {
      return s;
    }
    boolean previousIsWhite = false;
    final StringBuilder builder = new StringBuilder();

    // Trimming first means only interior runs become single blanks.
    for (Character c : s.trim().toCharArray()) {
      if (Character.isWhitespace(c)) {
        if (!previousIsWhite) {
          builder.append(" ");
          previousIsWhite = true;
        }
      }
      else {
        previousIsWhite = false;
        builder.append(c);
      }
    }
    // The same instance comes back when nothing changed.
    return s.contentEquals(builder) ? s : builder.toString();
  }

  /**
   * Converts {@code null}s to empty strings. <em>Deprecated</em>.
   *
   * @param   s  {@link String} to be converted.
   * @return  non-{@code null}.
   */
  @Deprecated
  public static String nullToEmptyString(final String s) {
    return null == s ? EMPTY : s;
  }

  /**
   * Pads a string to the width specified with a pad character, filling on either the left or right, as specified.
   *
   * @param   s      {@link String} to be padded.
   * @param   width  {@code int} field width specifier.  Its absolute value is the target width; its sign specifies fill alignment: negative values specify right fill.
   * @param   pad    {@code char} padding character.
   * @return  {@link String} padded to the requested width.
   * @throws  IllegalArgumentException  if {@link s} is {@code null}.
   */
  public static String pad(final String s, final int width, final char pad) {
    if (null == s) {
      throw new IllegalArgumentException("No string.");
    }
    // Never truncates: a string already at or past the width comes back as is.
    if (s.length() >= Math.abs(width)) {
      return s;
    }
    // A positive width fills on the left and a negative one on the right. For example, pad("7", 3,
    // '0') is "007" and pad("7", -3, ' ') is "7  ".
    final boolean left = width >= 0;

    final StringBuilder sb = new StringBuilder(Math.abs(width));
    if (!left) {
      sb.append(s);
    }
    for (int i = 0, limit = Math.abs(width) - s.length(); limit > i; i++) {
      sb.append(pad);
    }
    if (left) {
      sb.append(s);
    }
    return sb.toString();
  }

  /**
   * Generates a random string of alphanumeric characters.
   *
   * @param   length  {@code int} desired length.
   * @return  {@link String} of length {@code length}.
   */
  public static String randomAlphanumericString(final int length) {
    if (1 > length) {
      return StringUtil.EMPTY;
    }
    // The alphabet has 29 characters: the digits 2 to 9 and lowercase letters without g, i, l, o
    // or q.
    final String chars = "23456789abcdefhjkmnprstuvwxyz";
    final int len = chars.length();
    final Random rnd = new Random();
    final StringBuilder sb = new StringBuilder(length);

    for (int i = 0; length > i; i++) {
      sb.append(chars.charAt(rnd.nextInt(len)));
    }
    return sb.toString();
  }

  /**
   * Removes line breaks from a string.
   *
   * @param   source  {@link String} to be processed.
   * @return  {@link source} with all {@link StringUtil#EOL} sequences removed.
   * @see     StringUtil.replaceString(String, String, String)
   */
  public static String removeLineBreaks(final String source) {
    // Only the EOL of the running platform is removed. Other terminators that differ from it are
    // kept.
    return replaceString(source, EOL, EMPTY);
  }

  /**
   * Replaces a target substring.
   *
   * @param   source       String to be processed.
   * @param   target       String to be replaced.
   * @param   replacement  String to replace the target.
   * @return  {@link String} with all instances of {@link target} replaced by {@link replacement}.
   * @throws  IllegalArgumentException  if {@link target} is null or empty
   * @throws  IllegalArgumentException  if {@link replacement} is null
   */
  public static String replaceString(final String source, final String target, final String replacement) {
    if (null == target) {
      throw new IllegalArgumentException("No target.");
    }
    if (target.length() == 0) {
      throw new IllegalArgumentException("Empty target.");
    }
    if (null == replacement) {
      throw new IllegalArgumentException("No replacement.");
    }
    // A null source comes back as null, and replacing a target with itself returns source
    // unchanged.
    if (null == source || target.equals(replacement)) {
      return source;
    }
    final StringBuilder sb = new StringBuilder();
    int last = 0, cnt = 0;

    // Matches are non-overlapping and scanned left to right, so replacing "aa" with "b" in "aaa"
    // gives "ba".
    for (int i = source.indexOf(target); 0 <= i; i = source.indexOf(target, last)) {
      sb.append(source.substring(last, i)).append(replacement);
      last = i + target.length();
      ++cnt;
    }
    if (last < source.length()) {
      sb.append(source.substring(last));
    }
    // With no match, the original instance is returned.
    return 0 < cnt ? sb.toString() : source;
  }

  /**
   * Pads a string on the right with blanks to the width specified.
   *
   * @param   str            {@link String} to be padded.
   * @param   lenPadNoTrunc  {@code int} minimum width of the result; longer strings are not truncated.
   * @return  {@link String} converted to the requested width.
   * @throws  IllegalArgumentException  if {@link lenPadNoTrunc} is negative or {@link str} is {@code null}.
   */
  public static String spaceFill(final String str, final int lenPadNoTrunc) {
    if (0 > lenPadNoTrunc) {
      throw new IllegalArgumentException("Negative width (" + lenPadNoTrunc + ").");
    }
    // A negative width selects right fill, so the text stays left-aligned.
    return pad(str, -lenPadNoTrunc, ' ');
  }

  /**
   * Strips specified characters from a string.
   *
   * @param   source   {@link String} to process.
   * @param   targets  characters to strip.
   * @return  {@link String} {@link source} with {@link targets} characters removed.
   * @throws  IllegalArgumentException  any argument is {@code null}.
   */
  public static String strip(final String source, final String targets) {
    if (null == source) {
      throw new IllegalArgumentException("No string.");
    }
    if (null == targets) {
      throw new IllegalArgumentException("No targets.");
    }
    if (targets.length() == 0) {
      return source;
    }
    final StringBuilder builder = new StringBuilder(source.length());

    stripping: for (final char ch : source.toCharArray()) {
      if (0 > targets.indexOf(ch)) {
        builder.append(ch);
      }
    }
    // Returns source itself when nothing was removed. The other strip methods follow the same
    // rule.
    return builder.length() == source.length() ? source : builder.toString();
  }

  /**
   * Removes all non-alphanumeric characters from a string.
   *
   * @param   s  {@link String} to be stripped.
   * @return  alphanumeric version of the parameter string.
   */
  public static String stripToAlphanumeric(final String s) {
    if (null == s) {
      return s;
    }
    final StringBuilder builder = new StringBuilder(s.length());

    stripping: for (final char ch : s.toCharArray()) {
      if (Character.isLetterOrDigit(ch)) {
        builder.append(ch);
      }
    }
    return builder.length() == s.length() ? s : builder.toString();
  }

  /**
   * Removes all characters but digits and the first period from a string.
   *
   * @param  source  source string
   * @return decimal-format parameter
   */
  public static String stripToDecimal(final String source) {
    if (null == source) {
      return source;
    }
    final StringBuilder builder = new StringBuilder(source.length());
    boolean decimalSeen = false;

    stripping: for (final char ch : source.toCharArray()) {
      if (Character.isDigit(ch)) {
        builder.append(ch);
      }
      else if ('.' == ch && !decimalSeen) {
        builder.append(ch);
        decimalSeen = true;
      }
    }

    return builder.length() == source.length() ? source : builder.toString();
  }

  /**
   * Removes all characters above U+00FF from a string. The original string is returned if there are no changes.
   *
   * @param  s string to process
   * @return Latin-1-only version of the parameter string.
   */
  public static String stripToLatin1(final String s) {
    if (null == s) {
      return s;
    }
    final StringBuilder builder = new StringBuilder(s.length());

    stripping: for (final char ch : s.toCharArray()) {
      if (0xFF >= ch) {
        builder.append(ch);
      }
    }
    return builder.length() == s.length() ? s : builder.toString();
  }

  /**
   * Strips text that does not match a pattern.
   *
   * @param   s      {@link String} to process.
   * @param   regex  a regular expression {@link String}.
   * @return  {@link String} containing only matched substrings.
   * @throws  IllegalArgumentException  if {@link regex} is {@code null}.
   * @see     java.util.regex.Pattern
   */
  public static String stripToMatch(final String s, final String regex) {
    if (null == regex) {
      throw new IllegalArgumentException("No regular expression.");
    }
    if (null == s) {
      return s;
    }
    final Matcher m = Pattern.compile(regex).matcher(s);
    final StringBuilder builder = new StringBuilder(s.length());

    // Matches are joined without separators, and text between them is dropped.
    matching: while (m.find()) {
      builder.append(m.group());
    }
    return builder.length() == s.length() ? s : builder.toString();
  }

  /**
   * Removes all non-digit characters from a string.
   *
   * @param   s  {@link String} to process.
   * @return  {@link String} consisting of only the digits in the processed {@link String}.
   * @see     Character#isDigit(char)
   */
  public static String stripToNumeric(final String s) {
    if (null == s) {
      return s;
    }
    final StringBuilder builder = new StringBuilder(s.length());

    stripping: for (final char ch : s.toCharArray()) {
      if (Character.isDigit(ch)) {
        builder.append(ch);
      }
    }
    return builder.length() == s.length() ? s : builder.toString();
  }

  /**
   * Strips white space from a string.
   *
   * @param   source  source text
   * @return  {@link String} {@link source} with white-space characters removed.
   */
  public static String stripWhitespace(final String source) {
    if (null == source) {
      return source;
    }
    final StringBuilder builder = new StringBuilder(source.length());

    stripping: for (final char ch : source.toCharArray()) {
      if (!Character.isWhitespace(ch)) {
        builder.append(ch);
      }
    }
    return builder.length() == source.length() ? source : builder.toString();
  }

  /**
   * Splits a string into trimmed substrings. Array elements beyond those present in the record are assigned the corresponding defaults, which may be null.
   *
   * @param   record    single record
   * @param   delim     delimiter for {@link record} fields
   * @param   defaults  defaults to assign to fields beyond end of {@link record}
   * @return  elements derived from {@link record}.
   * @throws  IllegalArgumentException  any argument is {@code null}.
   */
  public static String[] substituteSplit(final String record, final String delim, final String... defaults) {
    if (null == record) {
      throw new IllegalArgumentException("Null: record.");
    }
    if (null == delim) {
      throw new IllegalArgumentException("Null: delim.");
    }
    if (null == defaults) {
      throw new IllegalArgumentException("Null: defaults.");
    }
    // The limit allows at most defaults.length pieces, so the last piece keeps any remaining
    // delimiters. Pattern.quote makes the delimiter literal. Record "a, b" with delim "," and
    // defaults x, y, z gives a, b, z.
    final String[] flds = record.split(Pattern.quote(delim), defaults.length), result = new String[defaults.length];

    // Defaults fill only missing trailing fields. An empty field present in the record stays
    // empty.
    for (int i = 0, eof = flds.length, limit = result.length; limit > i; result[i] = i < eof ? flds[i].trim() : defaults[i], ++i)
      ;
    return result;
  }

  /**
   * Formats a character as a valid Java character literal, with no metacharacters.
   *
   * @param  chr    character to be formatted
   * @return an escaped literal.
   * @see    {@link toEscaped(char, String)} for a more complete description.
   */
  public static String toEscaped(final char chr) {
    return toEscaped(chr, EMPTY);
  }

  /**
   * Formats a string as a valid Java String literal, with no metacharacters.
   *
   * @param  s  string to be formatted
   * @return an escaped literal.
   * @see    {@link toEscaped(String, String)} for a more complete description.
   */
  public static String toEscaped(final String s) {
    return toEscaped(s, EMPTY);
  }

  /**
   * Formats a string as a valid Java character literal.
   *
   * @param   chr             character to be escaped.
   * @param   metacharacters  chars that must be Unicode escaped.
   * @return  {@link String} form of a character literal as a valid Java character literal, escaping any special characters.
   */
  public static String toEscaped(final char chr, final String metacharacters) {
    final String escmeta = null == metacharacters ? EMPTY : metacharacters, escaped;

    if (0 <= escmeta.indexOf(chr)) {
      escaped = "\\u" + toHex((short)chr);
    }
    else
      switch (chr) {
        case '\b':
          escaped = "\\b";
          break;

        case '\f':
          escaped = "\\f";
          break;

        case '\r':
          escaped = "\\r";
          break;

        case '\t':
          escaped = "\\t";
          break;

        case '\n':
          escaped = "\\n";
          break;

        case '"':
          escaped = "\\\"";
          break;

        case '\'':
          escaped = "\\'";
          break;

        default:
          // Characters below a blank or above 0xFF become Unicode escapes. DEL and 0x80 to 0x9F
          // pass through unescaped.
          if (' ' > chr || 0xFF < chr) {
            escaped = "\\u" + toHex((short)chr);
          }
          else {
            // The backslash is doubled so toUnescaped reads it back as one.
            escaped = '\\' != chr ? String.valueOf(chr) : "\\\\";
          }
          break;
      }
    return escaped;
  }

  /**
   * Formats a string as a valid Java String literal.
   *
   * @param   source          to be escaped
   * @param   metacharacters  chars that must be Unicode escaped.
   * @return  {@link String} form of {@link source} with control characters, quotes, backslashes, characters above U+00FF and metacharacters escaped.
   */
  public static String toEscaped(final String source, final String metacharacters) {
    if (null == source) {
      throw new IllegalArgumentException("No string.");
    }
    final StringBuilder builder = new StringBuilder(source.length());

    converting: for (final char ch : source.toCharArray()) {
      builder.append(toEscaped(ch, metacharacters));
    }
    // Every escape is longer than its character, so an unchanged length means nothing was escaped
    // and source is returned.
    return builder.length() == source.length() ? source : builder.toString();
  }

  /**
   * Converts a {@code byte} to a 2-character {@link String} of hexadecimal digits.
   *
   * @param   i         Value to be converted.
   * @return  Two-character {@link String} of hexadecimal digits, zero-padded and with high-order bits zeroed.
   */
  public static String toHex(byte i) {
    // Masking each nybble drops sign extension, so -1 gives "ff".
    return new String(new char[] {
                      StringUtil.hexDigit[0xF & (i >> 4)], StringUtil.hexDigit[0xF & i]
    });
  }


  /**
   * Converts a {@code short} to a 4-character {@link String} of hexadecimal digits.
   *
   * @param   i         Value to be converted.
   * @return  Four-character {@link String} of hexadecimal digits.
   */
  public static String toHex(final short i) {
    final String s = Integer.toHexString(i);

    // Negative shorts sign-extend to eight hex digits, so only the last four are kept: -32768
    // gives ffff8000 and then 8000. Other values are zero-padded to four digits.
    return 0 > i ? s.substring(4) : "0000".substring(s.length()) + s;
  }

  /**
   * Converts an {@code int} to 8-character {@link String} of hexadecimal digits.
   *
   * @param   i         Value to be converted.
   * @return  Eight-character {@link String} of hexadecimal digits.
   */
  public static String toHex(final int i) {
    final String s = Integer.toHexString(i);

    // Integer.toHexString treats the value as unsigned, so it never exceeds eight digits.
    return "00000000".substring(s.length()) + s;
  }

  /**
   * Converts a {@code long} to a 16-character {@link String} of hexadecimal digits.
   *
   * @param   i         Value to be converted.
   * @return  16-character {@link String} of hexadecimal digits.
   */
  public static String toHex(final long i) {
    final String s = Long.toHexString(i);

    return "0000000000000000".substring(s.length()) + s;
  }

  /**
   * Converts all bytes in a binary array to a hex-digit string without separators. The string is two hex digits per byte with any high-order 0s included.
   *
   * @param   ba  bytes to be converted.
   * @return  hex-digit representation of the parameter array.
   * @throws  IllegalArgumentException  {@link ba} is {@code null}.
   */
  public static String toHex(final byte[] ba) {
    if (null == ba) {
      throw new IllegalArgumentException("No bytes.");
    }
    final StringBuilder sb = new StringBuilder();

    convert: for (final byte b : ba) {
      sb.append(StringUtil.toHex(b));
    }
    return sb.toString();
  }

  /**
   * Converts a String of lines into a list of Strings, one per line. Lines may be terminated by CR, LF or CR LF.
   *
   * @param  source  a String of 0 or more lines
   * @param preserveBlanks -- whether to keep empty lines
   * @return a List of Strings
   */
  public static List<String> toLineList(final String source, final boolean preserveBlanks) {
    if (null == source) {
      throw new IllegalArgumentException("No string.");
    }
    final List<String> lines = new ArrayList<String>();
    /*
     * A line terminator is appended if missing so the last line is terminated.
     */
    final String sd = source.endsWith("\r") || source.endsWith("\n") ? source : source + "\n";

    // CR LF counts as one terminator. An empty source yields one empty line when blanks are
    // preserved and an empty list otherwise.
    for (int p = 0, q = 0, limit = sd.length(); limit > p; ++q)
      switch (sd.charAt(q)) {
        case '\r':
          if (preserveBlanks || 0 < q - p) {
            lines.add(sd.substring(p, q));
          }
          // Skips the LF of a CR LF pair so that it does not end a second, empty line.
          if (q + 1 < limit && '\n' == sd.charAt(q + 1)) ++q;
          p = q + 1;
          break;

        case '\n':
          if (preserveBlanks || 0 < q - p) {
            lines.add(source.substring(p, q));
          }
          p = q + 1;
          break;

        default:
          break;
      }
    return lines;
  }

  /**
   * Generates a string from list members.
   *
   * @param   members  members to be separated and output.
   * @param   sep      characters to separate members.
   * @return  {@link members.toString()}, with {@link sep} text separating elements.
   * @throws  IllegalArgumentException  {@link sep} is {@code null} or empty.
   */
  public static String toListString(final Collection<?> members, final String sep) {
    if (null == sep) {
      throw new IllegalArgumentException("No separator.");
    }
    if (0 == sep.length()) {
      throw new IllegalArgumentException("Empty separator.");
    }
    final StringBuilder sb = new StringBuilder();

    // A null collection gives an empty string.
    for (final Iterator<?> i = (members == null ? Collections.EMPTY_LIST : members).iterator(); i.hasNext();) {
      // Appends the first element, then sep before each later one.
      for (sb.append(i.next()); i.hasNext(); sb.append(sep).append(i.next()))
        ;
    }
    return sb.toString();
  }

  /**
   * Separates a string into tokens, treating any of a set of characters as a delimiter. Any delimiter may occur contiguously or in any sequence; they are always treated as single units. All leading
   * and trailing delimiters are stripped.  If {@code delimiters} is {@code null} or empty, the trimmed string is the only token.
   *
   * @param   source      the string to convert.
   * @param   delimiters  string of characters any of which can be a delimiter.
   * @return  a non-{@code null}{@link List} containing zero or more elements, the elements being stripped of any blank strings.
   */
  public static List<String> toTokens(final String source, final String delimiters) {
    final String src = null == source ? EMPTY : source.trim();
    final List<String> tokens = new ArrayList<String>();

    if (0 == src.length()) {
      return tokens;
    }
    if (null == delimiters || 0 == delimiters.length()) {
      tokens.add(src);
    }
    else {
      // StringTokenizer skips empty tokens, so adjacent delimiters never yield blank entries. The
      // tokens themselves are not trimmed.
      for (final StringTokenizer stok = new StringTokenizer(src, delimiters); stok.hasMoreTokens(); tokens.add(stok.nextToken()))
        ;
    }
    return tokens;
  }

  /**
   * Interprets a {@link String} as containing Java character escape sequences, and converts them to the characters they represent.
   *
   * @param   source  {@link String} to be processed.
   * @return  {@link String} with all {@link String} escape sequences converted to the characters they represent.
   * @throws  IllegalArgumentException  if the {@link String} contains any illegal {@link String} escape sequences.
   */
  public static String toUnescaped(final String source) {
    if (null == source) {
      throw new IllegalArgumentException("No string.");
    }
    final char[] schars = source.toCharArray();
    final int slen = schars.length;
    final StringBuilder sb = new StringBuilder(slen);

    unescaping: for (int i = 0; i < slen;) {
      char c = schars[i++];

      escaping: if ('\\' == c) {
        if (i >= slen) {
          throw new IllegalArgumentException("Illegal '\\' at end of string.");
        }
        c = schars[i++];
        switch (c) {
          case 'u':
            if (i + 4 > slen) {
              throw new IllegalArgumentException("Illegal Unicode escape sequence at end of string.");
            }
            c = 0;
            for (int ls = 12, n = 0; ls >= 0; ls -= 4) {
              n = Character.digit(schars[i++], 16);
              if (0 > n) {
                throw new IllegalArgumentException("Illegal character in Unicode escape sequence.");
              }
              c += n << ls;
            }
            break;

          case 'r':
            c = '\r';
            break;

          case 'n':
            c = '\n';
            break;

          case 'f':
            c = '\f';
            break;

          case 't':
            c = '\t';
            break;

          case 'b':
            c = '\b';
            break;

          case '\\':
          case '"':
          case '\'':
            break;

          default:
            if ('0' > c || '7' < c) {
              throw new IllegalArgumentException("Illegal escape sequence: \\" + c + ".");
            }
            // octal escape: up to three digits, at most \377
            int octal = c - '0';
            // A first digit of 0 to 3 allows two more digits and 4 to 7 only one, so values stop
            // at \377 (255). For example, \101 gives 'A', while \477 reads \47 as a single quote
            // and keeps 7 as a plain character.
            for (int more = '3' < c ? 1 : 2; 0 < more-- && i < slen && '0' <= schars[i] && '7' >= schars[i]; octal = 8 * octal + schars[i++] - '0')
              ;
            c = (char) octal;
            break;
        }
      }
      sb.append(c);
    }
    // Every escape is longer than its result, so an equal length means no escape was present.
    return source.length() == sb.length() ? source : sb.toString();
  }

  /**
   * Wraps a text block by replacing blanks with a line separator to keep lines within a specified margin.  The margin may be exceeded only where no blank is found
   * within it, and then only as far as the next blank.
   *
   * @param   text      text to be processed.
   * @param   eol       line separator to be inserted.
   * @param   margin    number of characters in the body of the line.
   * @return  text block with line breaks added.
   */
  public static String toWrapped(final String text, final String eol, final int margin) {
    if (null == text) {
      throw new IllegalArgumentException("No text.");
    }
    if (null == eol) {
      throw new IllegalArgumentException("No eol.");
    }
    if (1 > margin) {
      throw new IllegalArgumentException("Margin < 1.");
    }
    final int limit = text.length();
    if (limit <= margin) {
      return text;
    }
    final StringBuilder sb = new StringBuilder(limit);
    boolean wrapped = false;

    for (int start = 0; limit > start;) {
      int end = 0;
      if (limit > start + margin) {
        // The search runs back from start + margin, so a blank exactly at the margin still yields
        // a full-width line. Position start itself is never a break.
        chk: for (int p = start + margin; p > start;) {
          if (' ' == text.charAt(p--)) {
            end = p + 1;
            break chk;
          }
        }
        if (0 == end) {
          // With no blank inside the margin, the line runs on to the next blank. If there is none,
          // the rest stays on one line.
          final int p = text.indexOf(' ', start + margin);

          if (0 <= p) {
            end = p;
          }
        }
      }
      if (0 < end) {
        sb.append(text.substring(start, end)).append(eol);
        // Skips the blank that the separator replaces. For example, "aaa bbb ccc" with margin 5
        // becomes aaa, bbb and ccc on separate lines.
        start = end + 1;
        wrapped = true;
      }
      else {
        sb.append(text.substring(start, limit));
        start = limit;
      }
    }
    // The original instance is returned when no break was inserted.
    return wrapped ? sb.toString() : text;
  }

  /**
   * Converts a {@link String} to the width specified, filling on either the left or right, as specified.
   *
   * @param   str       {@link String} to be converted.
   * @param   width     {@code int} field width of the result.
   * @param   fill      {@code char} fill character.
   * @param   padLeft   {@code boolean}, if {@code true}, adds fill characters to the left; otherwise, to the right.
   * @return  {@link String} of length {@link width}.
   * @throws  IllegalArgumentException  if {@link width} is negative.
   */
  public static String toWidth(final String str, final int width, final char fill, final boolean padLeft) {
    if (0 > width) {
      throw new IllegalArgumentException("Negative size: " + width + '.');
    }
    if (null != str && width == str.length()) {
      return str;
    }
    final String src = StringUtil.asString(str);

    // An overlong string keeps its leftmost width characters, whichever side fills. Null becomes
    // all fill characters.
    return src.length() > width ? src.substring(0, width) : StringUtil.pad(src, padLeft ? width : -width, fill);
  }

  /**
   * Trims leading and trailing whitespace from a string, returning null if the trimmed string is empty or the original string was null.
   *
   * @param   s  {@link String} to be trimmed.
   * @return  {@code null} if the trimmed string has zero length.
   */
  public static String trimNullSafe(final String s) {
    if (null == s) {
      return s;
    }
    final String trimmed = s.trim();
    return 0 == trimmed.length() ? null : trimmed;
  }

  /**
   * Zero-fills (pad-left) an integer to the width specified.
   *
   * @param   x      value to be converted.
   * @param   width  number of digits in the result.
   * @return  value as a {@link String} of at least {@code width} digits.
   */
  public static String zeroFill(final int x, final int width) {
    if (0 > width) {
      throw new IllegalArgumentException("Negative width.");
    }
    // A width of 0 means no fill, and longer values are not cut. For example, zeroFill(24, 3) is
    // "024".
    return StringUtil.pad(Integer.toString(x), width, '0');
  }

  /**
   * Zero-fills (pad-left) a float to the width specified.
   *
   * @param   x      value to be converted.
   * @param   width  number of characters in the result.
   * @return  string of at least {@code width} characters.
   */
  public static String zeroFill(final float x, final int width) {
    if (Float.isInfinite(x)) {
      throw new IllegalArgumentException("Infinite value.");
    }
    if (Float.isNaN(x)) {
      throw new IllegalArgumentException("NaN value.");
    }
    if (0 > width) {
      throw new IllegalArgumentException("Negative width.");
    }
    return StringUtil.pad(Float.toString(x), width, '0');
  }

  /**
   * The hex characters for which subparts are to be output.
   */
  private static char[] hexDigit = {
                                    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
  };
}
