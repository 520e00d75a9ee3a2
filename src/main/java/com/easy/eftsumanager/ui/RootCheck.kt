/*
 * Shows the device model, firmware, Android version and root status in the home layout. onStart
 * launches a main-thread coroutine that fills three TextViews from getprop commands run through
 * ShellRunner.runCommand, then runs su -v and colours the status from its output. The short delays
 * between steps spread the work over several main-thread turns and give the cancel in onStop
 * points where it takes effect. Root keeps the inflated view so the coroutine can look up its
 * TextViews.
 */
package com.easy.eftsumanager.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.supplier.ShellRunner
import com.easy.eftsumanager.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RootCheck : Fragment() {

    /**
     * Set in onCreateView, which the fragment lifecycle runs before onStart, where the coroutine
     * reads it.
     */
    lateinit var Root: View

    /**
     * The checks started in onStart, cancelled in onStop.
     */
    private var checks: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root: View = inflater.inflate(R.layout.fragment_home, container, false)
        Root = root
        return root
    }

    override fun onStop() {
        super.onStop()
        // onStart runs the checks again.
        checks?.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        checks = CoroutineScope(Dispatchers.Main).launch {

            delay(50)

            val devModelText = Root.findViewById<TextView>(R.id.devModel)
            val devFirmwareText = Root.findViewById<TextView>(R.id.devFirmware)
            val androidVersionText = Root.findViewById<TextView>(R.id.androidVersion)

            val rootIsSuText = Root.findViewById<TextView>(R.id.rootStatusID)
            val rootVersionText = Root.findViewById<TextView>(R.id.rootVersionID)

            devModelText.setText(ShellRunner().runCommand("getprop ro.product.model"))

            delay(50)

            devFirmwareText.setText(ShellRunner().runCommand("getprop ro.build.display.id"))

            delay(50)
            androidVersionText.setText(ShellRunner().runCommand("getprop ro.build.version.release"))

            delay(50)
            // Check root / version
            val suVersion = ShellRunner().runCommand("su -v").toString()
            // Root counts as present only when the su -v output contains EFTSU; any other output,
            // including a null result that toString turns into the text null, shows not rooted and
            // clears the version text.
            if (!suVersion.contains("EFTSU")) {

                rootIsSuText.setText(R.string.status_not_rooted)
                delay(50)
                rootIsSuText.setTextColor(Color.parseColor("#ff0000"))
                rootVersionText.setText("")

            } else {
                rootIsSuText.setText(R.string.status_rooted)
                delay(50)
                rootIsSuText.setTextColor(Color.parseColor("#00aa00"))
                // The whole su -v output is shown as the version, unparsed.
                rootVersionText.setText(suVersion)
                rootVersionText.setTextColor(Color.parseColor("#00aa00"))
            }
        }
    }
}
