/*
 * Writes the new state through ManagePerms.updatePermission, then sets the card's status text and
 * color to match without rebuilding the card.
 */
package com.easy.eftsumanager.ui

import android.graphics.Color
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.easy.eftsumanager.R

/**
 * Click listener of a permission card's switch: checked allows the line's uid root, unchecked
 * denies it, and the status text follows.
 */
class RootToggleListener(
    id: Int,
    private val managePerms: ManagePerms,
    private val switch: CompoundButton,
    private val line: String,
    private val statusText: TextView
) : View.OnClickListener {

    override fun onClick(view: View?) {
        val uid = line.split("=")[0]
        // A CompoundButton toggles itself before calling its click listener, so isChecked is
        // already the new state: tapping an off switch takes the allow branch.
        if (switch.isChecked) {
            managePerms.updatePermission(uid, "always_allow")
            statusText.setText(R.string.root_always_allowed)
            statusText.setTextColor(Color.parseColor("#00aa00"))
        } else {
            managePerms.updatePermission(uid, "always_deny")
            statusText.setText(R.string.root_always_denied)
            statusText.setTextColor(Color.parseColor("#ff0000"))
        }
    }
}
