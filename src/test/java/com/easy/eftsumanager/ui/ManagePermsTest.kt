/*
 * Tests the Permissions screen on a perms file written at permsPath on the host. It covers one
 * card per line with label, status and switch, a switch rewriting only its own line, delete
 * dropping the line and card even after a toggle, a restart while building, and the message for a
 * missing file.
 */
package com.easy.eftsumanager.ui

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.ViewGroup
import android.widget.LinearLayout
import app.supplier.ShellRunner
import com.easy.eftsumanager.R
import com.easy.eftsumanager.cleanMachine
import com.easy.eftsumanager.launch
import com.easy.eftsumanager.machineFile
import com.easy.eftsumanager.restartWhileOpening
import com.easy.eftsumanager.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ManagePermsTest {

    /**
     * The same path the app reads, so what a test writes is what the screen shows.
     */
    private val permsFile = File(ShellRunner().permsPath)

    @Before
    fun installTwoApps() {
        // Registers two packages with fixed uids and labels and maps each uid to its package name,
        // so a uid in the file resolves to a label.
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        for ((uid, label) in listOf(10100 to "Alpha", 10200 to "Beta")) {
            val name = "com.example." + label.lowercase()
            packageManager.installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; this.uid = uid; nonLocalizedLabel = label }
            })
            packageManager.setNameForUid(uid, name)
        }
    }

    @After
    fun tearDown() = cleanMachine()

    /**
     * The container the cards go into, the same one RemoveItemListener removes from.
     */
    private fun cards(activity: Activity) = activity.findViewById<LinearLayout>(R.id.permsGridLayout)

    /** The row of a card that holds its status, switch and delete button. */
    private fun controls(activity: Activity, card: Int) =
        ((cards(activity).getChildAt(card) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup

    private fun launchWithTwoEntries(): Activity {
        // Two lines, the first allowed and the second denied, each ending in "\n".
        machineFile(permsFile.path, "10100=always_allow\n10200=always_deny\n")
        return launch(R.id.navigationPermissions).get()
    }

    @Test
    fun listsOneCardPerLine() {
        val activity = launchWithTwoEntries()

        // Per card: label, status text, then the switch as [on] or [off].
        assertEquals(listOf("Alpha", "Allowed", "[on]", "Beta", "Denied", "[off]"), texts(cards(activity)))
    }

    @Test
    fun aRestartDuringTheBuildListsEachLineOnce() {
        machineFile(permsFile.path, "10100=always_allow\n10200=always_deny\n")

        val activity = restartWhileOpening(R.id.navigationPermissions).get()

        assertEquals(listOf("Alpha", "Allowed", "[on]", "Beta", "Denied", "[off]"), texts(cards(activity)))
    }

    @Test
    fun theSwitchRewritesOnlyItsLine() {
        val activity = launchWithTwoEntries()

        // Clicks Beta's switch, turning it from off to on.
        controls(activity, 1).getChildAt(1).performClick()

        // Only the second line changes; the first is kept as it was.
        assertEquals("10100=always_allow\n10200=always_allow\n", permsFile.readText())
        assertEquals(listOf("Alpha", "Allowed", "[on]", "Beta", "Allowed", "[on]"), texts(cards(activity)))
    }

    @Test
    fun removingDropsTheLineAndTheCardOfAToggledEntry() {
        val activity = launchWithTwoEntries()

        controls(activity, 1).getChildAt(1).performClick()
        // Child 3 of the row is the delete button. The line now reads always_allow after the
        // toggle, and removal must still find it by uid.
        controls(activity, 1).getChildAt(3).performClick()

        assertEquals("10100=always_allow\n", permsFile.readText())
        assertEquals(listOf("Alpha", "Allowed", "[on]"), texts(cards(activity)))
    }

    @Test
    fun aMissingFileShowsTheMessage() {
        // No file was written, so only the no-permissions message shows.
        val activity = launch(R.id.navigationPermissions).get()

        assertEquals(listOf(activity.getString(R.string.no_permissions_requested)), texts(cards(activity)))
    }
}
