package app.ota

import android.content.Context
import android.net.Uri
import android.util.Log
import constants.AppConstants
import expo.modules.updates.c_2
import expo.modules.updates.e_2
import expo.modules.updates.f_2
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import observer.UpdateStateObserver
import org.json.JSONObject
import state.UpdatesStateContext

/**
 * Everything sits in the companion object, so callers use OtaUpdateManager.startUpdateAsync and
 * the other members without an instance, and all of them share the single messageListener slot.
 */
abstract class OtaUpdateManager {
    companion object {
        /**
         * The only strong reference to the current listener. Registration passes only a
         * WeakReference, so this field keeps the listener reachable while initialization waits. It
         * is cleared in removeObserver.
         */
        private var messageListener: UpdateStateObserver? = null

        /**
         * True only when all three hold: b() is non-null, a().h() is above zero and a().i() is
         * false. The startup check in initializeUpdates and every listener callback use this same
         * test.
         */
        private fun hasLaunchableUpdate(constants: c_2.c_3): Boolean {
            return constants.b() != null &&
                constants.a().h() > 0 &&
                !constants.a().i()
        }

        /**
         * Returns 20000 ms when "manifest" is missing or not a String, or when its JSON has no
         * "extra" object or no "otaUpdateTimeout" inside it. For example, extra
         * {"otaUpdateTimeout": 5000} gives 5000. Malformed JSON throws a JSONException, which
         * runUpdate catches as a Stage.INIT failure.
         */
        private fun readTimeoutFromManifest(context: Context): Long {
            val manifestStr = AppConstants(context)
                .constants.get("manifest") as? String ?: return 20_000L
            return JSONObject(manifestStr).optJSONObject("extra")
                ?.optLong("otaUpdateTimeout", 20_000) ?: 20_000L
        }

        /**
         * Suspends until a launchable state is seen, either at once after startup or later in
         * UpdateMessageListener. If neither happens, only the caller's withTimeout ends the wait.
         */
        private suspend fun initializeUpdates(context: Context) =
            suspendCancellableCoroutine<Unit> { cont ->
                messageListener = UpdateMessageListener(cont)
                try {
                    // The singletons are cleared before f_2.b(context), so each attempt starts
                    // from fresh instances rather than ones left by a timed-out attempt.
                    resetSingletons()
                    f_2.b(context)
                    f_2.a().d().a(WeakReference(messageListener))

                    val startedConstants = f_2.a().k()
                    Log.d("OTAUpdate", "[Initialize] constants bundle => ${startedConstants.c()}")

                    if (hasLaunchableUpdate(startedConstants)) {
                        // Both this path and the listener may try to resume the same continuation.
                        // Resuming one that is already completed or cancelled throws, so every
                        // resume is guarded by isActive.
                        if (cont.isActive) {
                            Log.d("OTAUpdate", "[ImmediateCheck] Update service initialize Completed")
                            cont.resume(Unit)
                        } else {
                            Log.d("OTAUpdate", "[ImmediateCheck] initialize Completed but continuation already inactive")
                        }
                    } else {
                        // The continuation is not resumed here. It stays suspended until a later
                        // update message passes hasLaunchableUpdate.
                        Log.d("OTAUpdate", "[ImmediateCheck] Update service startup still in progress")
                    }
                } catch (e: Exception) {
                    Log.e("OTAUpdate", "Initialization error", e)
                    // A cancelled continuation must not be resumed, so an exception raised after a
                    // timeout is only logged.
                    if (cont.isActive) {
                        cont.resumeWithException(e)
                    }
                }
            }
        private suspend fun runInitializationAttempts(context: Context) {
            val maxAttempts = 2
            val timeout = 1_000L
            var ex: Throwable? = null

            // The range 0..maxAttempts is inclusive, so this loop runs up to three attempts of
            // 1000 ms each. It returns on the first success.
            for (i in 0..maxAttempts) {
                Log.d("OTAUpdate", "Attempt ${i + 1}: Starting with timeout ${timeout} ms")
                try {
                    withTimeout(timeout) {
                        initializeUpdates(context)
                    }
                    Log.d("OTAUpdate", "Initialization successful on attempt ${i + 1}")
                    return
                } catch (e: TimeoutCancellationException) {
                    Log.w("OTAUpdate", "Attempt ${i + 1} timed out.")
                    ex = e
                } catch (e: Exception) {
                    Log.e("OTAUpdate", "Attempt ${i + 1} failed with exception: ${e.message}")
                    ex = e
                }
                Log.d("OTAUpdate", "Retrying... (${i + 1}/$maxAttempts)")
            }
            Log.e("OTAUpdate", "All initialization attempts failed or timed out. Proceeding with caution.")
            // Rethrows the last recorded exception, either a timeout or another failure. The
            // fallback message is used only if ex is still null.
            throw ex ?: Exception("Expo Updates Initialization Timed Out")
        }

        private fun removeObserver() {
            try {
                Log.d("OTAUpdate", "remove observer")
                // finally clears messageListener even if unregistering throws.
                f_2.a().d().a(null)
            } finally {
                messageListener = null
            }
        }

        suspend fun checkForUpdate(): UpdateCheckResult {
            // The when has no else branch, so each result from f_2.a().j() is one of these four
            // subtypes. Each is mapped one-to-one onto an UpdateCheckResult.
            return when (val r = f_2.a().j()) {
                is c_2.a_2.a_3 -> {
                    Log.e("OTAUpdate", "Check failed: ${r.a()}")
                    UpdateCheckResult.Error(r.a())
                }
                is c_2.a_2.b_2 -> {
                    Log.d("OTAUpdate", "No update: reason=${r.a().i()}")
                    UpdateCheckResult.NoUpdate(r.a().i())
                }
                is c_2.a_2.c_3 -> {
                    Log.w("OTAUpdate", "Rollback to embedded: commitTime=${r.a()}")
                    UpdateCheckResult.Rollback(r.a())
                }
                is c_2.a_2.e_2 -> {
                    val manifest = r.a().a().toString()
                    Log.d("OTAUpdate", "Update available: manifest=$manifest")
                    UpdateCheckResult.Available(manifest)
                }
            }
        }

        suspend fun fetchUpdate(): UpdateFetchResult {
            // Same mapping as checkForUpdate, for f_2.a().i(). The b_3 case carries no data, so it
            // becomes the UpdateFetchResult.Failure object.
            return when (val r = f_2.a().i()) {
                is c_2.b_2.a_2 -> {
                    Log.e("OTAUpdate", "Fetch failed: ${r.a()}")
                    UpdateFetchResult.Error(r.a())
                }
                is c_2.b_2.b_3 -> {
                    Log.w("OTAUpdate", "Fetch failure")
                    UpdateFetchResult.Failure
                }
                is c_2.b_2.c_3 -> {
                    Log.w("OTAUpdate", "Fetch rollback to embedded")
                    UpdateFetchResult.Rollback
                }
                is c_2.b_2.e_2 -> {
                    val manifest = r.a().i().toString()
                    Log.d("OTAUpdate", "Fetch success: manifest=$manifest")
                    UpdateFetchResult.Success(manifest)
                }
            }
        }

        // Clears the controller's cached instances so it can be initialized again.
        fun resetSingletons() {
            try {
                // set(null, null) works only on static fields, so "b" and "c" must be static on
                // f_2. A missing field or failed access is logged and swallowed, so callers never
                // see an exception from here.
                val field = f_2::class.java.getDeclaredField("b").apply { isAccessible = true }
                field.set(
                    null,
                    null
                )
                val field2 = f_2::class.java.getDeclaredField("c").apply { isAccessible = true }
                field2.set(
                    null,
                    null
                )
                Log.d("OTAUpdate", "singletonInstance 已重置")
            } catch (e: Exception) {
                Log.e("OTAUpdate", "重置 singleton 失敗", e)
            }
        }

        private suspend fun runUpdate(context: Context): UpdateEvent {
            return try {
                runInitializationAttempts(context)
                // The listener is only needed until initialization completes, so it is
                // unregistered before checking and fetching.
                removeObserver()
                val timeout = readTimeoutFromManifest(context)

                Log.d("OTAUpdate", "start ota update")
                val check = try {
                    // The manifest timeout applies to the check and then again to the fetch, so
                    // the whole run can take up to twice this value after initialization. A
                    // timeout returns directly from runUpdate with the matching stage.
                    withTimeout(timeout) { checkForUpdate() }
                } catch (e: TimeoutCancellationException) {
                    Log.e("OTAUpdate", "checkForUpdateAsync timeout", e)
                    return UpdateEvent.Failure(Stage.CHECK, e)
                }

                // Only Available goes on to a fetch. Error, NoUpdate and Rollback finish the run
                // at the CHECK stage.
                when (check) {
                    is UpdateCheckResult.Error -> UpdateEvent.Failure(Stage.CHECK, check.error)
                    is UpdateCheckResult.NoUpdate -> UpdateEvent.NoUpdate(check.reason)
                    is UpdateCheckResult.Rollback -> UpdateEvent.Rollback(
                        Stage.CHECK,
                        check.commitTime
                    )

                    is UpdateCheckResult.Available -> {
                        Log.d("OTAUpdate", "start ota fetchUpdateAsync")
                        val fetch = try {
                            withTimeout(timeout) { fetchUpdate() }
                        } catch (e: TimeoutCancellationException) {
                            Log.e("OTAUpdate", "fetchUpdateAsync timeout", e)
                            return UpdateEvent.Failure(Stage.FETCH, e)
                        }
                        mapFetch(fetch)
                    }
                }
            } catch (e: Exception) {
                // This catch also receives any non-timeout exception thrown after initialization,
                // such as JSON parsing in readTimeoutFromManifest, so those are reported as
                // Stage.INIT too.
                Log.e("OTAUpdate", "updateAsync Initialization stage failed", e)
                UpdateEvent.Failure(Stage.INIT, e)
            }
        }

        suspend fun startUpdateAsync(context: Context): UpdateEvent {
            // The run happens on Dispatchers.IO. The finally block removes the observer and resets
            // the singletons whether runUpdate returns, throws or is cancelled.
            return withContext(Dispatchers.IO) {
                return@withContext try {
                    runUpdate(context)
                } finally {
                    removeObserver()
                    resetSingletons()
                    Log.d("OTAUpdate", "updateAsync process finished and cleaned up.")
                }
            }
        }

        /**
         * A non-null config stores its URL and request headers as one JSON string under
         * "updatesConfigOverride". Null deletes that key.
         */
        fun applyConfigOverride(context: Context, config: e_2?) {
            val prefs = context.getSharedPreferences("dev.expo.updates.prefs", Context.MODE_PRIVATE)
            val editor = prefs.edit()

            if (config != null) {
                val json = JSONObject().apply {
                    put("updateUrl", config.c().toString())
                    put("requestHeaders", JSONObject(config.b()))
                }
                editor.putString("updatesConfigOverride", json.toString())
            } else {
                editor.remove("updatesConfigOverride")
            }

            editor.commit() // <-- 關鍵：同步寫入
            // The reset runs only after commit has returned, so the stored override is written
            // before the cached instances are cleared.
            resetSingletons()
        }

        fun setConfigOverrideUrl(context: Context, path: String) {
            // Creates an override with an empty header map. Uri.parse does not validate the path,
            // so any string is stored as given.
            val config = e_2(Uri.parse(path), LinkedHashMap())
            applyConfigOverride(context, config)
        }

        private fun mapFetch(fetch: UpdateFetchResult): UpdateEvent =
            when (fetch) {
                is UpdateFetchResult.Error -> UpdateEvent.Failure(
                    Stage.FETCH,
                    fetch.error
                )

                // Failure carries no cause, so a new Throwable is created to give
                // UpdateEvent.Failure something to hold.
                UpdateFetchResult.Failure -> UpdateEvent.Failure(
                    Stage.FETCH,
                    Throwable("Fetch failed")
                )

                // A fetch rollback has no commit time, unlike the check-stage rollback.
                UpdateFetchResult.Rollback -> UpdateEvent.Rollback(Stage.FETCH)
                is UpdateFetchResult.Success -> UpdateEvent.Available(fetch.manifest)
            }

        private class UpdateMessageListener(
            private val cont: CancellableContinuation<Unit>,
        ) : UpdateStateObserver {
            /**
             * Called on every update message and rechecks the state through f_2.a().k(). Only the
             * first launchable message resumes the continuation; the isActive guard turns later
             * ones into log lines.
             */
            override fun onUpdateMessage(context: UpdatesStateContext) {
                val updatedConstants = f_2.a().k()
                Log.d("OTAUpdate", "[UpdateMessage] Update constants bundle => ${updatedConstants.c()}")

                if (hasLaunchableUpdate(updatedConstants)) {
                    if (cont.isActive) {
                        Log.d("OTAUpdate", "[UpdateMessage] Update service initialize Completed")
                        cont.resume(Unit)
                    } else {
                        Log.d("OTAUpdate", "[UpdateMessage] initialize Completed but continuation already inactive")
                    }
                } else {
                    Log.d("OTAUpdate", "[UpdateMessage] Update service startup still in progress")
                }
            }
        }
    }
}
