/*
 * Overlays on-screen accessibility nodes with windows that show their translation, driven by node
 * batches posted as EventBus messages. onMessageEvent accepts a batch only in the state machine's
 * StartState and moves to an IO coroutine. On MIUI V11 it returns to the main thread to clear the
 * previous overlays, filter the nodes and create one NodeOverlayView per node; on other ROMs the
 * batch goes to translateNodes. The views list and nodeInfos hold the current batch until
 * removeOverlays detaches the windows and recycles the nodes.
 */
package app.floating

import android.content.Context
import android.graphics.Rect
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import analytics.FloatingStateMachine
import app.evdatra.translateNodes
import app.system.RomChecker
import app.ui2.getTextOrDescription
import com.cylerex.overlay.R
import com.cylerex.translate.language.R.style
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Events arrive only once this instance is registered with an EventBus, and the ThreadMode.MAIN
 * subscriber below runs on the main thread.
 */
class TranslationOverlayController(val context: Context) {
    private val viewsLazy = lazy { arrayListOf<View>() }

    /**
     * The most recent node batch. It is recycled at the next removeOverlays, which on the MIUI
     * path runs before this field is replaced.
     */
    private var nodeInfos: LinkedHashSet<AccessibilityNodeInfo>? = null

    private val rects = hashMapOf<String, Rect>()

    /**
     * Root views of the overlay windows currently added to the window manager; removeOverlays
     * removes them and empties the list.
     */
    private val views: ArrayList<View> by viewsLazy
    /**
     * Minimum node height in pixels, read from R.dimen.dp16. If it resolves to 40 px, a 40 px node
     * is kept and a 39 px node is skipped.
     */
    private val minNodeHeightLazy = lazy { context.resources.getDimension(R.dimen.dp16) }
    internal val broadcastManagerLazy = lazy { LocalBroadcastManager.getInstance(context) }

