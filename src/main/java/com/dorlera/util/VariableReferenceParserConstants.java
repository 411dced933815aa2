package com.dorlera.util;

/**
 * Token literal values and constants.
 *
 */
public interface VariableReferenceParserConstants {

    // Class Fields

    /** End-of-file token type. */
    int EOF = 0;

    /** End-of-line token type. */
    int EOL = 1;

    /** Escaped backslash token type. */
    int ESCAPED_BACKSLASH = 2;

    /** Escaped reference start token type. */
    int ESCAPED_START = 3;

    /** Escaped reference end token type. */
    int ESCAPED_END = 4;

    /** Reference start token type. */
    int REFERENCE_START = 5;

    /** Reference end token type. */
    int REFERENCE_END = 6;

    /** Default value start token type. */
    int DEFAULT_START = 7;

    /** Dot token type. */
    int DOT = 8;

    /** Space token type. */
    int SPACE = 9;

    /** Numeric token type. */
    int NUMERIC = 10;

    /** Underscore token type. */
    int UNDERSCORE = 11;

    /** At sign token type. */
    int AT_SIGN = 12;

    /** Hyphen token type. */
    int HYPHEN = 13;

    /** System property namespace token type. */
    int SYSTEM_NAMESPACE = 14;

    /** Environment variable namespace token type. */
    int ENVIRONMENT_NAMESPACE = 15;

    /** Alphabetic token type. */
    int ALPHABETIC = 16;

    /** Punctuation token type. */
    int PUNCTUATION = 17;

    /** Character token type. */
    int CHARACTER = 18;

    /** Default lexical state. */
    int DEFAULT = 0;

    /**
     * Literal token values.
     */
    String[] tokenImage = {"<EOF>", "<EOL>", "\"\\\\\\\\\"", "\"\\\\$\"", "\"\\\\}\"", "\"${\"", "\"}\"", "\"/-\"",
            "\".\"", "\" \"", "<NUMERIC>", "\"_\"", "\"@\"", "\"-\"", "\"sys:\"", "\"env:\"", "<ALPHABETIC>",
            "<PUNCTUATION>", "<CHARACTER>",};

}
