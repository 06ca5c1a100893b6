/*
 * Queues incoming audio frames and passes them one at a time to frameCallback on a background
 * loop, adjusting how many frames it waits for. add queues a frame and starts the loop; step plays
 * the oldest frame. When the queue runs empty, step raises bufferCurrentSize and waits until that
 * many frames are queued. After every dropStep played frames it discards dropCount old frames to
 * cut delay. The loop ends after autoStopTime ms with no frames by calling release, after which
 * add ignores new frames.
 */
package com.evsaria.dev.brinetia

import com.evsaria.dev.java.tools.ToolsThreads

class AudioBufferDynamic(val frameCallback: (ByteArray) -> Unit) {

    /**
     * Frames are dropped only while more than this many are queued; it grows by one on each new
     * underrun.
     */
    var minimumSize = 0
    var bufferCurrentSize = 10 //  Пока не наберется такое количество фреймов не начинаем проигрывать
    var bufferStepSize = 5 //  Если приходит пустое значение, увеличиваем буфер на это количество .Но не больше  bufferMaxSize
    var bufferMaxSize = 100 //  Потолок для буфера. bufferCurrentSize не поднимается выше этого значения
    var dropStep = 50 //  Если за это количество шагов проигрывание не вызывало лагов уменьшаем буфер
    var dropCount = 1 //  Если буфер больше минимального, удаляем из него это количество фреймов
    /**
     * Milliseconds the queue may stay empty, counted from the last played frame, before the loop
     * releases the buffer.
     */
    var autoStopTime = 1000L

    private val frames = ArrayList<ByteArray>()
    private var lastNotEmptyStepTimeMs = 0L
    private var noLagStepsCounter = 0
    private var started = false

    private var released = false
    /**
     * Set by an underrun; while true, step holds playback until bufferCurrentSize frames are
     * queued.
     */
    private var skipForBuffer = false


    fun add(frame: ByteArray) {
        if (released) return
        synchronized(frames) {
            frames.add(frame)
        }
        startThreadIfNeed()
    }

    fun release() {
        released = true
        started = false
    }

    fun startThreadIfNeed() {
        if (started) return
        started = true
        ToolsThreads.thread {
            while (started && !released) {
                if (frames.isEmpty()) if (lastNotEmptyStepTimeMs < System.currentTimeMillis() - autoStopTime) {
                    release()
                    return@thread
                }

                step()
            }
        }
    }

    private fun step() {
        if (frames.isNotEmpty()) {
            if (skipForBuffer) {
                if (frames.size < bufferCurrentSize) {
                    ToolsThreads.sleep(5)
                    return
                }
            }
            skipForBuffer = false
            noLagStepsCounter++
            lastNotEmptyStepTimeMs = System.currentTimeMillis()

            var frame: ByteArray? = null
            synchronized(frames) {
                if (frames.isNotEmpty())
                    frame = frames.removeAt(0)
            }

            frame?.let { frameCallback.invoke(it) }
            // With dropStep 50 and dropCount 1, every 50th played frame also discards one queued
            // frame if more than minimumSize remain.
            if (noLagStepsCounter >= dropStep) {
                noLagStepsCounter = 0
                if (frames.size > minimumSize) {
                    synchronized(frames) {
                        for (i in 0 until dropCount)
                            if (frames.isNotEmpty()) frames.removeAt(0)
                    }
                }
            }
        } else {
            // The buffer grows only on the first empty step of an underrun, e.g. 10 becomes 15
            // once, not every 5 ms.
            if (!skipForBuffer) {
                bufferCurrentSize += bufferStepSize
                minimumSize++
            }
            if (bufferCurrentSize > bufferMaxSize) bufferCurrentSize = bufferMaxSize
            skipForBuffer = true
            ToolsThreads.sleep(5)
        }
    }

}
