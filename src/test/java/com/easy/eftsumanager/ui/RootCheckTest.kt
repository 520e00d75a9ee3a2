/*
 * Checks the Home screen's device and root fields against fixed texts, each device line ending in
 * a line break, with the rooted status shown in green.
 */
package com.easy.eftsumanager.ui

import android.graphics.Color
import android.widget.TextView
import com.easy.eftsumanager.R
import com.easy.eftsumanager.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RootCheckTest {

    @Test
    fun showsTheStandInPhoneAndItsRoot() {
        val activity = launch(R.id.navigationHome).get()
        fun view(id: Int) = activity.findViewById<TextView>(id)

        assertEquals("Stand-in Phone\n", view(R.id.devModel).text.toString())
        assertEquals("STANDIN.261216.001\n", view(R.id.devFirmware).text.toString())
        assertEquals("15\n", view(R.id.androidVersion).text.toString())
        assertEquals(activity.getString(R.string.status_rooted), view(R.id.rootStatusID).text.toString())
        // The same color the permission cards use for an allowed uid.
        assertEquals(Color.parseColor("#00aa00"), view(R.id.rootStatusID).currentTextColor)
        assertEquals("1.0:EFTSU\n", view(R.id.rootVersionID).text.toString())
    }
}
