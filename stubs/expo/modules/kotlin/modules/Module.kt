// Stand-in for the Expo runtime's module API, a host program that can't run here: only what
// AppLockModule uses. ModuleHost (beside AppContext) plays the host's part.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext
        internal set
    internal var eventListener: ((String, Map<String, Any?>?) -> Unit)? = null

    abstract fun definition(): ModuleDefinitionData

    /** Hands the event to the host, which passes it on to JS. */
    fun sendEvent(name: String, body: Map<String, Any?>? = null) {
        eventListener?.invoke(name, body)
    }
}

/** What a module's definition declares that the host uses: its name, lifecycle blocks and functions. */
class ModuleDefinitionData(
    val name: String,
    val onCreate: () -> Unit,
    val onDestroy: () -> Unit,
    val functions: Map<String, (List<Any?>) -> Any?>,
)

class ModuleDefinitionBuilder {
    private var name = ""
    private var onCreate: () -> Unit = {}
    private var onDestroy: () -> Unit = {}
    @PublishedApi
    internal val functions = HashMap<String, (List<Any?>) -> Any?>()

    fun Name(name: String) {
        this.name = name
    }

    // The host passes on every event that the module sends, so the declared names are not kept.
    fun Events(vararg names: String) = Unit

    fun OnCreate(body: () -> Unit) {
        onCreate = body
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    // Arguments come as JS sends them (numbers as Double, arrays as List), cast to the declared types.
    fun Function(name: String, body: () -> Any?) {
        functions[name] = { body() }
    }

    inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) {
        // A missing argument throws IndexOutOfBoundsException here, and a parameter declared as
        // Int fails the cast when given a Double, whereas Expo checks the argument count and
        // converts JS numbers to the declared type.
        functions[name] = { args -> body(args[0] as P0) }
    }

    inline fun <reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> Any?) {
        functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
    }

    // The host runs an async function to its end and hands back its result, as the promise would.
    fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

    inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) = Function(name, body)

    fun build() = ModuleDefinitionData(name, onCreate, onDestroy, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
