package com.dorlera.util;

import java.util.Collection;
import java.util.Map;

/**
 * The {@code Validator} class contains methods used to validate data types.  Failed validations throw an {@link
 * IllegalArgumentException IllegalArgumentException}.
 * 
 * 
 */
public final class Validator {
	// Private Constructors

	/**
	 * This class must not be instantiated.
	 * 
	 * @throws AssertionError
	 *             always
	 */
	private Validator() {
		// Reached only through reflection, since the constructor is private; the error makes such
		// an attempt fail instead of creating an instance.
		throw new AssertionError("Instantiation not permitted.");
	}

	// Public Class Methods

	/**
	 * Validates that the specified {@code source} class implements or extends the specified {@code target} class.
	 * 
	 * @param name
	 *            the name of the source in the calling method
	 * 
	 * @param target
	 *            the target class to test for assignability
	 * 
	 * @param source
	 *            the source type to test for assignability to the target
	 * 
	 * @throws NullArgumentException
	 *             if the source or target class are null
	 * 
	 * @throws IllegalArgumentException
	 *             if the source is not assignable to the target
	 */
	public static void isAssignableFrom(final String name, final Class<?> target, final Class<?> source) {
		// Both classes are checked first so a null never reaches Class.isAssignableFrom, which
		// would throw NullPointerException. Either null is reported under the same name.
		notNull(name, target);
		notNull(name, source);

		// Passes when source equals target, extends it or implements it. For example, target
		// Number with source Integer passes, while target Integer with source Number fails. A
		// primitive class is only assignable from itself.
		if (target.isAssignableFrom(source)) {
			return;
		}

		throw new IllegalArgumentException(String.format("%s not assignable to %s. Name: %s.",
				                                         source.getName(),
				                                         target.getName(),
				                                         name));
	}

	/**
	 * Validates that the specified {@code actual} argument is the same type and equal value to the specified {@code
	 * expected} argument.  The two arguments must both be null to pass validation.
	 * 
	 * @param name
	 *            the name of the source in the calling method
	 * 
	 * @param expected
	 *            the expected argument value
	 * 
	 * @param actual
	 *            the actual argument value passed to the calling method
	 * 
	 * @throws IllegalArgumentException
	 *             if {@code actual} is not equal to {@code expected}
	 */
	public static void isEqual(final String name, final Object expected, final Object actual) {
		// Equality is decided by expected.equals, so that method decides whether values of
		// differing types can match. Both null passes; exactly one null fails.
		if ((expected == null && actual == null) || (expected != null && actual != null && expected.equals(actual))) {
			return;
		}

		// String.format renders a null expected or actual as the text null.
		throw new IllegalArgumentException(String.format("Illegal value. Name: %s. Expected: %s. Actual: %s.",
		                                                 name,
		                                                 expected,
		                                                 actual));
	}

	/**
	 * Tests that the character sequence has a valid length.
	 * 
	 * @param name
	 *            the name of the value in the calling method
	 * 
	 * @param value
	 *            the character sequence to validate
	 * 
	 * @throws NullArgumentException
	 *             if the {@code value} is null
	 * 
	 * @throws ZeroLengthStringException
	 *             if the {@code value} has a length of 0
	 */
	public static void notEmpty(final String name, final CharSequence value) {
		notNull(name, value);

		// Only the length is tested, so a value of whitespace, such as a single space, passes.
		if (value.length() > 0) {
			return;
		}

		throw new ZeroLengthStringException(name);
	}

	/**
	 * Tests that the collection is not empty.
	 * 
	 * @param name
	 *            the name of the value in the calling method
	 * 
	 * @param value
	 *            the collection to test for being not empty
	 * 
	 * @throws NullArgumentException
	 *             if the {@code value} is null
	 * 
	 * @throws IllegalArgumentException
	 *             if the collection is empty
	 */
	public static void notEmpty(final String name, final Collection<?> value) {
		notNull(name, value);

		if (!value.isEmpty()) {
			return;
		}

		throw new IllegalArgumentException(String.format("Collection must not be empty. Name: %s.", name));
	}

