// Stand-in for the updates runtime's config override (outside code that no registry serves):
// the update URL and the headers sent with each request to it.
package expo.modules.updates

import android.net.Uri

class e_2(private val updateUrl: Uri, private val requestHeaders: Map<String, String>) {
    fun c(): Uri = updateUrl

    fun b(): Map<String, String> = requestHeaders
}
