/*
 * Maps each logging severity to an android.util.Log level: isEnabled asks Android whether that
 * level is loggable for a tag, and print writes at that level.
 */
package com.privotec.mobile.core.logger;

import android.util.Log;

/**
 * An enumeration for logging severity types, each mapped to an Android log level.
 */
public enum Severity {

    ERROR {
        @Override
        public boolean isEnabled(final String loggerName) {
            return Log.isLoggable(loggerName, Log.ERROR);
        }

        @Override
        public void print(final String loggerName, final String message, final Throwable t) {
            Log.e(loggerName, message, t);
        }
    },
    WARNING {
        @Override
        public boolean isEnabled(final String loggerName) {
            return Log.isLoggable(loggerName, Log.WARN);
        }

        @Override
        public void print(final String loggerName, final String message, final Throwable t) {
            Log.w(loggerName, message, t);
        }
    },
    INFO {
        @Override
        public boolean isEnabled(final String loggerName) {
            return Log.isLoggable(loggerName, Log.INFO);
        }

        @Override
        public void print(final String loggerName, final String message, final Throwable t) {
            Log.i(loggerName, message, t);
        }
    },
    /**
     * Android has no trace level, so TRACE both checks and writes at VERBOSE.
     */
    TRACE {
        @Override
        public boolean isEnabled(final String loggerName) {
            return Log.isLoggable(loggerName, Log.VERBOSE);
        }

        @Override
        public void print(final String loggerName, final String message, final Throwable t) {
            Log.v(loggerName, message, t);
        }
    },
    DEBUG {
        @Override
        public boolean isEnabled(final String loggerName) {
            return Log.isLoggable(loggerName, Log.DEBUG);

        }

        @Override
        public void print(final String loggerName, final String message, final Throwable t) {
            Log.d(loggerName, message, t);

        }
    };

    /**
     * Writes with loggerName as the Android tag whether or not isEnabled is true, so callers that
     * want filtering must check it first; a null throwable logs the message alone.
     */
    public abstract void print(String loggerName, String message, Throwable t);

    /**
     * The result depends on the log level set for the tag on the device, not on any state kept
     * here.
     */
    public abstract boolean isEnabled(String loggerName);
}
