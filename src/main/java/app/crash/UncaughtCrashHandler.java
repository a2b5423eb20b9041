/*
 * Handles uncaught exceptions by turning each Throwable into a CrashReport, saving it as a text
 * file under a "crashes" folder in the app's files directory, then starting CrashHandlerActivity
 * with the report fields as extras and killing the process. Every report field except the message
 * and time comes from the printed stack-trace text: a substring-based category, lines that look
 * like JavaScript frames, lines that look like Java or Android frames, and a version read by
 * reflection. The steps must run in the order build, write, launch, because launching ends the
 * process.
 */
package app.crash;

import kotlin.text.StringsKt;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import expo.modules.nextapp.crash.CrashHandlerActivity;

import kotlin.collections.CollectionsKt;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import report.CrashReport;

public final class UncaughtCrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    /**
     * Handler that was installed before this one; it may be null, so every use is null-checked.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public UncaughtCrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    /**
     * A null message becomes "Unknown error", and the crash time is wall-clock milliseconds taken
     * when the report is built.
     */
    private final CrashReport buildReport(Throwable throwable) {
        String stackTrace = stackTraceToString(throwable);
        String message = throwable.getMessage();
        return new CrashReport(
                message == null ? "Unknown error" : message,
                classifyError(throwable, stackTrace),
                extractJsStack(stackTrace),
                extractNativeStack(stackTrace),
                getRnVersion(),
                System.currentTimeMillis());
    }

    /**
     * The checks are case-sensitive and run in order, so a trace containing both
     * "com.facebook.react" and "expo" is BRIDGE_ERROR. A message "JS exception" with no react or
     * expo frame gives JS_ERROR.
     */
    private final String classifyError(Throwable throwable, String stackTrace) {
        if (StringsKt.contains(stackTrace, "com.facebook.react", false)) {
            return "BRIDGE_ERROR";
        }
        if (StringsKt.contains(stackTrace, "expo", false) || StringsKt.contains(stackTrace, "host.exp", false)) {
            return "EXPO_ERROR";
        }
        String message = throwable.getMessage();
        return message != null && StringsKt.contains(message, "JS", false) ? "JS_ERROR" : "NATIVE_ERROR";
    }

    /**
     * Keeps a line if it contains ".js:", or if it contains "at " together with "bundle" or
     * "index". Returns null when nothing matches, which makes the log writer leave out the JS
     * section.
     */
    private final String extractJsStack(String stackTrace) {
        List<String> lines = StringsKt.split(stackTrace, new String[]{"\n"}, false, 0);
        ArrayList<String> jsLines = new ArrayList<>();
        for (String line : lines) {
            if (StringsKt.contains(line, ".js:", false) ||
                (StringsKt.contains(line, "at ", false) &&
                 (StringsKt.contains(line, "bundle", false) || StringsKt.contains(line, "index", false)))) {
                jsLines.add(line);
            }
        }
        if (!jsLines.isEmpty()) {
            // A limit of -1 means no truncation, so the "..." marker is never added.
            return CollectionsKt.joinToString(jsLines, "\n", "", "", -1, "...", null);
        }
        return null;
    }

    /**
     * Unlike the JS extractor, this returns an empty string rather than null when nothing matches.
     * A line such as "at com.app.index(...)" matches both filters, so it appears in both stacks.
     */
    private final String extractNativeStack(String stackTrace) {
        List<String> lines = StringsKt.split(stackTrace, new String[]{"\n"}, false, 0);
        ArrayList<String> nativeLines = new ArrayList<>();
        for (String line : lines) {
            if (StringsKt.contains(line, "at ", false) &&
                (StringsKt.contains(line, "java.", false) || StringsKt.contains(line, "android.", false) || StringsKt.contains(line, "com.", false))) {
                nativeLines.add(line);
            }
        }
        return CollectionsKt.joinToString(nativeLines, "\n", "", "", -1, "...", null);
    }

    // Reads the React Native version from the app's generated BuildConfig, if present.
    private final String getRnVersion() {
        try {
            // A missing class or field, or any reflection failure, falls through to the catch and
            // yields null.
            Class<?> cls = Class.forName(this.context.getPackageName() + ".BuildConfig");
            Object obj = cls.getDeclaredField("REACT_NATIVE_VERSION").get(null);
            // A field that holds a non-String value, or null, also yields null.
            if (obj instanceof String) {
                return (String) obj;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Re-renders the full trace on each call; buildReport, writeCrashLog and launchCrashActivity
     * each call it separately.
     */
    private final String stackTraceToString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        String trace = stringWriter.toString();
        Intrinsics.checkNotNullExpressionValue(trace, "toString(...)");
        return trace;
    }

    private final void writeCrashLog(CrashReport crashReport, Throwable throwable) {
        try {
            // The name has one-second resolution, so two crashes within the same second map to one
            // file, and FileWriter truncates the earlier one.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(new Date());
            String fileName = "rn_crash_" + timestamp + ".txt";
            File dir = new File(this.context.getFilesDir(), "crashes");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File logFile = new File(dir, fileName);
            FileWriter fileWriter = new FileWriter(logFile);
            fileWriter.append("React Native 崩潰報告\n");
            fileWriter.append("時間: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) + "\n");
            fileWriter.append("類型: " + crashReport.getCrashType() + "\n");
            fileWriter.append("RN版本: " + crashReport.getRnVersion() + "\n");
            fileWriter.append("錯誤: " + crashReport.getMessage() + "\n\n");
            // The JS section is skipped when no JS lines were found. The native section is always
            // written, even when it is empty.
            if (crashReport.getJsStack() != null) {
                fileWriter.append("JavaScript 堆疊:\n" + crashReport.getJsStack() + "\n\n");
            }
            fileWriter.append("原生堆疊:\n" + crashReport.getNativeStack() + "\n\n");
            fileWriter.append("完整堆疊:\n" + stackTraceToString(throwable));
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void launchCrashActivity(CrashReport crashReport, Throwable throwable) {
        Intent intent = new Intent(this.context, CrashHandlerActivity.class);
        // NEW_TASK is required when starting an activity from a non-Activity Context. CLEAR_TASK
        // removes the existing task so the crash screen starts fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("crash_info", stackTraceToString(throwable));
        intent.putExtra("crash_time", crashReport.getCrashTime());
        intent.putExtra("crash_type", crashReport.getCrashType());
        intent.putExtra("js_stack", crashReport.getJsStack());
        intent.putExtra("native_stack", crashReport.getNativeStack());
        intent.putExtra("rn_version", crashReport.getRnVersion());
        this.context.startActivity(intent);
        // The process is killed right after the start request, so the crashed app state does not
        // keep running.
        Process.killProcess(Process.myPid());
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Intrinsics.checkNotNullParameter(thread, "thread");
        Intrinsics.checkNotNullParameter(throwable, "throwable");
        try {
            CrashReport crashReport = buildReport(throwable);
            writeCrashLog(crashReport, throwable);
            launchCrashActivity(crashReport, throwable);
            if (this.defaultHandler != null) {
                this.defaultHandler.uncaughtException(thread, throwable);
            }
        } catch (Exception e) {
            if (this.defaultHandler != null) {
                this.defaultHandler.uncaughtException(thread, throwable);
            }
            Process.killProcess(Process.myPid());
        }
    }
}