	/**
	 * Tests that the map is not empty.
	 * 
	 * @param name
	 *            the name of the value in the calling method
	 * 
	 * @param value
	 *            the map to test for being not empty
	 * 
	 * @throws NullArgumentException
	 *             if the {@code value} is null
	 * 
	 * @throws IllegalArgumentException
	 *             if the map is empty
	 */
	public static void notEmpty(final String name, final Map<?, ?> value) {
		notNull(name, value);

		if (!value.isEmpty()) {
			return;
		}

		throw new IllegalArgumentException(String.format("Map must not be empty. Name: %s.", name));
	}

	/**
	 * Tests that the array is not empty.
	 * 
	 * @param name
	 *            the name of the value in the calling method
	 * 
	 * @param value
	 *            the array to test for being not empty
	 * 
	 * @throws NullArgumentException
	 *             if the {@code value} is null
	 * 
	 * @throws IllegalArgumentException
	 *             if the array has no elements
	 */
	public static void notEmpty(final String name, final Object[] value) {
		notNull(name, value);

		// Only the length is tested, so an array holding only nulls, such as new Object[3],
		// passes. Primitive arrays do not match this overload.
		if (value.length > 0) {
			return;
		}

		throw new IllegalArgumentException(String.format("Array must not be empty. Name: %s.", name));
	}

	/**
	 * Tests that the double value is not negative.
	 * 
	 * @param name
	 *            the name of the value in the calling method
	 * 
	 * @param value
	 *            the double value to test for being non-negative
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is negative
	 */
	public static void notNegative(final String name, final double value) {
		// Double.compareTo orders -0.0 below 0.0 and NaN above every value, so -0.0 fails here
		// while NaN passes.
		if (Double.valueOf(value).compareTo(Double.valueOf(0)) >= 0) {
			return;
		}

		// The %f conversion prints six decimals in the default locale, so -0.5 appears as
		// -0.500000, or with a comma as separator.
		throw new IllegalArgumentException(String.format("Value must be non-negative. Name: %s. Value: %f.",
		                                                 name,
		                                                 Double.valueOf(value)));
	}

	/**
	 * Tests that the signed int value is not negative.
	 * 
	 * @param name
	 *            the name of the value in the calling method
	 * 
	 * @param value
	 *            the int value to test for being non-negative
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is negative
	 */
	public static void notNegative(final String name, final int value) {
		if (value >= 0) {
			return;
		}

		throw new IllegalArgumentException(String.format("Value must be non-negative. Name: %s. Value: %d.",
		                                                 name,
		                                                 Integer.valueOf(value)));
	}

	/**
	 * Tests that the signed long value is not negative.
	 * 
	 * @param name
	 *            the name of the value in the calling method
	 * 
	 * @param value
	 *            the long value to test for being non-negative
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is negative
	 */
	public static void notNegative(final String name, final long value) {
		if (value >= 0L) {
			return;
		}

		throw new IllegalArgumentException(String.format("Value must be non-negative. Name: %s. Value: %d.",
				name,
				Long.valueOf(value)));
	}

	/**
	 * Validates that the specified {@code value} is not null.
	 * 
	 * @param name
	 *            the name of the value in the calling method
	 * 
	 * @param value
	 *            the value to test
	 * 
	 * @throws NullArgumentException
	 *             if the value is null
	 */
	public static void notNull(final String name, final Object value) {
		// Every null check in this class goes through here. The exception carries only the name,
		// not the value.
		if (value == null) {
			throw new NullArgumentException(name);
		}
	}

	/**
	 * Tests that the double value is not positive.
	 * 
	 * @param name
	 *            the name of the value in the calling method
	 * 
	 * @param value
	 *            the double value to test for being non-positive
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is positive
	 */
	public static void notPositive(final String name, final double value) {
		// Under Double.compareTo, 0.0 and -0.0 both pass and NaN fails, since NaN sorts above
		// every value.
		if (Double.valueOf(value).compareTo(Double.valueOf(0)) <= 0) {
			return;
		}

		throw new IllegalArgumentException(String.format("Value must be non-positive. Name: %s. Value: %f.",
		                                                 name,
		                                                 Double.valueOf(value)));
	}

