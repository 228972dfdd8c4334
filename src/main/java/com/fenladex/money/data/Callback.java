/*
 * Declares a single no-argument, no-result method, execute, so an action can be handed to other
 * code and run later.
 */
package com.fenladex.money.data;

public interface Callback {
	public void execute();
}
