/*
 * Wraps Android logcat with i, d, w, e and v methods, each in a plain form and a form taking an
 * extra tag. Each method formats the message with String.format and its varargs. While
 * mCustomTagOpen is true, it also prefixes the message with the thread id and the caller's file,
 * line and method. The print overloads then send the text to Log under TAG, or under TAG followed
 * directly by the caller's tag. Debug output is dropped unless setDebugOpen(true) has been called.
 * doLogger is the entry point used by GShareBaseUtility's file logger.
 */
package com.velrizo.gshare.util;

import android.util.Log;

/**
 * LogUtils
 */
@SuppressWarnings("unused")
public class GShareLogUtils {

    /**
     * When true, every level method adds the thread id and caller location to the message.
     */
    private static boolean mCustomTagOpen = true;
    /**
     * Gates only the DEBUG level; every other level always prints.
     */
    private static boolean debugOpen = false;
    private static final String TAG = "[GHome-GShare]";

    public static void setDebugOpen(boolean debugOpenIn) {
        debugOpen = debugOpenIn;
    }

    public static void i(String content, Object... args) {
        String realMessage = "";
        if (mCustomTagOpen) {
            // Frame 4 is the caller of this method. The frames before it are the stack-capture
            // calls, getContent and i itself, and the same index works for every level method
            // because each calls getContent directly.
            realMessage = getContent(content, 4, args);
        } else {
            realMessage = getContent(content, args);
        }

        print(Log.INFO, realMessage);
    }

    public static void i(String tag, String content, Object... args) {
        String realMessage = "";
        if (mCustomTagOpen) {
            realMessage = getContent(content, 4, args);
        } else {
            realMessage = getContent(content, args);
        }
        // The caller's tag is appended to TAG with no separator, so a tag "Net" logs under TAG +
        // "Net".
        print(Log.INFO, tag, realMessage);
    }

    public static void d(String content, Object... args) {
        String realMessage = "";

        if (mCustomTagOpen) {
            realMessage = getContent(content, 4, args);
        } else {
            realMessage = getContent(content, args);
        }
        // The message is formatted, stack trace included, even when debugOpen later suppresses the
        // output.
        print(Log.DEBUG, realMessage);
    }

    public static void d(String tag, String content, Object... args) {
        String realMessage = "";
        if (mCustomTagOpen) {
            realMessage = getContent(content, 4, args);
        } else {
            realMessage = getContent(content, args);
        }
        print(Log.DEBUG, tag, realMessage);
    }

    public static void w(String content, Object... args) {
        String realMessage = "";

        if (mCustomTagOpen) {
            realMessage = getContent(content, 4, args);
        } else {
            realMessage = getContent(content, args);
        }
        print(Log.WARN, realMessage);
    }

    public static void w(String tag, String content, Object... args) {

        String realMessage = "";
        if (mCustomTagOpen) {
            realMessage = getContent(content, 4, args);
        } else {
            realMessage = getContent(content, args);
        }
        print(Log.WARN, tag, realMessage);
    }

    public static void e(String content, Object... args) {
        String realMessage = "";
        if (mCustomTagOpen) {
            realMessage = getContent(content, 4, args);
        } else {
            realMessage = getContent(content, args);
        }
        print(Log.ERROR, realMessage);
    }

    public static void e(String tag, String content, Object... args) {
        String realMessage = "";

        if (mCustomTagOpen) {
            realMessage = getContent(content, 4, args);
        } else {
            realMessage = getContent(content, args);
        }
        print(Log.ERROR, tag, realMessage);
    }

    public static void v(String content, Object... args) {

        String realMessage = "";
        if (mCustomTagOpen) {
            realMessage = getContent(content, 4, args);
        } else {
            realMessage = getContent(content, args);
        }
        print(Log.VERBOSE, realMessage);
    }

    public static void v(String tag, String content, Object... args) {
        String realMessage = "";
        if (mCustomTagOpen) {
            realMessage = getContent(content, 4, args);
        } else {
            realMessage = getContent(content, args);
        }
        print(Log.VERBOSE, tag, realMessage);
    }


    private static void print(int priority, String realMessage) {
        // An unrecognized priority falls through to the verbose level.
        switch (priority) {
            case Log.INFO:
                Log.i(TAG, realMessage);
                break;
            case Log.DEBUG:
                // Debug lines are dropped here, not earlier, so print is where the debugOpen flag
                // takes effect.
                if (debugOpen) {
                    Log.d(TAG, realMessage);
                }
                break;
            case Log.WARN:
                Log.w(TAG, realMessage);
                break;
            case Log.ERROR:
                Log.e(TAG, realMessage);
                break;
            case Log.VERBOSE:
                Log.v(TAG, realMessage);
                break;
            default:
                Log.v(TAG, realMessage);
                break;
        }
    }

    private static void print(int priority, String tag, String realMessage) {
        switch (priority) {
            case Log.INFO:
                Log.i(TAG + tag, realMessage);
                break;
            case Log.DEBUG:
                if (debugOpen) {
                    Log.d(TAG + tag, realMessage);
                }
                break;
            case Log.WARN:
                Log.w(TAG + tag, realMessage);
                break;
            case Log.ERROR:
                Log.e(TAG + tag, realMessage);
                break;
            case Log.VERBOSE:
                Log.v(TAG + tag, realMessage);
                break;
            default:
                Log.v(TAG + tag, realMessage);
                break;
        }
    }


    private static String getNameFromTrace(StackTraceElement[] traceElements, int place) {
        StringBuilder taskName = new StringBuilder();
        // If place is outside the trace, the prefix is empty. Otherwise it looks like
        // "(Foo.java:42) run()>>> ".
        if (traceElements != null && traceElements.length > place) {
            StackTraceElement traceElement = traceElements[place];
            taskName.append("(").
                    append(traceElement.getFileName()).
                    append(":").
                    append(traceElement.getLineNumber()).
                    append(") ").
                    append(traceElement.getMethodName()).
                    append("()>>> ");
        }
        return taskName.toString();
    }

    /**
     * 收集堆栈信息
     */
    private static String getContent(String msg, int place, Object... args) {
        StringBuilder buffer = new StringBuilder();
        try {
            // The result looks like "[12](Foo.java:42) run()>>> value=3", assuming thread 12 and
            // the format "value=%d" with argument 3.
            buffer.append("[")
                    .append(Thread.currentThread().getId())
                    .append("]")
                    .append(GShareLogUtils.getNameFromTrace(Thread.currentThread().getStackTrace(), place))
                    .append(String.format(msg, args));
            return buffer.toString();
        } catch (Throwable t) {
            // Any failure, for example "%d" given a String argument, returns the raw msg without
            // the thread or caller prefix.
            return msg;
        }
    }

    /**
     * 格式化log信息
     */
    private static String getContent(String msg, Object... args) {
        try {
            // With no args, format still processes escapes. "100%%" logs as "100%", while a bare
            // trailing "%" throws and falls back to the raw text.
            return String.format(msg, args);
        } catch (Throwable t) {
            return msg;
        }
    }


    public static String sysinfo() {
        return "";
    }


    public static void doLogger(String content) {
        // Uses the plain formatter, so no caller location is added; GShareBaseUtility.doLogger
        // adds its own location to the file line instead.
        String realMessage = getContent(content);
        print(Log.INFO, "doLogger()", realMessage);
    }
}
