package com.dorlera.util;

/**
 * Thrown to indicate a {@code null} value passed as an argument to a method
 * that does not allow it.
 */
public final class NullArgumentException extends IllegalArgumentException {
	/**
	 * Rejecting a null name guarantees the non-null argumentName that equals and hashCode
	 * dereference.
	 */
	public NullArgumentException(String argumentName) {
		if (argumentName != null)
			this.argumentName = argumentName;
		else {
			throw new IllegalArgumentException("Null: argumentName");
		}
	}

	public String getArgumentName() {
		return argumentName;
	}

	@Override
	public String getMessage() {
		return "Null: " + argumentName;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// Equality depends only on the argument name; message, cause and stack trace are ignored.
		if (!(obj instanceof NullArgumentException)) {
			return false;
		}
		return argumentName.equals(((NullArgumentException) obj).getArgumentName());
	}

	@Override
	public int hashCode() {
		return 211 * argumentName.hashCode();
	}

  private static final long serialVersionUID = -7412883424567432923L;

  private final String argumentName;

}
