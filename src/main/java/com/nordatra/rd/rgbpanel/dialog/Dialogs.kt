/*
 * Builds and shows the app's modal dialogs through one shared LoadingDialog kept in the companion
 * object. Every show method first dismisses whatever dialog is current, then creates a new one,
 * configures it, shows it and returns it. In the save dialog, the save-as button checks whether
 * the named CSV file exists: it either writes it through saveConfig or reveals an append button,
 * which later writes to the name it recorded. The progress dialog publishes its bar in progressBar
 * so callers can move it while the dialog shows.
 */
package com.nordatra.rd.rgbpanel.dialog

import android.content.Context
import android.graphics.Color
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.nordatra.ios.ui.LoadingDialog
import com.nordatra.rd.rgbpanel.MainActivity
import com.nordatra.rd.rgbpanel.R
import com.nordatra.rd.rgbpanel.ViewIds
import com.nordatra.rd.rgbpanel.ble.BleConnection
import java.io.File

class Dialogs {

    companion object {
        /**
         * Holds the one dialog on screen. DismissListener, ChainedClickListener and saveConfig act
         * on whatever is stored here when they run, not on the dialog they were attached to.
         */
        private var currentDialog: LoadingDialog? = null
        /**
         * Only showProgress assigns this, and it replaces the bar on each call; nothing clears it
         * when the dialog goes away.
         */
        var progressBar: ProgressBar? = null

        // Convenience method for a dialog with just a title, message, and OK button.
        fun showMessage(activity: AppCompatActivity, title: String,
                        message: String): LoadingDialog? {
            // A null listener means the OK button only dismisses the dialog.
            return showMessageWithListener(activity, title, message, null)
        }

        /**
         * Stateless singleton used as the Cancel button of a dismissible progress dialog.
         */
        private object DismissListener :
            LoadingDialog.OnButtonClickListener {

            override fun onClick(view: View) {
                currentDialog?.dismiss()
            }
        }

        /**
         * The dismissal runs before the wrapped listener, so that listener may open a new dialog
         * without it being closed by this click.
         */
        private class ChainedClickListener(
            private val listener: LoadingDialog.OnButtonClickListener?
        ) :
            LoadingDialog.OnButtonClickListener {
            override fun onClick(view: View) {
                // Dismiss the dialog and call the listener that was passed to us.
                currentDialog?.dismiss()
                listener?.onClick(view)
            }
        }

        private class AppendClickListener(
            private val layout: LinearLayout,
            private val packageName: String,
            private val folderName: String,
            private val bleController: BleConnection
        ) : View.OnClickListener {
            /**
             * The append button only becomes visible after SaveClickListener found an existing
             * file, so the folders already exist. It writes to the name that was found then, kept
             * in its tag, even if the name field has been edited since.
             */
            override fun onClick(v: View?) {
                val fileName = v?.tag as String
                // Rebuilds the same path SaveClickListener checked; for the tag "red" this is
                // <external storage>/Android/data/<package>/Recipe/red.csv.
                val filePath = Environment.getExternalStorageDirectory()
                    .toString() + "/Android/data/" + packageName + "/" + folderName + "/" + fileName + ".csv"
                saveConfig(layout, bleController, filePath)
            }
        }
        private class SaveClickListener(
            private val layout: LinearLayout,
            private val packageName: String,
            private val folderName: String,
            private val bleController: BleConnection
        ) : View.OnClickListener {
            /**
             * An empty name only shows the hint toast and writes nothing. A name made only of
             * spaces is not empty, so it is used as typed.
             */
            override fun onClick(v: View?) {
                // get file name
                val fileName = layout.findViewById<EditText>(ViewIds.menu_save_editText).text.toString()
                if (fileName.length == 0) {
                    val toast = Toast.makeText(layout.context,
                        layout.resources.getString(R.string.save_config_edit_hint),
                        Toast.LENGTH_SHORT)
                    toast.show()
                }
                else {
                    // Create app folder
                    val appFolderPath: String = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + packageName
                    // File.mkdir creates only the last path segment, so the app folder must be
                    // made before the Recipe folder. It returns false for a folder that already
                    // exists, and that result is ignored.
                    File(appFolderPath).mkdir()
                    // Create recipe folder
                    val recipeFolderPath: String = "$appFolderPath/$folderName"
                    File(recipeFolderPath).mkdir()
                    // check if the file already exists
                    val filePath: String = "$recipeFolderPath/$fileName.csv"
                    // An existing file is not overwritten here: the dialog stays open, asks the
                    // user, and shows the append button. Pressing save-as again with the same name
                    // repeats this prompt.
                    if (File(filePath).exists()) {
                        // update prompt and buttons
                        layout.findViewById<TextView>(ViewIds.menu_save_message_text).text = fileName +
                                " " + layout.resources.getString(R.string.save_config_msg_file_exist)
                        layout.findViewById<Button>(ViewIds.menu_save_btn_append).visibility = View.VISIBLE
                        // The append button reads this tag as the file name, so it must be set
                        // before the button can be clicked.
                        layout.findViewById<Button>(ViewIds.menu_save_btn_append).tag = fileName
                        layout.findViewById<Button>(ViewIds.menu_save_btn_SaveAs).setText(R.string.save_as)
                    }
                    else {
                        // A new name is written directly, which also closes the dialog.
                        saveConfig(layout, bleController, filePath)
                    }
                }
            }
        }

        // Display a message with an OK button. The given listener will be invoked
        // when the user clicks on the OK button.
        fun showMessageWithListener(activity: AppCompatActivity, title: String,
                                    message: String,
                                    listener: LoadingDialog.OnButtonClickListener?): LoadingDialog? {
            // Replacing currentDialog without dismissing it first would leave the old dialog on
            // screen with nothing referring to it.
            currentDialog?.dismiss()
            currentDialog = LoadingDialog(activity)
            currentDialog?.setTitle(title)
            currentDialog?.setMessage(message)
            // The OK button always goes through ChainedClickListener, so clicking it closes the
            // dialog even when listener is null.
            currentDialog?.addButton("OK", ChainedClickListener(listener))
            currentDialog?.show()
            return currentDialog
        }

        // Display a progress dialog.
        fun showProgress(activity: AppCompatActivity, title: String,
                         message: String, dismissible: Boolean,
                         isCircleIndicator: Boolean = true  ): LoadingDialog? {
            currentDialog?.dismiss()
            currentDialog = LoadingDialog(activity)
            currentDialog?.setTitle(title)
            currentDialog?.setMessage(message)
            currentDialog?.setCancelable(false)
            currentDialog?.setBackgroundColor(Color.parseColor("#aa000000"))
            currentDialog?.setTitleColor(Color.WHITE)
            currentDialog?.setMessageColor(Color.WHITE)
            currentDialog?.setUseCustomColors(true)

            // Only a dismissible dialog gets a Cancel button. Back-press and outside-touch
            // cancelling are switched off in both branches.
            if (dismissible) {
                currentDialog?.addButton("Cancel", DismissListener)
            }
            else {
                currentDialog?.setCancelable(false)
                currentDialog?.setCanceledOnTouchOutside(false)
            }

            // init layout for progressbar
            val dialogLayout = RelativeLayout(activity)
            val size     :Int

            // The circle style draws a 40dp indeterminate spinner. The other style draws a 100dp
            // horizontal bar that starts at 0 and is meant to be advanced through progressBar.
            if (isCircleIndicator) {
                size         = DisplayUtil.converter.dpToPx(activity, 40)
                progressBar  = ProgressBar(activity, null, android.R.attr.progressBarStyleSmall)
            }
            else {
                size         = DisplayUtil.converter.dpToPx(activity, 100)
                progressBar  = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
            }
            progressBar?.setProgress(0)
            progressBar?.isIndeterminate = isCircleIndicator
            // The MULTIPLY filter with white tints both drawables. Either drawable may be null, so
            // each call is guarded.
            progressBar?.progressDrawable?.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.MULTIPLY)
            progressBar?.indeterminateDrawable?.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.MULTIPLY)
            // The bar is placed in a size-by-size box centered in a RelativeLayout, which becomes
            // the dialog's content view.
            val progressBarLayout = RelativeLayout.LayoutParams(size, size)
            progressBarLayout.addRule(RelativeLayout.CENTER_IN_PARENT)
            dialogLayout.addView(progressBar, progressBarLayout)
            currentDialog?.setContentView(dialogLayout)

