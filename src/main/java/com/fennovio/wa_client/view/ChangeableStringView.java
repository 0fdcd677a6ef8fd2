package com.fennovio.wa_client.view;

/**
 * A view holding a string value that can be changed and observed.
 */
public interface ChangeableStringView
{
	/**
	 * Interface for listening to changes in view string values
	 */
	public interface ChangeListener
	{
		/**
		 * To be called when change is performed
		 */
		public void stringChanged(ChangeableStringView changedview, String fromValue, String toValue);
	}

	/**
	 * Set the string
	 * @param string String to set
	 */
	public void setString(String string);

	/**
	 * Get the string
	 * @return The string
	 */
	public String getString();

	/**
	 * Attach a change listener
	 */
	public void setChangeListener(ChangeListener changeListener);

}
