/*
 * Reads module.prop from the zip before touching the device. Without an id it stops with a
 * message; otherwise it creates the module folder, unzips over it and checks for module.prop
 * there, appending each command's output to installerOutput in order.
 */
package com.easy.eftsumanager

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.supplier.ShellRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.zip.ZipFile

/**
 * Installs the module zip named by the extra "file" into /data/adb/modules/<id> through the root
 * shell, the id taken from the zip's module.prop, and shows what happened.
 */
class installerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installer)
        val output = findViewById<TextView>(R.id.installerOutput)
        val file = intent.getStringExtra("file").toString()
        output.append("Installing $file\n")

        val moduleProp = try {
            // use closes the zip also on failure. A zip without module.prop gives null, and an
            // unreadable file is caught below, so both end in the no-id message.
            ZipFile(file).use { zip -> zip.getEntry("module.prop")?.let { zip.getInputStream(it).reader().readText() } }
        } catch (e: Exception) {
            null
        }
        // The first line starting "id=" wins and only its first "=" splits, so
        // "name=Picked\nid=picked\n" gives "picked" and "id=a=b" gives "a=b"; spaces around it are
        // trimmed.
        val moduleId = moduleProp?.lines()?.firstOrNull { it.startsWith("id=") }?.substringAfter("=")?.trim()
        if (moduleId.isNullOrEmpty()) {
            output.append("No module.prop with an id in this zip, nothing installed\n")
            return
        }

        // Named by the zip's own id, so a later zip of the same module unzips into the same folder
        // and -o overwrites its files.
        val moduleDir = "/data/adb/modules/$moduleId"
        val shell = ShellRunner()
        // Launched on Main so the appends happen on the UI thread. Each runCommand suspends onto
        // IO and resumes here, so the three commands run one after another.
        CoroutineScope(Dispatchers.Main).launch {
            output.append(shell.runCommand("su -c mkdir -p $moduleDir").orEmpty())
            output.append(shell.runCommand("su -c unzip -o $file -d $moduleDir").orEmpty())
            // A failed ls returns null, whose toString is "null", so that case also reports
            // failure.
            if (shell.runCommand("su -c ls $moduleDir").toString().contains("module.prop")) {
                output.append("Module $moduleId installed\n")
            } else {
                output.append("Installing module $moduleId failed\n")
            }
        }
    }
}
