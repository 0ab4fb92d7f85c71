package com.lanromex.consola

import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Single ring buffer feeding both logcat and the in-app debug screen. */
object DebugLog {
    /**
     * Past 300 lines the oldest ones are dropped from the front.
     */
    private const val MAX = 300
    private val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /** Compose snapshot list; all writes go through @Synchronized. */
    val lines: SnapshotStateList<String> = mutableStateListOf<String>()

    @Synchronized
    fun log(tag: String, msg: String) {
        val line = "${fmt.format(Date())}  $tag · $msg"
        lines.add(line)
        // A while loop rather than an if keeps the size at or under MAX.
        while (lines.size > MAX) lines.removeAt(0)
        Log.d("Consola/$tag", msg)
    }

    @Synchronized
    fun clear() = lines.clear()

    /**
     * Not synchronized, so a concurrent log call can land while the join is running.
     */
    fun dump(): String = lines.joinToString("\n")
}
