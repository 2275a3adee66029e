package statemachine

/**
 * Describes itself by its class name, e.g. "StopState".
 */
abstract class BaseState : State {
    override fun describe(): String = javaClass.simpleName

    /**
     * Logs and assertion messages show the state's class name.
     */
    override fun toString(): String = describe()
}