    /**
     * MainScope runs on the main dispatcher, so the launch below switches to IO explicitly.
     */
    internal val scopeLazy = lazy { MainScope() }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: Message) {
        if (message.what == 20) { // EVENT_NODE_INFO_MULTI
            Log.i("Test_Sky", "onMessageEvent:1:EVENT_NODE_INFO_MULTI:${FloatingStateMachine.currentState} == ${FloatingStateMachine.MachineState.StartState}")
            // A batch that arrives while the state machine is in any other state is dropped before
            // any work starts.
            if (FloatingStateMachine.currentState != FloatingStateMachine.MachineState.StartState) {
                return
            }
            val nodes = message.obj as? LinkedHashSet<AccessibilityNodeInfo> ?: return

            scopeLazy.value.launch(Dispatchers.IO) {
                if (RomChecker.getRomVersion() == null){
                    RomChecker.matchesRom("")
                }
                // Only MIUI V11 builds overlays here; every other ROM hands the whole batch to
                // translateNodes.
                if(RomChecker.getRomVersion() == "V11" && RomChecker.matchesRom("MIUI")) {
                    // Window and view work happens on the main thread, and the IO coroutine waits
                    // for this block before it assigns nodeInfos.
                    withContext(Dispatchers.Main){
                        // Clears the previous batch first, while nodeInfos still points at the old
                        // nodes, so those are the ones recycled.
                        removeOverlays()
                        val nodeArr = arrayListOf<AccessibilityNodeInfo>()
                        // Only the first 30 nodes in insertion order are considered. Of those, a
                        // node is skipped if it is shorter than the minimum height or its class
                        // name exactly equals EditText's.
                        nodes.forEachIndexed { i, node ->
                            if (i < 30) { // 限制节点数
                                val rect = Rect()
                                node.getBoundsInScreen(rect)
                                if (rect.height() >= minNodeHeightLazy.value) {
                                    // 过滤掉输入框
                                    if (node.className != EditText::class.java.name) {
                                        nodeArr.add(node)
                                    }
                                }
                            }
                        }
                        nodeArr.forEach { node ->
                            NodeOverlayView(context, node, StopAccessLambda(this@TranslationOverlayController)).let { view ->
                                val tvTranslation = view.contentView.findViewById<TextView>(R.id.tv_translation)
                                val src = view.nodeInfo.getTextOrDescription().toString()
                                val loadingProgressBar = view.contentView.findViewById<ProgressBar>(R.id.loading_progress_bar)
                                loadingProgressBar.visibility = View.VISIBLE

                                // Each translation runs on IO in its own MainScope, separate from
                                // scopeLazy.
                                MainScope().launch(Dispatchers.IO) {
                                    TranslateCoroutine(view, src, tvTranslation).run()
                                }

                                // Recorded so that removeOverlays can detach this window later.
                                views.add(view.contentView)
                            }
                        }

                    }

                } else {
                    context.translateNodes(nodes)
                }

                // Set after the main-thread block finishes, on both the MIUI path and the
                // translateNodes path.
                nodeInfos = nodes
            }

        }
    }

    /**
     * 移除所有的Overlay
     */
    internal fun removeOverlays() {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        views.forEach { view ->
            try {
                wm.removeView(view)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Recycles every node of the last batch, then empties that set so no recycled node stays
        // reachable through it.
        nodeInfos?.map {
            it.recycle()
        }
        nodeInfos?.clear()

        views.clear()
        rects.clear()
    }

    /**
     * 子节点的View
     * 替换的View存在这里
     */
    class NodeOverlayView(val context: Context, val nodeInfo: AccessibilityNodeInfo,val onClick: (()-> Unit)?) {
        internal val broadcastManagerLazy = lazy { LocalBroadcastManager.getInstance(context) }

        /**
         * Filled from the node when contentView is first created; it stays null before that, or
         * when the node has no package name.
         */
        var packageName: String? = null //记录包名

        /**
         * Creation is lazy, so nothing is added to the window manager until contentView is first
         * read.
         */
        private val contentViewLazy = lazy { createContentView() }
        val contentView: View by contentViewLazy

        @Synchronized
        private fun createContentView(): View {
            val rect = Rect()
            nodeInfo.getBoundsInScreen(rect)
            // The Material Light theme wrapper lets the inflated layout resolve Material
            // attributes.
            val themeContext = ContextThemeWrapper(context, style.Theme_MaterialComponents_Light)
            val contentView = LayoutInflater.from(themeContext).inflate( R.layout.layout_content_view_simple, null)

            packageName = nodeInfo.packageName?.toString()

            // A fresh LayoutParams for each view, placed and sized exactly over the node's screen
            // bounds. With bounds (100, 300, 500, 360), the window sits at x 100, y 300 and is 400
            // by 60 px.
            val layoutParams = overlayParams

            layoutParams.x = rect.left
            layoutParams.y = rect.top
            layoutParams.width = rect.width()
            layoutParams.height = rect.height()

            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            // The window is added only if the view has no parent and is not attached. An addView
            // failure is printed, and the view is still tagged and returned.
            if (contentView.parent == null && !contentView.isAttachedToWindow) {
                try {
                    wm.addView(contentView, layoutParams)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Keeps the node reachable from the view under this tag id.
            contentView.setTag(R.id.id_content_view_node_info, nodeInfo)
            contentView.setOnTouchListener { v, event ->
                when(event.action){
                    // Touches outside the window arrive because of FLAG_WATCH_OUTSIDE_TOUCH; they
                    // call onClick and are consumed.
                    MotionEvent.ACTION_OUTSIDE -> {
                        onClick?.invoke()
                        true
                    }
                    MotionEvent.ACTION_UP -> {
                        // A lift inside the window triggers performClick, but returns false so the
                        // event is not marked as consumed.
                        v.performClick()
                        false
                    }
                    else -> false
                }
            }

            return contentView
        }
    }
}
