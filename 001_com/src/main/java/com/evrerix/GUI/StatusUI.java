package com.evrerix.GUI;

import java.awt.Color;

/**
 * This interface describes the basic set of UI tools that are available to modify
 *   status information.
 */
public interface StatusUI
{
	/**
	 * Update the name of the current state.
	 * @param state The new state name.
	 */
	void updateState(String state);
	
	/**
	 * Update the message associated with the current state.
	 * @param msg The new message.
	 */
	void updateMessage(String msg);
	
	/**
	 * Modify the color associated with the current state.
	 * @param state The new color.
	 */
	void updateColor(Color state);
}
