/*
 * Collects readable nodes from the active window's accessibility tree and passes them to
 * translation or to a shared message relay. Commands arrive as Intent actions in onStartCommand
 * and run as coroutines on an IO dispatcher. Each accessibility event clears the cached root node
 * so the next traversal reads a fresh tree. The cached root, current window id and package name
 * are shared by event callbacks and command handlers. Lifecycle callbacks publish the connection
 * state through local broadcasts, a static flag and FlagHolder.
 */
package com.cylerex.overlay.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.VideoView

import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import androidx.core.content.edit
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import app.evdatra.translateNodes
import app.ui2.FlagHolder

import com.cylerex.open.global.GlobalTranslateApi

import messagebus.EventBusHolder

import io.reactivex.disposables.Disposable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Accessibility service that also implements Runnable through an empty run(); its work is driven
 * by start commands and accessibility events.
 */
@Keep
@RequiresApi(Build.VERSION_CODES.DONUT)
class AccessService : AccessibilityService(), Runnable {
    /**
     * Writes at info level under its own tag; recursionNodeCate calls it once for every node it
     * visits.
     */
    private fun log(msg: String) {
        Log.i("Ash_Test", msg)
    }

    /**
     * Intent action and extra names, broadcast actions and static state that other components can
     * read without a service instance.
     */
    companion object {
        const val TAG = "AccessService"

        /**
         * Set true in onServiceConnected and onRebind, and false in onUnbind and onDestroy.
         */
        @JvmStatic
        var isAccessibilityServiceRun = false

        //for start
        private const val ACTION_DOWN = "com.cylerex.overlay.core.AccessService#ACTION_DOWN"

        //for start
        private const val ACTION_POINT = "com.cylerex.overlay.core.AccessService#ACTION_POINT"
        private const val ACTION_NODES_START =
            "com.cylerex.overlay.core.AccessService#ACTION_NODES_START"
        private const val ACTION_NODES_STOP =
            "com.cylerex.overlay.core.AccessService#ACTION_NODES_STOP"
        /**
         * Both coordinates are read with a default of -1, which handleActionPoint treats as "not
         * supplied".
         */
        private const val EXTRA_POINT_X = "point_x"
        private const val EXTRA_POINT_Y = "point_y"

        //connected
        const val BROADCAST_ACTION_SERVICE_CONNECTED =
            "com.cylerex.overlay.service#BROADCAST_ACTION_CONNECTED"

        //unbind
        private const val BROADCAST_ACTION_UN_BIND =
            "com.cylerex.overlay.service#BROADCAST_ACTION_UN_BIND"

        //rebind
        private const val BROADCAST_ACTION_RE_BIND =
            "com.cylerex.overlay.service#BROADCAST_ACTION_RE_BIND"

        //destroyed
        const val BROADCAST_ACTION_DESTROY =
            "com.cylerex.overlay.service#BROADCAST_ACTION_DESTROY"

        /**
         * Sent by rootNodeInfo() when the root's package differs from currentPackageName;
         * EXTRA_PACKAGE_NAME carries the new package.
         */
        const val BROADCAST_ACTION_PACKAGE_CHANGED =
            "com.cylerex.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED"

        const val EXTRA_PACKAGE_NAME = "extra_package_name"

        private const val MILLIS_DELAY = 1000L

        //current pkg
        @JvmStatic
        var currentPackageName: CharSequence? = null

        private const val BROADCAST_ACTION_FLOATING_OPEN = "BROADCAST_ACTION_FLOATING_OPEN"
        private const val BROADCAST_ACTION_FLOATING_CLOSE = "BROADCAST_ACTION_FLOATING_CLOSE"
    }

