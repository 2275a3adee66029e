/*
 * Swaps the container's node set for the set carried in a Message's obj while holding the
 * container lock; obj must be a LinkedHashSet or the cast throws.
 */
package app.floating

import android.os.Message
import android.view.accessibility.AccessibilityNodeInfo
import com.cylerex.overlay.view.FloatingContainer

class NodeSetUpdater(private val container: FloatingContainer, private val message: Message) {

    fun update() {
        synchronized(container.lock) {
            @Suppress("UNCHECKED_CAST")
            container.nodeInfoSet = message.obj as LinkedHashSet<AccessibilityNodeInfo>
        }
    }
}
