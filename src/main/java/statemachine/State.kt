package statemachine

/**
 * A state a StateController can be in.
 */
interface State {
    /**
     * Names the state for output such as BaseState's toString.
     */
    fun describe(): String
}
