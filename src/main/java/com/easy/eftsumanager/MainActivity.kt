/*
 * Hosts one screen at a time in fragmentContainer: Home on a fresh start, then whichever screen
 * the bottom bar selects, each selection building a new fragment that replaces the old one.
 */
package com.easy.eftsumanager

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.easy.eftsumanager.ui.Install
import com.easy.eftsumanager.ui.ManagePerms
import com.easy.eftsumanager.ui.RootCheck
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Opens on the Home screen and switches to the Installer and Permissions screens from the bottom
 * navigation bar.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Only on a fresh start, because after a recreation the fragment manager brings back the
        // shown screen itself.
        if (savedInstanceState == null) {
            show(RootCheck())
        }
        findViewById<BottomNavigationView>(R.id.bottomNavigation).setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigationInstaller -> show(Install())
                R.id.navigationPermissions -> show(ManagePerms())
                else -> show(RootCheck())
            }
            // Returning true marks the tapped item as selected in the bar.
            true
        }
    }

    /**
     * commit() is not immediate: the replacement runs on a later main-thread pass.
     */
    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
    }
}
