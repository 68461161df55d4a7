// Stand-in for rd-core: a lifetime is alive until its definition terminates it.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
    @Volatile
    var terminated = false
        protected set
}

val Lifetime.isAlive: Boolean get() = !terminated

class LifetimeDefinition : Lifetime() {
    fun terminate() {
        // This stub only sets a flag; rd-core also runs registered termination actions.
        terminated = true
    }
}