    /**
     * One Rect shared by every leaf that findNodeByPoint checks; its contents hold only until the
     * next getBoundsInScreen call.
     */
    private val pointNodeBound = Rect()

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand:flags = $flags, startId = $startId")
        // The handler runs on the IO dispatcher, so onStartCommand returns before the work ends; a
        // null intent or an unknown action does nothing.
        mainScope.launch(Dispatchers.IO) {
            when (intent?.action) {

                ACTION_POINT -> {
                    intent?.let { handleActionPoint(it) }
                }

                ACTION_NODES_START -> {
                    handleActionStartSingleMultiNode()
                }

                ACTION_NODES_STOP -> {
                    handleActionStopMultiNode()
                }

                ACTION_DOWN -> {
                    handleActionDown()
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onGesture(gestureId: Int): Boolean {
        return super.onGesture(gestureId)
    }

    @RequiresApi(Build.VERSION_CODES.DONUT)
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Read before the callback returns: the system reuses the event afterwards.
        val pck = event?.packageName
        val windowId = event?.windowId
        // Events are ignored until the translate API reports it is initialised. A change of window
        // id posts message 30 with the package to the relay, but only if the package name is
        // non-empty.
        mainScope.launch(Dispatchers.IO) {
            if (!GlobalTranslateApi.instance.isInit()) {
                return@launch
            }
            if (windowId != currentWindowId) {
                if (!TextUtils.isEmpty(pck)) {
                    EventBusHolder.messageRelay.value.accept(Message.obtain(null, 30, pck))
                }
            }
            // The window id is stored even when it is unchanged, so each later event is compared
            // with the latest window.
            currentWindowId = windowId
            isAccessibilityEvent = true
            // Drops the cached root without recycling it, so the next rootNodeInfo() call falls
            // back to getRootInActiveWindow.
            rootNodeInfo = null
        }
    }

    /**
     * Announces the connection, sets the static running flag and counts connections in the default
     * preferences.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.i(TAG, "onServiceConnected")
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_SERVICE_CONNECTED))
        isAccessibilityServiceRun = true
        // count how often the service has been set up
        val prefer = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // A missing key reads as 0, so the first connection stores 1 and the third stores 3.
        val setupCount = prefer.getInt("key_accessibility_service_setup_count", 0) + 1
        prefer.edit {
            putInt("key_accessibility_service_setup_count", setupCount)
        }
        FlagHolder.getFlag().postValue(true)
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        isAccessibilityServiceRun = false
        Log.i(TAG, "onUnbind")
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_UN_BIND))
        FlagHolder.getFlag().postValue(false)
        return true
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_RE_BIND))
        isAccessibilityServiceRun = true
        Log.i(TAG, "onRebind")
        FlagHolder.getFlag().postValue(true)
    }

    override fun onInterrupt() {}
    private val localBroadcastManager: LocalBroadcastManager by lazy { LocalBroadcastManager.getInstance(applicationContext) }

    /**
     * Set by findNodes to the traversed root's package and cleared by handleActionStopMultiNode.
     */
    private var lastPackageName: CharSequence? = null
    private var multiDisposable: Disposable? = null

    /**
     * MainScope defaults to the main dispatcher; the launches here switch to IO, and onDestroy
     * cancels the scope.
     */
    private val mainScope: CoroutineScope by lazy { MainScope() }

    internal var isAccessibilityEvent = false
    /**
     * Cached root of the last traversal. findNodes sets it; accessibility events and
     * handleActionStopMultiNode clear it.
     */
    internal var rootNodeInfo: AccessibilityNodeInfo? = null

    /**
     * Node keys kept from the last shouldRefresh call and used for comparison on the next call.
     */
    private val nodeRectSet: HashSet<String> by lazy { HashSet<String>() }

    internal var currentWindowId: Int? = null

    /**
     * Reads the touch point from the extras and searches the live active-window root; nothing
     * happens if a coordinate is missing or there is no root.
     */
    private suspend fun handleActionPoint(intent: Intent) {
        val x = intent.getIntExtra(EXTRA_POINT_X, -1)
        val y = intent.getIntExtra(EXTRA_POINT_Y, -1)
        val rootNodeInfo = getRootInActiveWindow()
        if (x != -1 && y != -1 && rootNodeInfo != null) {
            findNodeByPoint(rootNodeInfo, x, y, ArrayList())
        }
    }

    /**
     * Calls stop first, which recycles and clears the cached root, so rootNodeInfo() then fetches
     * the current window's root.
     */
    internal suspend fun handleActionStartSingleMultiNode() {
        handleActionStopMultiNode()
        withContext(Dispatchers.IO) {
            val rootNodeInfo = rootNodeInfo()
            if (rootNodeInfo != null) {
                val nodes = LinkedHashSet<AccessibilityNodeInfo>()
                // Errors in the traversal are printed and swallowed; nodes collected before the
                // error are still sent to translateNodes.
                try {
                    findNodes(rootNodeInfo, nodes)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                Log.i("Test_Ash", "handleActionStartSingleMultiNode:nodes:${nodes.size}")
                this@AccessService.translateNodes(nodes)
            }
        }
    }

    /**
     * Disposes the subscription if it is still active, recycles the cached root and clears the
     * comparison keys and the recorded package.
     */
    internal fun handleActionStopMultiNode() {
        if (multiDisposable != null) {
            if (!multiDisposable!!.isDisposed) {
                multiDisposable!!.dispose()
            }
        }
        // The root is recycled and then set to null, so a recycled node is never handed out again.
        rootNodeInfo?.recycle()
        rootNodeInfo = null
        nodeRectSet.clear()
        lastPackageName = null
    }

    /**
     * Collects nodes on the Default dispatcher, then posts message 10 with the set to the relay on
     * the main thread.
     */
    internal suspend fun handleActionDown() {
        val nodes = LinkedHashSet<AccessibilityNodeInfo>()
        withContext(Dispatchers.Default) {
            try {
                findNodes(rootNodeInfo(), nodes)
            } catch (e: Throwable) {
                e.printStackTrace()
                // The lambda's value is discarded; the set is filled in place, so a partial result
                // is still posted.
                nodes
            }
        }
        withContext(Dispatchers.Main) {
            EventBusHolder.messageRelay.value.accept(Message.obtain(null, 10, nodes))
        }
    }

    /**
     * Returns the cached root, or else the active window's root. If its package differs from the
     * static currentPackageName, it broadcasts the change and stores the new package.
     */
    private fun rootNodeInfo(): AccessibilityNodeInfo? {
        val node = rootNodeInfo ?: getRootInActiveWindow()
        val pck = node?.packageName

        if (pck != null) {
            if (pck != currentPackageName) {
                localBroadcastManager.sendBroadcast(
                    Intent(BROADCAST_ACTION_PACKAGE_CHANGED).putExtra(
                        EXTRA_PACKAGE_NAME, pck
                    )

                )
                currentPackageName = pck
            }
        }

        return node

    }

    /**
     * Caches the given root in the field, records its package and traverses a copy made with
     * AccessibilityNodeInfo.obtain. The same set passed in is returned, filled.
     */
    private fun findNodes(
        rootNodeInfo: AccessibilityNodeInfo?,
        nodes: LinkedHashSet<AccessibilityNodeInfo>
    ): LinkedHashSet<AccessibilityNodeInfo> {
        this.rootNodeInfo = rootNodeInfo
        lastPackageName = rootNodeInfo?.packageName
        rootNodeInfo?.let {
            recursionNodeCate(
                AccessibilityNodeInfo.obtain(it), nodes
            )
        }

        return nodes
    }

    /**
     * Visits children depth-first and tests only leaf nodes against the point. Rect.contains
     * includes left and top but not right and bottom, so bounds (0,0,100,50) do not contain
     * (100,10).
     */
    private fun findNodeByPoint(
        nodeInfo: AccessibilityNodeInfo,
        x: Int,
        y: Int,
        nodes: ArrayList<AccessibilityNodeInfo>
    ) {
        val childCount = nodeInfo.childCount
        for (i in 0 until childCount) {
            val childNode = nodeInfo.getChild(i) ?: continue
            findNodeByPoint(childNode, x, y, nodes)
        }
        // A parent is never added, even when its own bounds contain the point.
        if (childCount > 0) return
        nodeInfo.getBoundsInScreen(pointNodeBound)
        if (pointNodeBound.contains(x, y)) {
            nodes.add(nodeInfo)
        }
    }

    /**
     * 根据样式分类
     *
     * @param nodeInfo
     * @param nodes
     */
    private fun recursionNodeCate(
        nodeInfo: AccessibilityNodeInfo,
        nodes: LinkedHashSet<AccessibilityNodeInfo>
    ) {
        // Decides whether this node qualifies, logs it, then recurses into its children whatever
        // the decision was.
        val childCount = nodeInfo.childCount
        val text = nodeInfo.text?.toString()?.trim()
        val contentDescription = nodeInfo.contentDescription?.trim()
        val className = nodeInfo.className
        val packageName = nodeInfo.packageName
        val isVisibleToUser = nodeInfo.isVisibleToUser
        val isContentInvalid = nodeInfo.isContentInvalid
        val viewIdName = nodeInfo.viewIdResourceName

        var shouldAdd = true
        if (!isVisibleToUser) {
            shouldAdd = false
        }

        // The match is on the exact class name, so subclasses that report another name are not
        // excluded here.
        if (className == ImageView::class.java.name
            || className == ImageButton::class.java.name
            || className == WebView::class.java.name
            || className == SeekBar::class.java.name
            || className == ProgressBar::class.java.name
            || className == VideoView::class.java.name
        ) {
            shouldAdd = false
        }

        if (shouldAdd) {
            // A ViewGroup qualifies if it has text, or a valid non-empty description. Any other
            // node qualifies if it has text, or else if it has a valid description and, on N or
            // later, a drawingOrder above 0. For example, a button with no text, the description
            // "Close" and drawingOrder 0 on API 24 is skipped.
            shouldAdd =
                if (className == ViewGroup::class.java.name) !TextUtils.isEmpty(
                    contentDescription
                ) && !isContentInvalid
                        || !TextUtils.isEmpty(text) else if (!TextUtils.isEmpty(text)) true else {
                    (!TextUtils.isEmpty(contentDescription) && !isContentInvalid
                            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                            || nodeInfo.drawingOrder > 0))
                }
        }

        if (shouldAdd) {
            nodes.add(nodeInfo)
        }

        log("nodeInfo#className=${className}\tpackageName=${packageName}\tisVisibleToUser=${isVisibleToUser}\tisContentInvalid=${isContentInvalid}\tviewIdResourceName=${viewIdName}\tchildCount=$childCount\tdrawingOrder=${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) nodeInfo.drawingOrder else 0}")

        for (i in 0 until childCount) {
            val node = nodeInfo.getChild(i) ?: continue
            // The size is checked before each child, so a node added by the last call can bring
            // the set to 101.
            if (nodes.size > 100) return
            recursionNodeCate(node, nodes)
        }
    }

    /**
     * Builds a key for each node from its attributes and screen bounds, and counts the keys
     * already present from the previous call. The stored keys are then replaced. The result is
     * true for an empty set, or when fewer than half of the new distinct keys match; for example,
     * 3 matches out of 10 gives 0.3, so it returns true.
     */
    private fun shouldRefresh(nodes: LinkedHashSet<AccessibilityNodeInfo>): Boolean {
        val oldSize = nodes.size
        var clsSize = 0
        val newNodesKeySet = HashSet<String>()

        nodes.forEach {
            val bounds = Rect()
            it.getBoundsInScreen(bounds)

            val childCount = it.childCount
            val text = it.text
            val contentDescription = it.contentDescription
            val className = it.className
            val packageName = it.packageName
            val isVisibleToUser = it.isVisibleToUser
            val isContentInvalid = it.isContentInvalid
            val viewIdName = it.viewIdResourceName

            // Bounds are part of the key, so a node that moved counts as new even when its text is
            // unchanged.
            val nodeKey =
                "$childCount$text$contentDescription$className$packageName$isVisibleToUser$isContentInvalid$viewIdName$bounds"
            if (nodeRectSet.contains(nodeKey)) {
                clsSize++
            }
            newNodesKeySet.add(nodeKey)
        }
        nodeRectSet.clear()
        nodeRectSet.addAll(newNodesKeySet)
        newNodesKeySet.clear()


        // This returns early, so the ratio is never computed when the key set is empty.
        if (oldSize == 0) return true

        return clsSize / nodeRectSet.size.toFloat() < 0.5f
    }

    override fun run() {

    }

    /**
     * Clears the running flag and announces the destruction, then cancels the scope. Running
     * handlers stop at their next suspension point, not partway through a blocking traversal.
     */
    override fun onDestroy() {
        super.onDestroy()
        isAccessibilityServiceRun = false
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_DESTROY))
        FlagHolder.getFlag().postValue(false)
        mainScope.cancel()
    }
}
