/*
 * Runs callbacks on new background threads, either at once, after a delay, or repeatedly as a
 * timer, and sends "main" work through the replaceable onMain hook. Delayed and timed calls return
 * a Subscription that their worker thread checks before each run, so the caller can stop them.
 * Each timer loops on one thread and checks the subscription and an optional deadline before every
 * step.
 */
package com.evsaria.dev.java.tools

import com.evsaria.dev.java.classes.Subscription

object ToolsThreads {

    /**
     * Gets the onNextTime flag and the runnable for every main call. The default ignores the flag
     * and starts a new thread, so main work reaches no particular thread until this is reassigned.
     */
    var onMain:  (Boolean, () -> Unit) -> Unit = { _, r -> thread(r) }

    fun thread(runnable: () -> Unit) {
        Thread { runnable.invoke() }.start()
    }

    fun thread(sleep: Long, runnable: () -> Unit): Subscription {
        val sub = Subscription()
        thread {
            sleep(sleep)
            // This is checked after the wait, so the runnable is skipped if the subscription no
            // longer reports subscribed by then.
            if (sub.isSubscribed()) runnable.invoke()
        }
        return sub
    }

    fun sleep(sleep: Long) {
        try {
            Thread.sleep(sleep)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    fun main(runnable: () -> Unit) = main(false,runnable)


    fun main(onNextTime: Boolean,runnable: () -> Unit) = onMain.invoke(onNextTime,runnable)


    fun main(delay: Long, runnable: () -> Unit): Subscription {
        val sub = Subscription()
        // With no delay the runnable goes straight to main, and the returned subscription cannot
        // cancel it.
        if (delay <= 0) main(runnable)
        else thread {
            sleep(delay)
            if (sub.isSubscribed()) main(runnable)
        }
        return sub
    }

    //
    //  Timer
    //

    fun timerThread(stepTime: Long, onStep:  (Subscription) -> Unit): Subscription {
        return timerThread(stepTime, 0, onStep, null)
    }

    // time > 0 limits the timer's lifetime to that many milliseconds; 0 runs until unsubscribed
    @JvmOverloads
    fun timerThread(stepTime: Long, time: Long, onStep:  (Subscription) -> Unit, onFinish: (() -> Unit)? = null): Subscription {
        val sub = Subscription()
        val endTime = if (time > 0) System.currentTimeMillis() + time else 0
        thread {
            while (sub.isSubscribed()) {
                // Example: time 1000 and stepTime 300 give steps near 0, 300, 600 and 900 ms, and
                // then the check at about 1200 ms breaks. Each wait also adds the step's own run
                // time.
                if (endTime > 0 && System.currentTimeMillis() >= endTime) break
                onStep.invoke(sub)
                sleep(stepTime)
            }
            onFinish?.invoke()
        }
        return sub
    }

    fun timerMain(stepTime: Long, onStep:  (Subscription) -> Unit): Subscription {
        return timerMain(stepTime, 0, onStep, null)
    }

    // time > 0 limits the timer's lifetime to that many milliseconds; 0 runs until unsubscribed
    @JvmOverloads
    fun timerMain(stepTime: Long, time: Long, onStep:  (Subscription) -> Unit, onFinish: (() -> Unit)? = null): Subscription {
        val sub = Subscription()
        val endTime = if (time > 0) System.currentTimeMillis() + time else 0
        thread {
            while (sub.isSubscribed()) {
                if (endTime > 0 && System.currentTimeMillis() >= endTime) break
                // The step is handed to main, so this loop does not wait for the step to finish
                // unless onMain does.
                main { onStep.invoke(sub) }
                sleep(stepTime)
            }
            if (onFinish != null) main { onFinish.invoke() }
        }
        return sub
    }

}
