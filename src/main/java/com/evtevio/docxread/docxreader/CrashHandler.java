/*
 * Turns any uncaught exception into a CrashActivity screen holding its full printed stack trace,
 * then kills the process.
 */
package com.evtevio.docxread.docxreader;

import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Shows an uncaught exception's stack trace in CrashActivity, then ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;

    public CrashHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        Intent intent = new Intent(context, CrashActivity.class);
        intent.putExtra("errorx", stackTrace.toString());
        // NEW_TASK lets a context that is not an activity start the screen, and CLEAR_TASK drops
        // the task's old activities beneath it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // The process ends right after, so the failed app state is not used any further.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
