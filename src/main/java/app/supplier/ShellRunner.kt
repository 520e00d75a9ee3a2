/*
 * Wraps root shell commands and package lookups for the screens. runCommand collects a process's
 * standard output and turns any failure into null, so callers choose between orEmpty and a text
 * check. appLabel and loadIcon ask the activity's package manager and fall back to the package
 * name or the default icon. permsPath is the uid file that the permission cards read and rewrite
 * directly.
 */
package app.supplier

import android.app.Activity
import android.content.pm.PackageManager
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs shell commands for the screens and looks up the apps named in the permissions file.
 */
class ShellRunner {

    /**
     * The "uid=state" file that the su keeps its answers in; the app reads and rewrites it.
     */
    val permsPath = "/data/data/com.easy.eftsumanager/files/perms"

    /**
     * Runs the command line as one process and returns its standard output, each line ending in
     * "\n", or null when the command can not be run. It runs on the IO dispatcher, so a slow root
     * shell does not freeze the screen.
     */
    suspend fun runCommand(command: String): String? = withContext(Dispatchers.IO) {
        try {
            // Runtime.exec with one string splits it on whitespace, so "su -c ls dir" reaches the
            // process as the four arguments su, -c, ls and dir.
            val process = Runtime.getRuntime().exec(command)
            val output = StringBuilder()
            // Output is read until the process closes it, and waitFor comes after that. The exit
            // status is never looked at, so a failing command that prints nothing returns an empty
            // string, not null.
            process.inputStream.bufferedReader().forEachLine { output.append(it).append("\n") }
            process.waitFor()
            output.toString()
        } catch (e: Exception) {
            // Null only when starting or reading the process throws, for example when the binary
            // can not be found.
            null
        }
    }

    /**
     * The app's label, or the package name itself when the package manager does not know it.
     */
    fun appLabel(activity: Activity, packageName: String?): String? {
        val packageManager = activity.packageManager
        return try {
            packageManager.getApplicationInfo(packageName ?: "", 0).loadLabel(packageManager).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            packageName
        }
    }

    /**
     * Shows the app's icon, or the system's default app icon for an unknown package.
     */
    fun loadIcon(activity: Activity, packageName: String?, imageView: ImageView) {
        val packageManager = activity.packageManager
        try {
            imageView.setImageDrawable(packageManager.getApplicationIcon(packageName ?: ""))
        } catch (e: PackageManager.NameNotFoundException) {
            imageView.setImageDrawable(packageManager.defaultActivityIcon)
        }
    }
}
