package com.dorlera.util;

/**
 * Identifies a reference to a particular variable, which is representative of
 * all of its appearances in a ConfigurationContext.
 */
class ConfigurationVariableReferenceItem extends ConfigurationItem {

	/**
	 * The variable identifier.
	 */
	private String identifier;

	/**
	 * Identifies the namespace, if any.
	 */
	private String namespace = "";

	/** Indicates that the reference has been processed or not. */
	private boolean processed;

	/**
	 * Indicates whether this reference refers to a defined variable or not.
	 */
	private boolean defined;

	/**
	 * Creates a reference to a variable.
	 */
	ConfigurationVariableReferenceItem() {

		// Starts with an empty identifier and an empty namespace rather than null.
		identifier = "";
	}

	/**
	 * Creates a reference to a variable.
	 *
	 * @param id
	 *            The variable identifier.
	 */
	ConfigurationVariableReferenceItem(String id) {

		// The identifier is stored unchecked and may be null. The namespace still defaults to "".
		identifier = id;
	}

	/**
	 * Returns the variable identifier.
	 *
	 * @return The identifier.
	 */
	String getIdentifier() {

		return identifier;
	}

	/**
	 * Sets the variable identifier.
	 *
	 * @param id
	 *            The identifier.
	 */
	void setIdentifier(String id) {

		identifier = id;
	}

	/**
	 * Returns the namespace.
	 *
	 * @return the namespace.
	 */
	String getNamespace() {

		return namespace;
	}

	/**
	 * Sets the namespace.
	 * 
	 * @param ns
	 *            The namespace of the variable.
	 */
	void setNamespace(String ns) {

		namespace = ns;
	}

	/**
	 * Returns the processed state.
	 *
	 * @return {@code true} if the variable reference has been processed.
	 */
	boolean isProcessed() {

		// Both processed and defined start false until set.
		return processed;
	}

	/**
	 * Identifies the processed state.
	 *
	 * @param flag
	 *            The state.
	 */
	void setProcessed(boolean flag) {

		processed = flag;
	}

	/**
	 * Returns the definition state.
	 *
	 * @return {@code true} if the variable is defined.
	 */
	boolean isDefined() {

		return defined;
	}

	/**
	 * Identifies the defined state.
	 *
	 * @param flag
	 *            The state.
	 */
	void setDefined(boolean flag) {

		defined = flag;
	}

}
