/*
 * Checks screen switching: Home after launch, then selecting the Installer and Permissions items
 * puts an Install and then a ManagePerms fragment into fragmentContainer.
 */
package com.easy.eftsumanager

import com.easy.eftsumanager.ui.Install
import com.easy.eftsumanager.ui.ManagePerms
import com.easy.eftsumanager.ui.RootCheck
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun opensOnHomeAndSwitchesScreens() {
        val activity = launch(R.id.navigationHome).get()
        // A local function, so each check reads the container afresh after the latest replace.
        fun shown() = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        assertTrue(shown() is RootCheck)

        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        navigation.selectedItemId = R.id.navigationInstaller
        // Setting selectedItemId calls the item listener, but the replace commits later, so settle
        // runs it before the check.
        settle()
        assertTrue(shown() is Install)
        navigation.selectedItemId = R.id.navigationPermissions
        settle()
        assertTrue(shown() is ManagePerms)
    }
}
