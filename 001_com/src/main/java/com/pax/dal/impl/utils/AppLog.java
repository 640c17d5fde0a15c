/*
 * Builds Android log tags prefixed with "IPP_" and messages prefixed with a timestamp, then writes
 * them at debug, warn or error level. The gl* and dal* shortcuts fix the module and pass through
 * d, w or e, which combine buildTag(module, tag) with buildMsg before calling android.util.Log.
 */
package com.pax.dal.impl.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppLog {

    public static String getDebugInfo(Exception ex) {
        // Index 1 is the caller of the method where the exception was created, so the trace needs
        // at least two frames; the result has the form file_method_line.
        StackTraceElement stackTrace = ex.getStackTrace()[1];

        return new StringBuilder().append(stackTrace.getFileName())
                .append("_").append(stackTrace.getMethodName())
                .append("_").append(stackTrace.getLineNumber()).toString();
    }

    public static String buildTag(Exception ex) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("IPP_").append(getDebugInfo(ex));
        return buffer.toString();
    }

    public static String buildTag(ELogModule module) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("IPP_").append(module.name());
        return buffer.toString();
    }

    /**
     * For example, DAL with inner tag "RingBuffer" gives "IPP_DAL_RingBuffer".
     */
    public static String buildTag(ELogModule module, String innerTag) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("IPP_").append(module.name()).append("_");
        buffer.append(innerTag);
        return buffer.toString();
    }

    public static String buildMsg(String msg) {
        StringBuffer buffer = new StringBuffer();
        // A new formatter is made on each call; the stamp carries month, day and milliseconds but
        // no year.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        String datetime = sdf.format(new Date());
        buffer.append(datetime).append(" ").append(msg);
        return buffer.toString();
    }

    public static void gld(String tag, String msg) {
        d(ELogModule.GL, tag, msg);
    }

    public static void glw(String tag, String msg) {
        w(ELogModule.GL, tag, msg);
    }

    public static void gle(String tag, String msg) {
        e(ELogModule.GL, tag, msg);
    }

    public static void dald(String tag, String msg) {
        d(ELogModule.DAL, tag, msg);
    }

    public static void dalw(String tag, String msg) {
        w(ELogModule.DAL, tag, msg);
    }

    public static void dale(String tag, String msg) {
        e(ELogModule.DAL, tag, msg);
    }

    public static void d(ELogModule module, String tag, String msg) {
        Log.d(buildTag(module, tag), buildMsg(msg));
    }

    public static void w(ELogModule module, String tag, String msg) {
        Log.w(buildTag(module, tag), buildMsg(msg));
    }

    public static void e(ELogModule module, String tag, String msg) {
        Log.e(buildTag(module, tag), buildMsg(msg));
    }

    public static void e(Exception ex) {
        // If getMessage returns null, StringBuffer appends the text "null" after the timestamp.
        Log.e(buildTag(ex), buildMsg(ex.getMessage()));
    }

    /**
     * The constant name becomes part of the tag; only GL and DAL have shortcut methods here.
     */
    public enum ELogModule {
        GL,
        DAL,
        EMV,
        IPPI,
        IPPS,
        IPPSI
    }
}
