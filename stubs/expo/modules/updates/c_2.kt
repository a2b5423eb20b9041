// Stand-in for the updates runtime's controller (outside code that no registry serves). Its
// startup launches the last downloaded update kept in the app's files, else the embedded one.
// j() checks the update URL of the config override for a manifest, i() fetches that manifest's
// launch asset into the app's files, to be launched at the next startup.
package expo.modules.updates

import android.content.Context
import android.net.Uri
import constants.AppConstants
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import observer.UpdateStateObserver
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import state.UpdatesStateContext

class c_2(private val context: Context) {
    private val dir = File(context.filesDir, "updates")
    private val http = OkHttpClient()
    private val observers = StateObservers()
    private val config: e_2? = context
        .getSharedPreferences("dev.expo.updates.prefs", Context.MODE_PRIVATE)
        .getString("updatesConfigOverride", null)
        ?.let { JSONObject(it) }
        ?.let { override ->
            val headers = override.optJSONObject("requestHeaders") ?: JSONObject()
            e_2(
                Uri.parse(override.getString("updateUrl")),
                headers.keys().asSequence().associateWith { headers.getString(it) }
            )
        }
    private var launched: Update? = null
    private var sequenceNumber = 0
    private var startupRunning = true

    /**
     * Startup here only picks the stored update, else the embedded one, without contacting a
     * server. The expo-updates runtime can also check for and download an update during launch,
     * depending on its checkAutomatically setting.
     */
    internal fun start() = thread(name = "updates-startup") {
        val update = downloadedUpdate() ?: embeddedUpdate()
        synchronized(this) {
            launched = update
            sequenceNumber++
            startupRunning = false
        }
        observers.notifyObserver()
    }

    fun d() = observers

    @Synchronized
    fun k() = c_3(launched, State(sequenceNumber, startupRunning))

    suspend fun j(): a_2 = runInterruptible(Dispatchers.IO) {
        try {
            val manifest = fetchManifest()
            val id = manifest.optString("id")
            when {
                isRollback(manifest) -> a_2.c_3(manifest.optString("commitTime", null))
                id == k().b()?.id -> a_2.b_2(Reason("The update $id is the one running"))
                else -> a_2.e_2(Manifest(manifest))
            }
        } catch (e: Exception) {
            a_2.a_3(e)
        }
    }

    suspend fun i(): b_2 = runInterruptible(Dispatchers.IO) {
        try {
            fetchUpdate()
        } catch (e: Exception) {
            b_2.a_2(e)
        }
    }

    private fun fetchUpdate(): b_2 {
        val manifest = fetchManifest()
        if (isRollback(manifest)) return b_2.c_3
        val id = manifest.getString("id")
        val assetUrl = manifest.getJSONObject("launchAsset").getString("url")
        http.newCall(Request.Builder().url(assetUrl).build()).execute().use { response ->
            if (!response.isSuccessful) return b_2.b_3
            dir.mkdirs()
            File(dir, "$id.bundle").outputStream().use { response.body!!.byteStream().copyTo(it) }
        }
        // Only the last fetched manifest is kept, in one file beside the bundles. The expo-updates
        // runtime records its updates and assets in a database instead.
        File(dir, "manifest.json").writeText(manifest.toString())
        return b_2.e_2(Update(id, manifest))
    }

    private fun fetchManifest(): JSONObject {
        val config = config ?: throw IllegalStateException("No update URL is configured")
        val request = Request.Builder().url(config.c().toString())
        config.b().forEach { (name, value) -> request.header(name, value) }
        http.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("The update server answered ${response.code}")
            return JSONObject(response.body!!.string())
        }
    }

    private fun isRollback(manifest: JSONObject) = manifest.optString("directive") == "rollBackToEmbedded"

    private fun downloadedUpdate(): Update? {
        val file = File(dir, "manifest.json")
        if (!file.exists()) return null
        val manifest = JSONObject(file.readText())
        val id = manifest.getString("id")
        return if (File(dir, "$id.bundle").exists()) Update(id, manifest) else null
    }

    private fun embeddedUpdate(): Update {
        val manifest = (AppConstants(context).constants["manifest"] as? String)
            ?.let { JSONObject(it) } ?: JSONObject()
        return Update(manifest.optString("id", "embedded"), manifest)
    }

    class Update(val id: String, private val manifest: JSONObject) {
        fun i(): JSONObject = manifest
    }

    class Manifest(private val json: JSONObject) {
        fun a(): JSONObject = json
    }

    class Reason(private val text: String) {
        fun i(): String = text
    }

    class State(private val sequenceNumber: Int, private val startupRunning: Boolean) {
        fun h(): Int = sequenceNumber

        fun i(): Boolean = startupRunning
    }

    /** The controller's constants: the launched update and the state. */
    class c_3(private val launched: Update?, private val state: State) {
        fun b(): Update? = launched

        fun a(): State = state

        fun c(): Map<String, Any?> = mapOf(
            "launchedUpdateId" to launched?.id,
            "sequenceNumber" to state.h(),
            "startupRunning" to state.i()
        )
    }

    class StateObservers {
        @Volatile
        private var observer: WeakReference<UpdateStateObserver>? = null

        fun a(observer: WeakReference<UpdateStateObserver>?) {
            this.observer = observer
        }

        internal fun notifyObserver() {
            observer?.get()?.onUpdateMessage(UpdatesStateContext())
        }
    }

    /** What a check finds: an error, no update, a rollback directive, or a new update. */
    sealed class a_2 {
        class a_3(private val error: Throwable) : a_2() {
            fun a(): Throwable = error
        }

        class b_2(private val reason: Reason) : a_2() {
            fun a(): Reason = reason
        }

        class c_3(private val commitTime: String?) : a_2() {
            fun a(): String? = commitTime
        }

        class e_2(private val manifest: Manifest) : a_2() {
            fun a(): Manifest = manifest
        }
    }

    /** What a fetch ends with: an error, a failed download, a rollback, or the new update. */
    sealed class b_2 {
        class a_2(private val error: Throwable) : b_2() {
            fun a(): Throwable = error
        }

        object b_3 : b_2()

        object c_3 : b_2()

        class e_2(private val update: Update) : b_2() {
            fun a(): Update = update
        }
    }
}
