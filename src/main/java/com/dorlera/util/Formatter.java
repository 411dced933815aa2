package com.dorlera.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces <code>${name}</code> variables in strings with their values.
 *
 */
public class Formatter {


    /** The string that begins an interpolation variable value. */
    public static final String OPEN_TOKEN = "\\$\\{";

    /** The string that ends an interpolation variable value. */
    public static final String CLOSE_TOKEN = "\\}";

    /**
     * Format the target using a single name/value pair.
     * @param name The name of the value.
     * @param value The value intrusped in the target.
     * @param target The target to be formatted.
     * @return The formatted string.
     */
    public String interpolate(final String name, final String value, final String target) {
        final Map<String, String> variables = new HashMap<String, String> ();
        // Wraps the single pair in a map so both forms share one substitution path.
        variables.put(name, value);
        return interpolate(variables, target);
    }

    /**
     * Format the supplied target using the supplied map.
     * @param variables The variables and values to inerpolate into the target.
     * @param target The string to be interpolated.
     * @return The interpolated string.
     */
    public String interpolate(final Map variables, final String target) {
        String result = target;
        for (final Iterator i = variables.keySet().iterator(); i.hasNext(); ) {
            final String variable = i.next().toString();
            // Variable names are quoted so that "a.b" matches only literally, and values are
            // quoted so that "$" and "\" are copied as they stand. Replacements run one variable
            // at a time, so a value containing another "${name}" may be expanded too, depending on
            // map iteration order.
            result = result.replaceAll(OPEN_TOKEN + Pattern.quote(variable) + CLOSE_TOKEN,
                    Matcher.quoteReplacement(variables.get(variable).toString()));
        }
        return result;
    }

}