	/**
	 * Tests that the int value is not positive.
	 * 
	 * @param name
	 *            the name of the value in the calling method
	 * 
	 * @param value
	 *            the int value to test for being non-positive
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is positive
	 */
	public static void notPositive(final String name, final int value) {
		if (value <= 0) {
			return;
		}

		throw new IllegalArgumentException(String.format("Value must be non-positive. Name: %s. Value: %d.",
		                                                 name,
		                                                 Integer.valueOf(value)));
	}

	/**
	 * Tests that the long value is not positive.
	 * 
	 * @param name
	 *            the name of the value in the calling method
	 * 
	 * @param value
	 *            the long value to test for being non-positive
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is positive
	 */
	public static void notPositive(final String name, final long value) {
		if (value <= 0L) {
			return;
		}

		throw new IllegalArgumentException(String.format("Value must be non-positive. Name: %s. Value: %d.",
				name,
				Long.valueOf(value)));
	}

	/**
	 * Tests that the double value is not zero.
	 * 
	 * @param name
	 *            the name of the value in the calling method
	 * 
	 * @param value
	 *            the double value to test for being non-zero
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is zero
	 */
	public static void notZero(final String name, final double value) {
		// Uses != rather than compareTo, so 0.0 and -0.0 both fail, and NaN passes because NaN is
		// unequal to everything.
		if (value != 0) {
			return;
		}

		throw new IllegalArgumentException(String.format("Value must be non-zero. Name: %s. Value: %f.",
		                                                 name,
		                                                 Double.valueOf(value)));
	}

	/**
	 * Tests that the int value is not zero.
	 * 
	 * @param name
	 *            the name of the value in the calling method
	 * 
	 * @param value
	 *            the int value to test for being non-zero
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is zero
	 */
	public static void notZero(final String name, final int value) {
		if (value != 0) {
			return;
		}

		throw new IllegalArgumentException(String.format("Value must be non-zero. Name: %s Value: %d.",
		                                                 name,
		                                                 Integer.valueOf(value)));
	}

	/**
	 * Tests that the long value is not zero.
	 * 
	 * @param name
	 *            the name of the value in the calling method
	 * 
	 * @param value
	 *            the long value to test for being non-zero
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is zero
	 */
	public static void notZero(final String name, final long value) {
		if (value != 0L) {
			return;
		}

		throw new IllegalArgumentException(String.format("Value must be non-zero. Name: %s. Value: %d.",
				name,
				Long.valueOf(value)));
	}

	/**
	 * Tests that the double value is positive.
	 * 
	 * @param name
	 *            the name of the value in the calling method
	 * 
	 * @param value
	 *            the double value to test for being positive
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is not positive
	 */
	public static void positive(final String name, final double value) {
		// Under Double.compareTo, 0.0 and -0.0 both fail and NaN passes, since NaN sorts above
		// every value.
		if (Double.valueOf(value).compareTo(Double.valueOf(0)) > 0) {
			return;
		}

		throw new IllegalArgumentException(String.format("Value must be positive. Name: %s. Value: %f.",
		                                                 name,
		                                                 Double.valueOf(value)));
	}

	/**
	 * Tests that the int value is positive.
	 * 
	 * @param name
	 *            the name of the int value in the calling method
	 * 
	 * @param value
	 *            the int value to test for being positive
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is not positive
	 */
	public static void positive(final String name, final int value) {
		if (value > 0) {
			return;
		}

		throw new IllegalArgumentException(String.format("Value must be postive. Name: %s. Value: %d.",
		                                                 name,
		                                                 Integer.valueOf(value)));
	}

	/**
	 * Tests that the long value is positive.
	 * 
	 * @param name
	 *            the name of the long value in the calling method
	 * 
	 * @param value
	 *            the long value to test for being positive
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is not positive
	 */
	public static void positive(final String name, final long value) {
		if (value > 0L) {
			return;
		}

		throw new IllegalArgumentException(String.format("Value must be postive. Name: %s. Value: %d.",
				name,
				Long.valueOf(value)));
	}
}
