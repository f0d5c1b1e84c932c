/*
 * Static logging front end for android.util.Log: each v, d, i, w and e overload forwards its
 * level, optional Throwable and optional message to one private log method. That method drops
 * everything below error level. It builds a tag from the calling class's simple name and source
 * line and a message prefixed with the calling method's name, then writes both through the
 * matching Log method.
 */
package de.alvitix.codebase.logging;

import android.util.Log;

/**
 * Application logger; only messages at error level are written, tagged with the calling class and line.
 */
public class L {

    public static void v(Throwable t) {
        log(Log.VERBOSE, t, null);
    }

    public static void v(Object message, Object... args) {
        log(Log.VERBOSE, null, message, args);
    }

    public static void v(Throwable t, Object message, Object... args) {
        log(Log.VERBOSE, t, message, args);
    }

    public static void d(Throwable t) {
        log(Log.DEBUG, t, null);
    }

    public static void d(Object message, Object... args) {
        log(Log.DEBUG, null, message, args);
    }

    public static void d(Throwable t, Object message, Object... args) {
        log(Log.DEBUG, t, message, args);
    }

    public static void i(Throwable t) {
        log(Log.INFO, t, null);
    }

    public static void i(Object message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    public static void i(Throwable t, Object message, Object... args) {
        log(Log.INFO, t, message, args);
    }

    public static void w(Throwable t) {
        log(Log.WARN, t, null);
    }

    public static void w(Object message, Object... args) {
        log(Log.WARN, null, message, args);
    }

    public static void w(Throwable t, Object message, Object... args) {
        log(Log.WARN, t, message, args);
    }

    public static void e(Throwable t) {
        log(Log.ERROR, t, null);
    }

    public static void e(Object message, Object... args) {
        log(Log.ERROR, null, message, args);
    }

    public static void e(Throwable t, Object message, Object... args) {
        log(Log.ERROR, t, message, args);
    }

    /**
     * Must be reached directly from one of the public overloads: the stack index below counts a
     * fixed number of frames, so an extra wrapper in between would tag the wrong frame.
     */
    private static void log(int level, Throwable t, Object message, Object... args) {
        // Every level except Log.ERROR returns here, so calls such as L.d produce no output and
        // only the ERROR case of the switch below runs.
        if (level != Log.ERROR) {
            return;
        }

        // frame of the caller of the public logging method
        StackTraceElement elem =  Thread.currentThread().getStackTrace()[4];
        String qualifiedClazzName = elem.getClassName();
        String clazzName = qualifiedClazzName.substring(qualifiedClazzName.lastIndexOf(".") + 1);
        int lineNumber = elem.getLineNumber();
        String methodName = elem.getMethodName();
        String tag = clazzName + ":" + lineNumber;

        StringBuilder sb = new StringBuilder();
        sb.append(methodName).append("(): ");

        if (message != null) {
            // Without arguments the message is appended as it is; with arguments it must be a
            // format String.
            if (args == null || args.length == 0) {
                sb.append(message.toString());
            } else {
                // Example: e("x=%d", 5) called from run yields "run(): x=5"; a non-String message
                // with arguments throws ClassCastException, and the Throwable-only overloads leave
                // just "run(): ".
                sb.append(String.format(((String) message), args));
            }
        }

        // When a Throwable is present it is passed on, so Log appends its stack trace to the
        // message.
        switch (level) {
            case Log.VERBOSE: {
                if (t != null) {
                    Log.v(tag, sb.toString(), t);
                } else {
                    Log.v(tag, sb.toString());
                }
            } break;
            case Log.DEBUG: {
                if (t != null) {
                    Log.d(tag, sb.toString(), t);
                } else {
                    Log.d(tag, sb.toString());
                }
            } break;
            case Log.INFO: {
                if (t != null) {
                    Log.i(tag, sb.toString(), t);
                } else {
                    Log.i(tag, sb.toString());
                }
            } break;
            case Log.WARN: {
                if (t != null) {
                    Log.w(tag, sb.toString(), t);
                } else {
                    Log.w(tag, sb.toString());
                }
            } break;
            case Log.ERROR: {
                if (t != null) {
                    Log.e(tag, sb.toString(), t);
                } else {
                    Log.e(tag, sb.toString());
                }
            } break;
        }
    }
}
