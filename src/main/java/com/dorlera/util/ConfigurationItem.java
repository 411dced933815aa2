package com.dorlera.util;

/**
 * Contains configuration item information.
 */
class ConfigurationItem {

	/** The value to substitute. */
	private String value;

	/** Indicates the namespace level, where 0 is the global namespace. */
	private int level;
	
	/** Indicates that this value is to be used in substitution. */
	private boolean selected;

	/**
	 * Returns the value.
	 * 
	 * @return The value to substitute.
	 */
	String getValue() {

		return value;
	}

	/**
	 * Sets the value.
	 * 
	 * @param value
	 *            The value to substitute.
	 */
	void setValue(String value) {

		this.value = value;
	}

	/**
	 * Sets the namespace level.
	 * 
	 * @param level
	 *            The namespace level.
	 */
	void setLevel(int level) {

		// Defaults to 0, so an item is global until a level is set. No range check is made.
		this.level = level;
	}

	/**
	 * Returns the namespace level.
	 * 
	 * @return The namespace level.
	 */
	int getLevel() {

		return level;
	}

	/**
	 * Sets selected state.
	 * 
	 * @param selected
	 *            {@code true} if selected.
	 */
	void setSelected(boolean selected) {

		this.selected = selected;
	}

	/**
	 * Indicates if selected.
	 * 
	 * @return {@code true} if selected.
	 */
	boolean isSelected() {

		// Defaults to false until setSelected(true) is called.
		return selected;
	}
}
