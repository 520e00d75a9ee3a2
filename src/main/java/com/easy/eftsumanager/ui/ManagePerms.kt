/*
 * Lists each entry of a permissions file as a card and rewrites that file when an entry changes.
 * Each non-empty line of the file has the form uid=value. onStart reads the file on the main
 * thread, turns each uid into a package name, and builds a card with an icon, a label, a status
 * text, a switch and a delete button. The switch and the delete button hand this fragment, the raw
 * line and their views to RootToggleListener and RemoveItemListener. updatePermission rewrites the
 * whole file with one uid's value replaced, and showNoPermissions fills the list area when the
 * file is missing or empty.
 */
package com.easy.eftsumanager.ui

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.supplier.ShellRunner
import com.easy.eftsumanager.R
import androidx.cardview.widget.CardView
import java.io.File
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ManagePerms : Fragment() {

    /**
     * The list build started in onStart, cancelled in onStop.
     */
    private var build: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root: View = inflater.inflate(R.layout.fragment_manage_perms, container, false)
        return root
    }

    override fun onStop() {
        super.onStop()
        // onStart builds the list again, so a build cut short here adds no rows twice.
        build?.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        val alwaysAllow = "always_allow"
        val alwaysDeny = "always_deny"

        // The build runs in its own scope on the main thread, not in a lifecycle scope, so only
        // the cancel in onStop stops it, and requireView inside it needs the view to still exist.
        build = CoroutineScope(Dispatchers.Main).launch {
            // Clears rows left from an earlier build before adding new ones, so each restart shows
            // each entry once.
            requireView().findViewById<LinearLayout>(R.id.permsGridLayout).removeAllViews()

            val permsFile = ShellRunner().permsPath

            // A missing file and an empty file both lead to showNoPermissions; a file holding only
            // newlines passes this check but adds no rows, since blank lines are skipped below.
            if (File(permsFile).exists() && File(permsFile).readText().isNotEmpty()) {
                // Splitting on newline leaves an empty last element when the file ends with a
                // newline, as updatePermission writes it, and the isNotEmpty check skips it.
                for (pi in File(permsFile).readText().split("\n")) {

                    if (pi.isNotEmpty()) {

                        // Get package name
                        var packageName: String? = activity?.packageManager?.getNameForUid(pi.split("=")[0].toInt())

                        if (packageName.toString().contains("android.uid.shell")) {
                            packageName = "com.android.shell"
                        }

                        val packageInLinearLayout = LinearLayout(context)

                        //Create a TextView and LayoutParams (layout parameters): Width, Height
                        val appTextView = TextView(context)
                        val wrapRules = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        wrapRules.gravity = Gravity.CENTER_VERTICAL

                        //Add Content To The TextView
                        var appName = activity?.let { ShellRunner().appLabel(it, packageName) }
                        // appName is null when the fragment has no activity, and the TextView then
                        // shows empty text.
                        appTextView.setText(appName)
                        appTextView.setLayoutParams(wrapRules)

                        // Get Icon
                        val packIcon = ImageView(context)

                        activity?.let {
                            ShellRunner().loadIcon(it, packageName, packIcon)
                        }

                        // Layout params take pixels, so the icon is 120 by 120 px with 30 px side
                        // margins whatever the screen density.
                        val packLin = LinearLayout.LayoutParams(120, 120)
                        packLin.setMargins(30, 10, 30, 10)
                        packLin.gravity = Gravity.CENTER_VERTICAL
                        packIcon.layoutParams = packLin

                        // icon:app name linear layout
                        val ia = LinearLayout(context)
                        val layout_iaParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        layout_iaParams.setMargins(0,20,0,0)
                        ia.setOrientation(LinearLayout.HORIZONTAL)
                        ia.setLayoutParams(layout_iaParams)

                        ia.addView(packIcon)
                        ia.addView(appTextView)

                        val statusSpace = Space(context)
                        val statusSpaceLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        statusSpaceLayout.gravity = Gravity.CENTER_VERTICAL
                        statusSpaceLayout.weight = 1.0f
                        statusSpace.layoutParams = statusSpaceLayout

                        var switchTA: SwitchMaterial? = null

                        val statusText = TextView(context)

                        // Only the exact value always_allow counts as allowed and gets a checked
                        // switch; any other value after '=' shows the denied text with an
                        // unchecked switch.
                        if (pi.split("=")[1] == alwaysAllow) {

                            statusText.setText(R.string.root_always_allowed)
                            statusText.setTextColor(Color.parseColor("#00aa00"))
                            val statusTextLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                            statusTextLayout.gravity = Gravity.CENTER_VERTICAL
                            statusTextLayout.setMargins(40,0,40,0)
                            statusText.layoutParams = statusTextLayout

                            // switchTA stays null when the fragment has no context, and then no
                            // toggle listener is attached below.
                            switchTA = context?.let { SwitchMaterial(it) }
                            val switchTALayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                            switchTALayout.gravity = Gravity.CENTER
                            switchTA?.layoutParams = switchTALayout
                            switchTA?.setChecked(true)

                        } else {
                            statusText.setText(R.string.root_always_denied)
                            statusText.setTextColor(Color.parseColor("#ff0000"))
                            val statusTextLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                            statusTextLayout.gravity = Gravity.CENTER_VERTICAL
                            statusTextLayout.setMargins(40,0,40,0)
                            statusText.layoutParams = statusTextLayout

                            switchTA = context?.let { SwitchMaterial(it) }
                            val switchTALayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                            switchTALayout.gravity = Gravity.CENTER
                            switchTA?.layoutParams = switchTALayout
                        }

                        val ibutton = ImageButton(context)
                        var ibuttonLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        ibuttonLayout.gravity = Gravity.END
                        ibuttonLayout.setMargins(0,0,10,0)
                        ibuttonLayout.weight = 0.0f
                        ibutton.setImageResource(android.R.drawable.ic_menu_delete)
                        ibutton.layoutParams = ibuttonLayout
                        ibutton.setBackground(null)

                        // wSpace takes the spare width of the row (weight 1), which pushes the
                        // delete button to the right end.
                        val wSpace = Space(context)
                        var wSpaceLineP = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        wSpaceLineP.weight = 1.0f
                        wSpace.layoutParams = wSpaceLineP

                        val contentIcons = LinearLayout(context)
                        contentIcons.addView(statusText)
                        contentIcons.addView(switchTA)
                        contentIcons.addView(wSpace)
                        contentIcons.addView(ibutton)

                        // Add the Views to the Vertical Linear Layout
                        packageInLinearLayout.setOrientation(LinearLayout.VERTICAL)
                        packageInLinearLayout.addView(ia)
                        packageInLinearLayout.addView(contentIcons)

                        val tab2Layout = requireView().findViewById<ViewGroup>(R.id.permsGridLayout)

                        // The card takes the container's context, while the other views take the
                        // fragment's context.
                        val card = CardView(tab2Layout.context)
                        card.addView(packageInLinearLayout)

                        val cardLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        cardLayout.setMargins(10,20,10,20)
                        card.layoutParams = cardLayout

                        // Both listeners get this fragment, the raw line pi rather than its parsed
                        // parts, and the views they act on.
                        ibutton.setOnClickListener(RemoveItemListener(1,this@ManagePerms,pi,card))

                        if (switchTA != null) {
                            switchTA.setOnClickListener(RootToggleListener(1,this@ManagePerms, switchTA, pi, statusText))
                        }

                        requireView().findViewById<LinearLayout>(R.id.permsGridLayout).addView(card)

                        // Pauses 20 ms after each card, so rows appear one by one, other
                        // main-thread work gets a turn, and a cancel from onStop takes effect at
                        // this point.
                        delay(20)
                    }
                }

            } else {
                showNoPermissions()
            }
        }
    }

    fun updatePermission(uid: String, perms: String) {
        if (File(ShellRunner().permsPath).exists()) {
            var pNew = ""
            for (pi in File(ShellRunner().permsPath).readText().split("\n")) {
                if (pi.isNotEmpty()) {
                    var piUID = pi.split("=")[0]
                    var piPERMS = pi.split("=")[1]
                    if (piUID == uid) {
                        pNew += (piUID + "=" + perms + "\n")
                    } else {
                        pNew += (piUID + "=" + piPERMS + "\n")
                    }
                }
            }
            // update file
            File(ShellRunner().permsPath).delete()
            // The file is deleted and created again before the new text is written, so between
            // these steps it is absent or empty.
            File(ShellRunner().permsPath).createNewFile()
            File(ShellRunner().permsPath).writeText(pNew)
        }
    }

    /**
     * Shows a centred message in the list container instead of rows, and gives the container
     * FrameLayout params that match the parent's width.
     */
    fun showNoPermissions() {
        val statusText = TextView(requireView().findViewById<LinearLayout>(R.id.permsGridLayout).context)

        // LinearLayout params, because the TextView is added to the LinearLayout container.
        val rulesFrameLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        rulesFrameLayout.gravity = Gravity.CENTER

        statusText.setText(R.string.no_permissions_requested)
        statusText.setTextColor(Color.parseColor("#000000"))
        statusText.setTextSize(18f)
        statusText.setGravity(Gravity.CENTER)
        statusText.layoutParams = rulesFrameLayout

        val wrapRules = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        wrapRules.gravity = Gravity.CENTER

        requireView().findViewById<LinearLayout>(R.id.permsGridLayout).layoutParams = wrapRules

        requireView().findViewById<LinearLayout>(R.id.permsGridLayout).addView(statusText)
    }
}