            currentDialog?.show()
            return currentDialog
        }


        // Menu function
        // Menu save
        fun saveConfig(v: View, bleController: BleConnection, filePath: String) {
            // names and floatValues must both reach index 16, and each non-null float entry needs
            // at least three values. Index 0 is never written.
            val names = bleController.getNames()
            val floatValues = bleController.getFloatValues()
            var csvString = "Mode,Parameter1,Parameter2,Parameter3,"
            csvString += "\n"
            for (i in 1..16) {
                var queried: FloatArray = floatArrayOf(0.toFloat(), 0.toFloat(), 0.toFloat())
                // A null value or the name "NA" writes zeros, but the name itself is still
                // written. For example, entry 5 named "NA" becomes "NA,0.0,0.0,0.0,".
                if (floatValues[i] != null && names[i] != "NA" ) {
                    queried = floatValues[i]!!
                }
                csvString += names[i] + ","
                // Each row is the name and three floats, each followed by a comma. For example,
                // "Fade" with [1.0, 0.5, 2.0] gives "Fade,1.0,0.5,2.0,".
                csvString += "${queried[0]},${queried[1]},${queried[2]},"
                csvString += "\n"
            }
            // writeText replaces any existing content of the file. If the write throws, the toast,
            // button reset and close below do not run.
            File(filePath).writeText(csvString)
            val toast = Toast.makeText(v.context, v.resources.getString(R.string.save_config_toast_successful), Toast.LENGTH_SHORT)
            toast.show()
            // update buttons
            v.findViewById<Button>(ViewIds.menu_save_btn_append).visibility = View.GONE
            v.findViewById<Button>(ViewIds.menu_save_btn_SaveAs).setText(R.string.save)
            // close the dialog
            currentDialog?.close()
        }

        /**
         * Builds the save-configuration dialog from the menu_save layout. The dialog can be
         * cancelled by back-press or by touching outside it.
         */
        fun showSaveDialog(activity: AppCompatActivity, bleController: BleConnection): LoadingDialog? {
            currentDialog?.dismiss()
            currentDialog = LoadingDialog(activity)
            currentDialog?.setTitle("")
            currentDialog?.setMessage("")
            currentDialog?.setCancelable(true)
            currentDialog?.setBackgroundColor(Color.parseColor("#aa000000"))
            currentDialog?.setTitleColor(Color.WHITE)
            currentDialog?.setMessageColor(Color.WHITE)
            currentDialog?.setUseCustomColors(true)
            currentDialog?.setCanceledOnTouchOutside(true)
            // init view
            var mainLayout: LinearLayout = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                    as LayoutInflater).inflate(R.layout.menu_save, null) as LinearLayout
            mainLayout.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // The append button starts hidden; SaveClickListener reveals it only after it finds an
            // existing file.
            mainLayout.findViewById<Button>(ViewIds.menu_save_btn_append).visibility = View.GONE
            // Listener info
            val packageName = mainLayout.context.applicationContext.packageName.toString()
            val folderName = "Recipe"
            mainLayout.findViewById<Button>(ViewIds.menu_save_btn_SaveAs).setOnClickListener(
                SaveClickListener(mainLayout, packageName, folderName, bleController)
            )
            mainLayout.findViewById<Button>(ViewIds.menu_save_btn_append).setOnClickListener(
                AppendClickListener(mainLayout, packageName, folderName, bleController)
            )
            // show the dialog
            currentDialog?.setContentView(mainLayout)
            currentDialog?.show()
            return currentDialog
        }

        /**
         * Shows the app version and the firmware version. The activity must be a MainActivity, or
         * the cast below throws.
         */
        fun showAppInfo(activity: AppCompatActivity): LoadingDialog? {
            currentDialog?.dismiss()
            currentDialog = LoadingDialog(activity)
            currentDialog?.setTitle("")
            currentDialog?.setMessage("")
            currentDialog?.setCancelable(true)
            currentDialog?.setBackgroundColor(Color.parseColor("#aa000000"))
            currentDialog?.setTitleColor(Color.WHITE)
            currentDialog?.setMessageColor(Color.WHITE)
            currentDialog?.setUseCustomColors(true)
            currentDialog?.setCanceledOnTouchOutside(true)
            // init view
            var mainLayout: LinearLayout = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                    as LayoutInflater).inflate(R.layout.menu_appinfo, null) as LinearLayout
            mainLayout.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            mainLayout.findViewById<TextView>(R.id.menu_appinfo_appver).text =
                    "APP Version: 1.3.1 (b0)"
            // get fw ver
            val firmware = (activity as MainActivity).fwBin
            // "N/A" stays unless fwBin reports that it is valid.
            var verString = "FW Version: N/A"
            if (firmware.isValid) {
                verString = "FW Version: " + firmware.version
            }
            mainLayout.findViewById<TextView>(R.id.menu_appinfo_fwver).text = verString
            currentDialog?.setContentView(mainLayout)
            currentDialog?.show()
            return currentDialog
        }
    }
}
