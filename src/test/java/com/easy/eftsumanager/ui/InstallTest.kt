/*
 * Tests the Installer screen and installerActivity against real folders under /data/adb/modules on
 * the host. It covers listing modules from their module.prop, deleting one after confirmation,
 * picking a zip through the document picker, installing it through the shell, refusing a zip
 * without an id, and the message after a denied storage permission. tearDown removes every file a
 * test made.
 */
package com.easy.eftsumanager.ui

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.easy.eftsumanager.R
import com.easy.eftsumanager.cleanMachine
import com.easy.eftsumanager.installerActivity
import com.easy.eftsumanager.launch
import com.easy.eftsumanager.machineFile
import com.easy.eftsumanager.restartWhileOpening
import com.easy.eftsumanager.settle
import com.easy.eftsumanager.texts
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class InstallTest {

    private val modules = "/data/adb/modules"

    @After
    fun tearDown() = cleanMachine()

    /**
     * Writes a module.prop with the id line first, followed by name, version and description.
     */
    private fun module(id: String, name: String, description: String) =
        machineFile("$modules/$id/module.prop", "id=$id\nname=$name\nversion=1\ndescription=$description\n")

    private fun zip(path: String, vararg entries: Pair<String, String>): File {
        // Created through machineFile so tearDown removes it; the stream then replaces its content
        // with the archive.
        val zip = machineFile(path, "")
        ZipOutputStream(zip.outputStream()).use { out ->
            for ((name, text) in entries) {
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
            }
        }
        return zip
    }

    /**
     * The screen's card list. Each card is expected to give its name and description text, then
     * "Delete module".
     */
    private fun list(activity: Activity) = activity.findViewById<LinearLayout>(R.id.installerLayout)

    @Test
    fun listsTheFoldersThatHoldModuleProp() {
        module("moduleA", "Module A", "needs a<b & c")
        module("moduleB", "Module B", "second")
        // Here the id comes after the name and there is no description, so the card shows "Module
        // C\n" with nothing after the break.
        machineFile("$modules/moduleC/module.prop", "name=Module C\nid=moduleC\n")
        // A folder without module.prop, which must not get a card.
        machineFile("$modules/notAModule/readme", "")

        val list = list(launch(R.id.navigationInstaller).get())

        // Expected in the order A, B, C, with the description's "<" and "&" shown as written.
        assertEquals(listOf("Module A\nneeds a<b & c", "Delete module", "Module B\nsecond", "Delete module",
            "Module C\n", "Delete module"), texts(list))
    }

    @Test
    fun aRestartDuringTheScanListsEachModuleOnce() {
        module("moduleA", "Module A", "first")
        module("moduleB", "Module B", "second")

        // The screen is restarted before its scan finishes, and each module must still appear
        // once.
        val list = list(restartWhileOpening(R.id.navigationInstaller).get())

        assertEquals(listOf("Module A\nfirst", "Delete module", "Module B\nsecond", "Delete module"), texts(list))
    }

    @Test
    fun saysSoWhenNoModuleIsInstalled() {
        // Only the empty modules folder, so the list must show the no-modules message alone.
        machineFile(modules)
        val activity = launch(R.id.navigationInstaller).get()

        assertEquals(listOf(activity.getString(R.string.no_installed_modules)), texts(list(activity)))
    }

    @Test
    fun deletingAModuleRemovesItsFolder() {
        // Keeps the module's folder, not its prop file, so the check covers the whole folder.
        val folder = module("moduleA", "Module A", "first").parentFile
        val list = list(launch(R.id.navigationInstaller).get())

        ((list.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The delete runs through the shell after the dialog's positive button, so settle waits
        // for it.
        settle()

        assertFalse(folder.exists())
        // Neither a card nor the no-modules message remains.
        assertEquals(0, list.childCount)
    }

    @Test
    fun aPickedZipIsInstalledAndListed() {
        machineFile(modules)
        val zip = zip("/sdcard/Download/picked.zip",
            "module.prop" to "id=picked\nname=Picked\ndescription=From the picker\n", "system/etc/picked.conf" to "on")
        // With the permission granted, tapping add opens the picker at once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val controller = launch(R.id.navigationInstaller)
        val activity = controller.get()
        // Taps add, takes the picker intent the screen started, and answers it with a document URI
        // whose id is encoded as one path segment.
        fun pick(document: String) {
            activity.findViewById<View>(R.id.addModuleButton).performClick()
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            val picked = Uri.parse("content://com.android.externalstorage.documents/document/" + Uri.encode(document))
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        }

        // A document that does not exist is answered with a message in the list, not an install.
        pick("primary:Download/missing.zip")
        assertEquals(listOf("Can not access the selected file"), texts(list(activity)))

        pick("primary:Download/picked.zip")
        val installer = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(installerActivity::class.java.name, installer.component?.className)
        // The document id "primary:Download/picked.zip" must reach installerActivity as the zip's
        // file path.
        assertEquals(zip.path, installer.getStringExtra("file"))

        // Built by hand from the captured intent, since Robolectric records started activities
        // without launching them.
        val output = Robolectric.buildActivity(installerActivity::class.java, installer).setup().get()
            .findViewById<View>(R.id.installerOutput)
        settle()
        // After settle, the first output text ends with the success line.
        assertTrue(texts(output)[0].endsWith("Module picked installed\n"))
        // Files below the zip's root land under the folder named by its id.
        assertEquals("on", File("$modules/picked/system/etc/picked.conf").readText())

        // After a restart, the Installer screen must list the new module.
        controller.pause().stop().start().resume()
        settle()
        assertEquals(listOf("Picked\nFrom the picker", "Delete module"), texts(list(activity)))
    }

    @Test
    fun aZipWithoutModulePropInstallsNothing() {
        machineFile(modules)
        // The zip's only entry is readme, so it has no id.
        val zip = zip("/sdcard/Download/plain.zip", "readme" to "no module here")
        val intent = Intent(RuntimeEnvironment.getApplication(), installerActivity::class.java).putExtra("file", zip.path)

        val output = Robolectric.buildActivity(installerActivity::class.java, intent).setup().get()
            .findViewById<View>(R.id.installerOutput)

        // No settle is needed: without an id, onCreate returns before any shell command.
        assertTrue(texts(output)[0].endsWith("nothing installed\n"))
        // The modules folder stays empty.
        assertArrayEquals(arrayOf<String>(), File(modules).list())
    }

    @Test
    fun aDeniedStoragePermissionIsShown() {
        val activity = launch(R.id.navigationInstaller).get()

        activity.findViewById<View>(R.id.addModuleButton).performClick()
        // Without the grant, tapping add requests the storage permission instead of opening the
        // picker.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        // The denial is delivered by calling the callback directly with the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))

        assertEquals(listOf(activity.getString(R.string.storage_permissions_needed)), texts(list(activity)))
    }
}
