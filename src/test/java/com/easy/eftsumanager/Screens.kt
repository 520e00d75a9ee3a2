/*
 * Robolectric helpers. launch and restartWhileOpening drive MainActivity through the bottom bar,
 * and settle drains both the main looper and IO work so that assertions see finished screens.
 * texts flattens a view tree into strings, testing CompoundButton before TextView since a switch
 * is also a TextView. machineFile and cleanMachine create device paths on the host and remove them
 * afterwards.
 */
package com.easy.eftsumanager

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

// Shared by the tests and the start command: opening a screen as the app does, reading what it
// shows, and the stand-in phone's files on this machine.

/** Starts MainActivity, opens the screen of the given navigation item and lets its work finish. */
fun launch(itemId: Int): ActivityController<MainActivity> {
    // setup runs create, start and resume, so the Home screen is already added.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    controller.get().findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = itemId
    settle()
    return controller
}

/** Opens the screen of the navigation item, restarts the activity before its work is done, then lets it finish. */
fun restartWhileOpening(itemId: Int): ActivityController<MainActivity> {
    // Starts on Home so the following selection is a real switch to the target screen.
    val controller = launch(R.id.navigationHome)
    controller.get().findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = itemId
    // Attaches the new fragment now, so its work has begun when the activity goes through pause,
    // stop, start and resume.
    controller.get().supportFragmentManager.executePendingTransactions()
    controller.pause().stop().start().resume()
    settle()
    return controller
}

/**
 * Runs the main thread's work, the screens' delays included, and waits for their shell commands.
 * The tests run the IO dispatcher on one thread, so an empty task there has waited for all before it.
 */
fun settle() {
    val looper = shadowOf(Looper.getMainLooper())
    do {
        // Moves the main looper's clock a minute ahead, running every task posted with a delay up
        // to then.
        looper.idleFor(Duration.ofMinutes(1))
        // An empty block on IO finishes only after the tasks queued before it. Their results may
        // post new main-thread work, so the loop repeats until the looper is idle.
        runBlocking(Dispatchers.IO) {}
    } while (!looper.isIdle)
}

/** The texts that the view shows, in order; a switch shows as [on] or [off]. */
fun texts(view: View): List<String> = when (view) {
    is CompoundButton -> listOf(if (view.isChecked) "[on]" else "[off]")
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * The outermost paths that machineFile created, kept across the tests of a run until cleanMachine
 * empties it.
 */
private val madeOnMachine = mutableListOf<File>()

/** Makes a folder, or a file with the text, and remembers the outermost new one for cleanMachine. */
fun machineFile(path: String, text: String? = null): File {
    val file = File(path)
    var outermost = file
    // Climbs while the parent is missing. For "/data/adb/modules/moduleA/module.prop" with only
    // "/data" present, it stops at "/data/adb", which is what gets recorded and later deleted.
    while (outermost.parentFile?.exists() == false) outermost = outermost.parentFile
    // A path that already existed is not recorded, so a rewritten existing file stays after
    // cleanMachine.
    if (!outermost.exists()) madeOnMachine += outermost
    // A null text means a folder; any text makes a file, creating its parent folders first.
    if (text == null) file.mkdirs() else {
        file.parentFile.mkdirs()
        file.writeText(text)
    }
    return file
}

/** Removes what machineFile made. */
fun cleanMachine() {
    madeOnMachine.forEach { it.deleteRecursively() }
    madeOnMachine.clear()
}
