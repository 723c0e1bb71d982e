/*
 * Contract for coded error messages that can be formatted with arguments or printed.
 */
package com.privotec.mobile.core.error;

public interface ErrorMessage {
	String format(Object... arguments);

	void print(Object... arguments);

	String getCode();
}
