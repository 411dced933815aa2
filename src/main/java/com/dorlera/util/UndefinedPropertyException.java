package com.dorlera.util;

/**
 * Thrown when a property is referenced but is undefined because of an
 * undefined variable reference used in its definition.
 */
public final class UndefinedPropertyException extends RuntimeException {
    /**
     * All bits set, i.e. -1L; serialized instances stay compatible only while this value is
     * unchanged.
     */
    private static final long serialVersionUID = 0xFFFFFFFFFFFFFFFFL;


    /**
     * Constructs this exception.
     *
     * @param propertyName         Property name.
     * @param undefinedStringValue Undefined property or environmental
     *                             variable name.
     */
    public UndefinedPropertyException(String propertyName,
                                      String undefinedStringValue) {
        // For example: Property: "a" is undefined because of the undefined variable reference:
        // "b".
        super(new StringBuilder()
                .append("Property: \"").append(propertyName)
                .append("\" is undefined ")
                .append("because of the undefined variable reference: \"")
                .append(undefinedStringValue).append("\"")
                .toString());
    }
}
