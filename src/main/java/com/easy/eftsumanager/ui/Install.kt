/*
 * Lists the modules kept as folders under /data/adb/modules as cards with a delete action, and
 * hands a file the user picks to installerActivity. onStart wires the add button, which checks the
 * storage permission and then opens the picker. It also launches a main-dispatcher coroutine that
 * checks su output, reads each module folder's module.prop through root shell commands and adds
 * one card per module to installerLayout; onStop cancels that coroutine. The picker answers in
 * onActivityResult with request code 2, and the permission request answers in
 * onRequestPermissionsResult with code 1. installerLayout is the shared display: each message path
 * clears it and leaves a single TextView.
 */
package com.easy.eftsumanager.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import app.supplier.ShellRunner
import com.easy.eftsumanager.R
import com.easy.eftsumanager.installerActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

class Install : Fragment() {

    /**
     * The module scan started in onStart, cancelled in onStop.
     */
    private var scan: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_install, container, false)
    }

    override fun onStart() {
        super.onStart()

        // The listener is set again on every onStart. Setting it replaces the earlier one, so only
        // one listener is ever attached.
        requireView().findViewById<FloatingActionButton>(R.id.addModuleButton).setOnClickListener {
            // Runtime permission checks exist only from API 23 (M). Older versions open the picker
            // directly. Request code 1 must match the check in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (activity?.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED){
                    launchFilePicker()
                }else{
                    requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),1)
                }
            }else{
                 launchFilePicker()

            }

        }

        // The coroutine runs on the main dispatcher so it can touch views directly. A cancel from
        // onStop takes effect at a suspension point such as the delay(20) after each card.
        scan = CoroutineScope(Dispatchers.Main).launch {

            val shell = ShellRunner()
            // Both checks must pass: the output of "su -v" must contain "EFTSU" and the output of
            // "su -c id" must contain "root". If either fails, the layout is replaced by the red
            // root-required message and the scan ends.
            if (!(shell.runCommand("su -v").toString().contains("EFTSU")) || !(shell.runCommand("su -c id").toString().contains("root"))){
                val txtvw = TextView(activity)
                txtvw.setText(R.string.device_must_rooted)
                txtvw.setTextColor(Color.parseColor("#ff0000"))
                txtvw.textSize = 18.0f
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                params.gravity = Gravity.CENTER

                txtvw.layoutParams = params

                requireView().findViewById<LinearLayout>(R.id.installerLayout).removeAllViews()

                requireView().findViewById<LinearLayout>(R.id.installerLayout).gravity = Gravity.CENTER
                requireView().findViewById<LinearLayout>(R.id.installerLayout).addView(txtvw)

                return@launch
            }else{

                // Clearing first means the cards never stack under whatever an earlier scan or
                // message left in the layout.
                requireView().findViewById<LinearLayout>(R.id.installerLayout).removeAllViews()


                // get the list of modules installed under /data/adb
                // /data/adb/modules

                val adbDir = "/data/adb"
                val modulePropFile = "module.prop"

                // This is a substring test on the listing of /data/adb. Any entry name containing
                // "modules" lets the scan go on to list the modules folder.
                if(ShellRunner().runCommand("su -c ls /data/adb").toString().contains("modules")) {
                    if (! ShellRunner().runCommand("su -c ls /data/adb/modules").toString().isNullOrEmpty()){
                    // The folder is listed a second time here and split on newlines. A trailing
                    // newline leaves an empty last entry, which the check below skips; for
                    // example, "a\nb\n" gives ["a", "b", ""].
                    val listOfModules = ShellRunner().runCommand("su -c ls /data/adb/modules").toString().split("\n")
                    for (moduleId in listOfModules) {
                        if (moduleId.isNotEmpty()) {
                            val fullPathOfModule = "$adbDir/modules/$moduleId"
                            // get if the moduleDir contains module.prop with ls command
                            // if contains module.prop then get the name and description of the module
                            val listFileInModuleDir = ShellRunner().runCommand("su -c ls $fullPathOfModule").toString()
                            // This is also a substring test on the folder listing. A folder
                            // without module.prop adds no card.
                            if (listFileInModuleDir.contains(modulePropFile)) {
                                val modulePropFileContent =
                                    "\n" + ShellRunner().runCommand("su -c cat $fullPathOfModule/$modulePropFile").toString()
                                // The name is the text after the first "\nname=", up to the end of
                                // that line; the "\n" put in front lets a first line match too. The
                                // description below is taken the same way. A missing line gives "".
                                val moduleName =
                                    modulePropFileContent.split("\nname=").getOrElse(1) { "" }.split("\n")[0]
                                // For content "id=x\nname=Foo\ndescription=Bar baz", index 1 of
                                // the split on "\ndescription=" is "Bar baz", and its first line
                                // becomes the description.
                                val moduleDescription = modulePropFileContent.split("\ndescription=").getOrElse(1) { "" }.split("\n")[0]


                                // vertical layout holding the texts of one module
                                val parentCard  = LinearLayout(context)

                                // One TextView carries the bold name, a line break and the
                                // description, in that order.
                                val moduleInfo = TextView(context)
                                val paramsModulText = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT)
                                paramsModulText.gravity = Gravity.CENTER_VERTICAL
                                // setMargins takes pixels, so these offsets do not scale with
                                // screen density.
                                paramsModulText.setMargins(20,20,0,0)


                                // The name and description are escaped before they go into the
                                // HTML markup, so they show as written.
                                moduleInfo.append(HtmlCompat.fromHtml("<b><font color='black'>" + TextUtils.htmlEncode(moduleName) + "</font></b>", HtmlCompat.FROM_HTML_MODE_LEGACY))
                                moduleInfo.append("\n")
                                moduleInfo.append(HtmlCompat.fromHtml("<font>" + TextUtils.htmlEncode(moduleDescription) + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY))
                                moduleInfo.layoutParams = paramsModulText

                                //space in linear layout
                                val space = Space(context)
                                val spaceparams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT)
                                spaceparams.gravity = Gravity.CENTER_HORIZONTAL
                                spaceparams.weight = 1.0f
                                space.layoutParams = spaceparams


                                val deleteModule = TextView(context)
                                val paramsDeleteText = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT)
                                // END gravity places the delete text at the right edge of the
                                // vertical parentCard.
                                paramsDeleteText.gravity = Gravity.END
                                paramsDeleteText.setMargins(40,0,40,20)
                                paramsDeleteText.weight = 1.0f
                                deleteModule.setText(R.string.delete_module)
                                deleteModule.setTextColor(Color.parseColor("#ff0000"))
                                deleteModule.isClickable = true


                                deleteModule.layoutParams = paramsDeleteText


                                parentCard.orientation = LinearLayout.VERTICAL

                                parentCard.addView(moduleInfo)

                                parentCard.addView(deleteModule)
                                // card wrapping the module entry
                                val columnCard = CardView(requireView().findViewById<LinearLayout>(R.id.installerLayout).context)
                                columnCard.addView(parentCard)
                                val parmsParentCard = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                parmsParentCard.setMargins(20, 20, 20, 20)
                                columnCard.layoutParams = parmsParentCard

                                // set onclick for deleteModule
                                deleteModule.setOnClickListener {
                                    // create a confirm dialog
                                    val builder = AlertDialog.Builder(requireContext())
                                    // The lambda captures fullPathOfModule and columnCard from
                                    // this loop pass, so each card's dialog deletes only its own
                                    // folder and card.
                                    builder.setTitle(R.string.delete_module)
                                    // Confirming removes the module's folder, on the IO dispatcher, and its card.
                                    builder.setPositiveButton(android.R.string.ok) { _, _ ->
                                        CoroutineScope(Dispatchers.IO).launch { ShellRunner().runCommand("su -c rm -rf $fullPathOfModule") }
                                        // The card is removed at once, without waiting for the rm
                                        // coroutine on the IO dispatcher to finish.
                                        requireView().findViewById<LinearLayout>(R.id.installerLayout).removeView(columnCard)
                                    }
                                    builder.setNegativeButton(android.R.string.cancel) { _, _ -> }
                                    builder.show()
                                }

                                requireView().findViewById<LinearLayout>(R.id.installerLayout).addView(columnCard)
                                // The short pause suspends the coroutine after each card. It frees
                                // the main thread between cards and gives onStop's cancel a point
                                // to take effect.
                                delay(20)
                            }
                        }
                    }
                    // show a message if no module was listed
                    if (requireView().findViewById<LinearLayout>(R.id.installerLayout).childCount == 0) {
                        // installerLayout was cleared before the loop, so a child count of zero
                        // means no listed folder held module.prop.
                        showNoModulesMessage()
                        return@launch
                    }else{
                        return@launch
                    }
                }else{
                    // The listing of the modules folder came back empty.
                    showNoModulesMessage()
                    return@launch
                }
                }else{
                    // No entry of /data/adb contained "modules".
                    showNoModulesMessage()
                    return@launch
                }


            }
        }
    }


    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Code 2 comes from launchFilePicker. A cancelled pick or any other request code is
        // ignored.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK){
               val uri = data?.data
            // Example: the URI path "/document/primary:Download/m.zip" becomes
            // "/primary:Download/m.zip", then "/sdcard:Download/m.zip", then
            // "/sdcard/Download/m.zip". A null URI turns into the string "null".
            val filePath = uri?.path.toString().replace("/document","").replace("/primary:","/sdcard:").replace(":","/")
            // Existence is the only check made before the path is handed on.
            if(File(filePath).exists()){
                    val intent = Intent(context, installerActivity::class.java)
                    intent.putExtra("file", filePath)
                    // The path travels under the extra key "file".
                    startActivityForResult(intent,-1)

            }else{
                // The message replaces everything in installerLayout, including any module cards.
                val txtvw = TextView(activity)
                txtvw.text = "Can not access the selected file"
                txtvw.setTextColor(Color.parseColor("#ff0000"))
                txtvw.textSize = 18.0f
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                params.gravity = Gravity.CENTER_HORIZONTAL

                txtvw.layoutParams = params

                requireView().findViewById<LinearLayout>(R.id.installerLayout).removeAllViews()

                requireView().findViewById<LinearLayout>(R.id.installerLayout).addView(txtvw)
            }



        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == 1){
            // Only the first result is read, since request code 1 asks for a single permission. An
            // interrupted request has none and counts as denied.
            if (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED){
                launchFilePicker()
            }else{
                val txtvw = TextView(activity)
                txtvw.setText(R.string.storage_permissions_needed)
                txtvw.setTextColor(Color.parseColor("#ff0000"))
                txtvw.textSize = 18.0f
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                params.gravity = Gravity.CENTER

                txtvw.layoutParams = params

                requireView().findViewById<LinearLayout>(R.id.installerLayout).removeAllViews()

                // These FrameLayout params replace installerLayout's own params, giving it full
                // width, wrapped height and centre gravity so the message sits centred.
                val linparams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT)
                linparams.gravity = Gravity.CENTER
                requireView().findViewById<LinearLayout>(R.id.installerLayout).addView(txtvw)
                requireView().findViewById<LinearLayout>(R.id.installerLayout).layoutParams  = linparams
            }
        }
    }

    /**
     * The intent accepts any MIME type through ACTION_GET_CONTENT and is wrapped in a chooser.
     * Request code 2 is what onActivityResult checks.
     */
    fun launchFilePicker(){
        val intent = Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT)
        startActivityForResult(Intent.createChooser(intent, "Select a file"), 2)
    }

    /**
     * Three outcomes of the scan in onStart use this method. It clears installerLayout, adds one
     * black message and re-centres the layout with the same FrameLayout params used on permission
     * denial.
     */
    fun showNoModulesMessage(){
        val txtvw = TextView(activity)
        txtvw.setText(R.string.no_installed_modules)
        txtvw.setTextColor(Color.parseColor("#000000"))
        txtvw.textSize = 18.0f
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER

        txtvw.layoutParams = params

        requireView().findViewById<LinearLayout>(R.id.installerLayout).removeAllViews()

        requireView().findViewById<LinearLayout>(R.id.installerLayout).addView(txtvw)

        // set params to installerLayout
        val linparams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT)
        linparams.gravity = Gravity.CENTER
        requireView().findViewById<LinearLayout>(R.id.installerLayout).layoutParams  = linparams
    }

    override fun onStop() {
        super.onStop()
        // onStart scans again, so a scan cut short here adds no cards twice.
        scan?.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
