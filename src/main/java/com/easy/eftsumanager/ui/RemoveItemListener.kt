/*
 * Rewrites the permissions file in place, keeping every non-empty line whose uid differs, each
 * ending in "\n". It then removes the card view from the owning screen's permsGridLayout.
 */
package com.easy.eftsumanager.ui

import android.view.View
import android.widget.LinearLayout
import app.supplier.ShellRunner
import com.easy.eftsumanager.R
import java.io.File

/**
 * Click listener of a permission card's delete button: drops the line's uid from the permissions
 * file and its card from the list.
 */
class RemoveItemListener(
    id: Int,
    private val managePerms: ManagePerms,
    private val line: String,
    private val card: View
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // The text before the first "=", so "10200=always_deny" gives "10200".
        val uid = line.split("=")[0]
        val permsFile = File(ShellRunner().permsPath)
        // Without the file only the card goes.
        if (permsFile.exists()) {
            // Matched by uid, since the state may have been toggled since the card was built.
            permsFile.writeText(permsFile.readLines().filter { it.isNotEmpty() && it.split("=")[0] != uid }
                .joinToString("") { it + "\n" })
        }
        // requireView throws if the screen's view is gone, so this needs the screen to be shown.
        managePerms.requireView().findViewById<LinearLayout>(R.id.permsGridLayout).removeView(card)
    }
}
