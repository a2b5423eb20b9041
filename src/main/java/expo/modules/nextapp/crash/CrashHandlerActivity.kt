/*
 * Shows a crash report as plain, scrollable text built from intent extras. The report lists the
 * crash type, a formatted time, the RN version, an optional JavaScript stack, the native stack and
 * the full stack. The view is built in code, with no layout resource.
 */
package expo.modules.nextapp.crash

import android.app.Activity
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The crash screen that UncaughtCrashHandler opens in a fresh task: it lists what the handler
 * put in the intent's extras.
 */
class CrashHandlerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing crash_time extra reads as 0, which formats as the epoch in the device's time
        // zone.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            .format(Date(intent.getLongExtra("crash_time", 0L)))
        val text = buildString {
            // A missing string extra is appended as the text null; only the JavaScript section is
            // left out when its extra is absent.
            append("類型: ").append(intent.getStringExtra("crash_type")).append('\n')
            append("時間: ").append(time).append('\n')
            append("RN版本: ").append(intent.getStringExtra("rn_version")).append("\n\n")
            intent.getStringExtra("js_stack")?.let { append("JavaScript 堆疊:\n").append(it).append("\n\n") }
            append("原生堆疊:\n").append(intent.getStringExtra("native_stack")).append("\n\n")
            append("完整堆疊:\n").append(intent.getStringExtra("crash_info"))
        }
        // Converts 16 dp to pixels; at density 2.0 each side gets 32 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        // The ScrollView lets stacks longer than the screen be read.
        setContentView(ScrollView(this).apply {
            addView(TextView(this@CrashHandlerActivity).apply {
                setPadding(padding, padding, padding, padding)
                this.text = text
            })
        })
    }
}
