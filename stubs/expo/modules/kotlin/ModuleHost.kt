// Stand-in for the Expo runtime's host side, a program that can't run here: it creates a module on
// the application, runs OnCreate, calls its functions by name as JS does, hands each event it sends
// to a listener, and runs OnDestroy.
package expo.modules.kotlin

import android.app.Application
import expo.modules.kotlin.modules.Module

class ModuleHost(application: Application, module: Module, onEvent: (String, Map<String, Any?>?) -> Unit) {
    private val definition = module.run {
        appContext = AppContext(application)
        eventListener = onEvent
        definition()
    }

    init {
        definition.onCreate()
    }

    /** Calls the function [name] with the arguments as JS sends them; a function that returns nothing gives null. */
    fun call(name: String, vararg args: Any?): Any? {
        val function = definition.functions[name] ?: throw IllegalArgumentException("${definition.name} has no function $name")
        return function(args.toList()).takeUnless { it == Unit }
    }

    fun destroy() = definition.onDestroy()
}
