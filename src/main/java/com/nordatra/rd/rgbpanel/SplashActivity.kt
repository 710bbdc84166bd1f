/*
 * Splash screen that checks for location and storage permissions before opening MainActivity. When
 * all three are already held, it posts mLaunchTask to start MainActivity after 500 ms and close
 * itself. Otherwise, on Android M and later, it requests the missing ones, sometimes showing an
 * explanation dialog first. The launch is then posted from onRequestPermissionsResult, but only if
 * location ends up granted. mLaunchTask is assigned in onCreate before anything posts or removes
 * it, and onDestroy cancels it.
 */
package com.nordatra.rd.rgbpanel

import android.Manifest
import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.nordatra.rd.rgbpanel.dialog.PermissionUtil

class SplashActivity : AppCompatActivity() {

    lateinit var mLaunchTask: Runnable
    /**
     * Ties the result callback to the request made in requestMissingPermissions; other codes go to
     * the superclass.
     */
    private val mPermissionRequestCode = 2
    private val mHandler = Handler()
    private val mLaunchDelay = 500L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mLaunchTask = object : Runnable {
            override fun run() {
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                finish()
            }
        }

        // Only when all three permissions are already held does the launch get posted straight
        // from onCreate.
        if (!PermissionUtil.helper.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestMissingPermissions()
            }
        } else {
            mHandler.postDelayed(mLaunchTask, mLaunchDelay)
        }

    }

    private fun showDialog(msg: String, listener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancel") { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .create()
                .show()
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun collectMissingPermission(permissions: MutableList<String>, permission: String) = when {
        checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED -> {
            permissions.add(permission)
            shouldShowRequestPermissionRationale(permission)
        }
        else -> true
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun requestMissingPermissions() {
        val rationale = mutableListOf<String>()
        val permissions = mutableListOf<String>()

        // The check order sets the order of both lists. For example, if location and write both
        // return false, the message reads "App need access to Show Location, Write File".
        if (!collectMissingPermission(permissions, Manifest.permission.ACCESS_FINE_LOCATION))
            rationale += "Show Location"
        if (!collectMissingPermission(permissions, Manifest.permission.READ_EXTERNAL_STORAGE))
            rationale += "Read File"
        if (!collectMissingPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            rationale += "Write File"

        when {
            permissions.size > 0 -> {
                when {
                    // Labels join as "A, B, C". The request runs only after OK, while Cancel
                    // requests nothing and closes the app.
                    rationale.size > 0 -> showDialog(rationale.let { "App need access to " + it[0] + (1 until it.size).map { index -> ", ${it[index]}" }.joinToString(separator = "") }, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            requestPermissions(permissions.toTypedArray(), mPermissionRequestCode)
                        }
                    })
                    else -> requestPermissions(permissions.toTypedArray(), mPermissionRequestCode)
                }
            }
            else -> Toast.makeText(this, "No new Permission Required. Launching App...", Toast.LENGTH_SHORT)
                    .show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when {
            requestCode == mPermissionRequestCode -> {
                // location counts as granted unless it was part of this request and got denied
                val results = mutableMapOf(Manifest.permission.ACCESS_FINE_LOCATION to PackageManager.PERMISSION_GRANTED)
                // grantResults is read by the same index as permissions. Storage results are
                // stored, but only the location entry decides what happens next.
                permissions.forEachIndexed { index, permission -> results[permission] = grantResults[index]}
                // For example, location denied with storage granted still shows the denial toast
                // and closes the activity.
                when (results[Manifest.permission.ACCESS_FINE_LOCATION]) {
                    PackageManager.PERMISSION_GRANTED -> {
                        Toast.makeText(this, "All Permission GRANTED!!", Toast.LENGTH_SHORT).show()
                        // After a permission request, this is the only path that opens
                        // MainActivity.
                        mHandler.postDelayed(mLaunchTask, mLaunchDelay)
                    }
                    else -> {
                        Toast.makeText(this, "One or More Permissions are DENIED. Exiting App...", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onDestroy() {
        // A launch still waiting when the splash screen goes away is dropped.
        mHandler.removeCallbacks(mLaunchTask)
        super.onDestroy()
    }

}
