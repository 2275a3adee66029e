package statemachine

import android.os.Message
import messagebus.EventBusHolder

/**
 * Holds the current state. dispatch(code) moves to the state the code stands for, if any, and
 * posts the code as a Message on the event bus, where the subscribers act on it.
 */
abstract class StateController(val name: String) {

    /**
     * Volatile so a state set by dispatch on one thread is seen by readers on others.
     */
    @Volatile
    var currentState: State? = null
        private set

    inner class Transitions {
        /** While false, a registration only records the action and does not move to its state. */
        var enabled = true
        /**
         * One action per state: a new registration replaces the old, and null leaves the state
         * with no action.
         */
        private val actions = HashMap<State, (() -> Unit)?>()

        fun setTransition(state: State, action: (() -> Unit)?) {
            actions[state] = action
            if (enabled) transition(state)
        }

        fun transition(state: State) {
            // The state is set before its action runs, so the action sees it as current.
            currentState = state
            actions[state]?.invoke()
        }
    }

    val transitions = Transitions()

    fun isEnabled() = transitions.enabled

    /** The state a dispatched code stands for; null leaves the current state as it is. */
    protected abstract fun stateOf(code: Int): State?

    fun dispatch(code: Int) {
        // A code with no state still reaches the event bus; only the state stays unchanged.
        stateOf(code)?.let { transitions.transition(it) }
        // Posted after the transition, so subscribers see the new state.
        EventBusHolder.getEventBus().post(Message.obtain(null, code))
    }
}
