/*
 * Supplies the thread or queue on which ThreadExecutor runs its commands.
 */
package com.dev.sip.logic.executor

interface ThreadProvider {
    fun provide(runnable: () -> Unit)
}
