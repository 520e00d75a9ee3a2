/*
 * Runs as a JUnit test. It walks the three bottom-bar items in turn, settles after each selection,
 * and prints the item's title followed by every text the shown screen holds.
 */
package com.easy.eftsumanager

import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: launches the app in Robolectric, opens each screen from the bottom
 * navigation bar and prints what it shows. Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = launch(R.id.navigationHome).get()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        for (item in listOf(R.id.navigationHome, R.id.navigationInstaller, R.id.navigationPermissions)) {
            navigation.selectedItemId = item
            settle()
            println("== " + navigation.menu.findItem(item).title)
            // trimEnd drops the trailing line breaks that several texts carry, so each text prints
            // on its own line.
            texts(activity.findViewById(R.id.fragmentContainer)).forEach { println(it.trimEnd()) }
        }
    }
}
