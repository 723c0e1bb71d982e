package com.privotec.mobile.core.error;

import com.privotec.mobile.core.logger.Message;
import com.privotec.mobile.core.logger.Messages;
import com.privotec.mobile.core.logger.Severity;

import java.text.MessageFormat;

/**
 * The app's coded messages. Each constant's text, code and severity come from its @Message.
 */
@Messages
public enum ErrorCode implements ErrorMessage {

	@Message(code = "PT-0001", message = "{0}", severity = Severity.TRACE)
	Trace;

	private Message getMessage() {
		try {
			return ErrorCode.class.getField(name()).getAnnotation(Message.class);
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getCode() {
		return getMessage().code();
	}

	/**
	 * Fills the placeholders, with the code before the text unless suppressMessageCode is set.
	 */
	public String format(Object... arguments) {
		Message message = getMessage();
		// Example: Trace is "{0}", so Trace.format("disk full") gives "PT-0001 disk full", or just
		// "disk full" when suppressMessageCode is set.
		String text = MessageFormat.format(message.message(), arguments);
		return message.suppressMessageCode() ? text : message.code() + " " + text;
	}

	/**
	 * Logs the message under the @Messages scope, or this enum's name, when its severity is enabled there.
	 */
	public void print(Object... arguments) {
		// An empty scope falls back to "ErrorCode" as the logger name.
		String scope = ErrorCode.class.getAnnotation(Messages.class).scope();
		String loggerName = scope.length() > 0 ? scope : ErrorCode.class.getSimpleName();
		Severity severity = getMessage().severity();
		if (severity.isEnabled(loggerName)) {
			severity.print(loggerName, format(arguments), null);
		}
	}
}
