package com.dorlera.util;

public final class ZeroLengthStringException extends IllegalArgumentException {
	private static final long serialVersionUID = 5047565947219153451L;
	private final String argumentName;

	/** @param argumentName - the argument name is used to compose the exception's detail message */
	public ZeroLengthStringException(final String argumentName) {
		super("Zero Length String: " + argumentName);
		this.argumentName = argumentName;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (!(obj instanceof ZeroLengthStringException))
			return false;
		final ZeroLengthStringException that = (ZeroLengthStringException) obj;
		// Argument names compare ignoring case, so "Name" and "NAME" are equal.
		return this.argumentName.equalsIgnoreCase(that.argumentName);
	}

	public String getArgumentName() {
		return this.argumentName;
	}

	@Override
	public int hashCode() {
		// as equalsIgnoreCase compares: character by character, case folded
		int h = 0;
		for (char c : this.argumentName.toCharArray())
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(c));
		return 37 * h;
	}

}
