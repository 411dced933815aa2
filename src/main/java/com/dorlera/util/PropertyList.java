package com.dorlera.util;

import java.text.ParseException;
import java.util.Properties;

/**
 * Utility for converting between a properties collection and the string used to
 * represent that collection as a parameter list.
 */
public final class PropertyList {
  /** Uninstantiable. */
  private PropertyList() { throw new AssertionError("Not to be instantiated."); }

  /** Prevents effect of any metacharacters appearing in a property value. */
  private static String escape(CharSequence cs) {
    // Only values are escaped; asParameterList writes keys verbatim.
    final StringBuilder b = new StringBuilder(cs.length());

    for (int i = 0; i < cs.length(); i++)
      switch (cs.charAt(i)) {
        case '\n' : b.append("\\n" ); break;
        case '\r' : b.append("\\r" ); break;
        case ';'  : b.append("\\;" ); break;
        case '='  : b.append("\\="); break;
        case '\\' : b.append("\\\\"); break;
        default   : b.append(cs.charAt(i));
      }

    return b.toString();
  }

  /**
	 * Returns a property list built from the parsed content of a string.
	 *
	 * @param s the string containing the parameters or {@code null}, which
	 *   provokes the return of an empty property list
	 * @throws ParseException if the parsing fails
	 */
	public static Properties make(String s) throws ParseException {
		final Properties p = new Properties();
			
		// Nothing to do if the string is absent or otherwise empty
		if (s == null || s.isEmpty())
			return p;
		
		// Parse the parameter in chunks enclosed by ';'
		int q, p0, limit = s.length();
		// q + 1 steps past the ';', so a trailing ';' ends the loop without adding an empty entry.
		for (p0 = 0; p0 < limit; p0 = q + 1) {
			// A key runs up to the next '=' and is not unescaped, so a key cannot contain '='.
			q = s.indexOf('=', p0);
			if (q < 0)
				throw new ParseException("'=' missing from parameter: " + s, p0);
			
			// p0 and q track the start of the key/value in assignment expression
			String key = s.substring(p0, q);
			StringBuilder value = new StringBuilder();
			// The first increment skips the '='. The value ends at an unescaped ';' or at the end
			// of the string, so "a=x\;y;b=2" gives a="x;y" and b="2".
			while (++q < limit) {
				char c = s.charAt(q);
				if (c == '\\') {
					if (++q >= s.length())
						throw new ParseException("No escaped character after \\: " + s, q);
					
					// Only \r and \n are translated; any other escaped character is kept
					// literally, so \; gives ';', \= gives '=' and \\ gives '\'.
					if ((c = s.charAt(q)) == 'r')
						c = '\r';
					else if (c == 'n')
						c = '\n';
				}
				else {
					if (c == ';')
						break;          
				}
				
				value.append(c);
			}
			
			// A repeated key keeps its last value.
			p.setProperty(key, value.toString());
		}

		return p;
	}

	/** Formats a property list as a parameter list. */
	public static String asParameterList(Properties p) {
		if (p == null || p.isEmpty())
			return "";
		
		final StringBuilder parm = new StringBuilder();

		// Keys come out in Properties hash order, so the output order is not defined.
		for (Object k : CollectionsUtil.asIterable(p.keys())) {
			String key = (String) k;
			String value = p.getProperty(key);
			if (parm.length() > 0)
				parm.append(';');
			parm.append(key).append('=').append(escape(value));
		}

    return parm.toString();
  }

}
