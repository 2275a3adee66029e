/*
 * Defines a single state controller named FloatingMachine with a sealed set of idle, window,
 * event, start, stop and error states. The init block registers every one of these states on the
 * inherited transitions object, each with a null second argument. stateOf turns three integer
 * codes into states. readState moves to IdleState and then reads back the current state.
 */
package analytics

import android.util.Log
import statemachine.BaseState
import statemachine.State
import statemachine.StateController

object FloatingStateMachine : StateController("FloatingMachine") {

    sealed class MachineState : BaseState() {

        object IdleState : MachineState()
        // window state
        sealed class WindowState : MachineState() {
            object WindowOpened : WindowState()
            object WindowClosed : WindowState()
        }

        // event
        sealed class EventState : MachineState() {
            object ClickEvent : EventState()
            object ScrollEvent : EventState()
            object HoverEvent : EventState()
        }

        object StartState : MachineState()
        object StopState : MachineState()

        object ErrorState : MachineState()
    }

    /**
     * Only 100, 160 and 161 resolve, to idle, start and stop; the window, event and error states
     * have no code, so every other value returns null.
     */
    override fun stateOf(code: Int): State? = when (code) {
        100 -> MachineState.IdleState
        160 -> MachineState.StartState
        161 -> MachineState.StopState
        else -> null
    }

    init {
        transitions.apply {
            // enabled is cleared before the registrations, so the closing debug log runs only if
            // it reads true again by the end of this block.
            enabled = false

            this@FloatingStateMachine.isEnabled().takeIf {
                it
            }?.let { logInfo(message = "FloatingStateMachine#init") }

            // event
            setTransition(MachineState.EventState.ClickEvent, null)
            setTransition(MachineState.EventState.ScrollEvent, null)
            setTransition(MachineState.EventState.HoverEvent, null)
            // window
            setTransition(MachineState.WindowState.WindowClosed, null)
            setTransition(MachineState.WindowState.WindowOpened, null)
            setTransition(MachineState.IdleState, null)
            setTransition(MachineState.StartState, null)
            setTransition(MachineState.StopState, null)

            setTransition(MachineState.ErrorState, null)

            enabled.takeIf {
                it
            }?.let { Log.d("StateMachine", "setInitialState: initialState=" + MachineState.StopState.describe()) }
        }
    }

    fun readState(): State? {
        try {

            // Any exception from the transition is printed and swallowed, so null here means
            // either a failed transition or a null currentState.
            transitions.transition(MachineState.IdleState)

            return currentState

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

}
