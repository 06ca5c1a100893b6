package com.dev.sip.logic.executor

object ThreadExecutor {
    /**
     * Null means every command runs synchronously on the thread that calls run.
     */
    var threadProvider: ThreadProvider? = null

    // Runs the command through the provider if one is set, otherwise on the calling thread
    fun run(command: () -> Unit){
        // Reading the property once into a local keeps the null check and the call on the same
        // provider.
        val provider = threadProvider
        if(provider != null) {
            provider.provide {
                command()
            }
        }
        else command()
    }
}
