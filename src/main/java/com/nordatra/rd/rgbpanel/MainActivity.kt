/*
 * Runs the RGB panel controller screen. It owns one BleConnection that the UI, a GattCallback and
 * a CommandThread all share: the callback fills in the service and characteristic after a
 * connection, and the thread keeps writing to that characteristic until the activity is destroyed.
 * Menu actions push fragments onto the back stack, open the Bluetooth enable prompt, or queue a
 * bundled firmware image's command blocks for the thread to stream. Calibration data is loaded
 * into the native library at startup and again on each connection. On disconnect, resetBleState
 * clears the shared connection fields together, so the thread goes back to waiting.
 */
package com.nordatra.rd.rgbpanel

import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.PopupMenu
import android.widget.Toast
import com.nordatra.ios.ui.LoadingDialog
import com.nordatra.rd.rgbpanel.ble.BleConnection
import com.nordatra.rd.rgbpanel.ble.CommandCodes
import com.nordatra.rd.rgbpanel.data.PacketParser
import com.nordatra.rd.rgbpanel.dialog.ConfigStore
import com.nordatra.rd.rgbpanel.dialog.Dialogs
import com.nordatra.rd.rgbpanel.fragment.BleControllerFragment
import com.nordatra.rd.rgbpanel.fragment.DarkControllerFragment
import com.nordatra.rd.rgbpanel.fragment.LoadConfigFragment
import kotlinx.android.synthetic.main.activity_main.*
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.URL
import kotlin.experimental.or

class MainActivity : AppCompatActivity(), FragmentManager.OnBackStackChangedListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Whoever sets callback implements this; onMenuItemClick forwards the popup's save and load
     * choices here.
     */
    interface ConfigListener {
        fun onSaveConfig()
        fun onLoadConfig()
    }

    /**
     * Set in onCreateOptionsMenu; onActivityResult dereferences it with !!, so the options menu
     * must exist before the enable prompt returns.
     */
    var menu: Menu? = null

    lateinit var config: ConfigStore
    /**
     * Parsed in onCreate from the bundled firmware asset; the firmware update action parses the
     * same asset again into its own PacketParser.
     */
    lateinit var fwBin: PacketParser

    /**
     * This single instance is read and written by the UI thread, the GATT callback and
     * CommandThread.
     */
    val bleController: BleConnection = BleConnection()
    var callback: ConfigListener? = null

    /**
     * Passed to the Bluetooth enable prompt and matched in onActivityResult.
     */
    private val bleRequestCode: Int = 1
    /**
     * Set on the UI thread once firmware blocks are queued; CommandThread clears it after the
     * queue drains, and resetBleState clears it on disconnect.
     */
    private var firmwareUpdating: Boolean = false
    /**
     * onBackStackChanged compares this with the current count to tell a pop from a push.
     */
    private var lastBackStackCount = 0
    /**
     * Started at the end of onCreate and interrupted in onDestroy.
     */
    private lateinit var thread: CommandThread

    // for loading dialog
    var loadingDialog: LoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Keeps the display on while the screen is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        supportFragmentManager.addOnBackStackChangedListener(this)

        config = ConfigStore(applicationContext)
        // The readBytes used here is the private extension at the bottom of the class, which also
        // closes the asset stream.
        fwBin = PacketParser(assets.open("firmware/update.bin").readBytes())
        "config: $config".print()

        // Load default calibration data
        nativeLoadCalibrationData(assets.open("calibration/Standard.csv").readBytes())

        // Test action that sends one fixed 128-character string over the current characteristic.
        fab.setOnClickListener { view ->
            Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()

            this::class.java.simpleName.print()

            // For test
            "service: ${bleController.service?.uuid} \n chara1:${bleController.characteristic?.uuid}".print()
            // The characteristic is set only after service discovery succeeds, so nothing is sent
            // before a connection.
            if (bleController.characteristic == null) return@setOnClickListener

            var result: String = ""
            // Indexing modulo 24 cycles through 'a' to 'x': index 24 gives 'a' again and index 25
            // gives 'b'.
            for (index in 0..127) {
                result += "abcdefghijklmnopqrstuvwxyz"[index % 24]
            }

            "result(${result.length}): $result".print()
            // WRITE_TYPE_DEFAULT requests a write with response from the peripheral.
            bleController.characteristic?.writeType =
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            bleController.characteristic?.setValue(result)
            bleController.gatt?.writeCharacteristic(bleController.characteristic)
        }

        // Load default fragment
        supportFragmentManager.findFragmentById(ViewIds.fragment_lobby)?.onResume()

        // GattCallback holds this activity, so connection events can reach bleController and the
        // calibration loaders.
        bleController.callback = GattCallback(this@MainActivity)

        // Until a characteristic is discovered, the thread only sleeps in 50 ms steps.
        thread = CommandThread(this)
        thread.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        "onActivityResult: $resultCode".print()
        // Only the Bluetooth enable prompt is handled; other request codes are ignored.
        if (requestCode == bleRequestCode) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    Toast.makeText(
                        applicationContext,
                        "\u85cd\u7259\u958b\u555f\u6210\u529f",
                        Toast.LENGTH_SHORT
                    ).show()

                    // Re-runs the action_ble branch, which now finds the adapter enabled and opens
                    // the BLE controller fragment.
                    onOptionsItemSelected(menu?.findItem(R.id.action_ble)!!)
                }

                Activity.RESULT_CANCELED -> {
                    Toast.makeText(
                        applicationContext,
                        "\u85cd\u7259\u958b\u555f\u5931\u6557",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    override fun onBackPressed() {
        // At the root, Back asks whether to kill the whole process; otherwise it pops one
        // fragment.
        if (supportFragmentManager.backStackEntryCount == 0) {
            AlertDialog.Builder(this)
                .setIcon(R.mipmap.icon_rgb_panel)
                .setTitle(resources.getString(R.string.alert_exitApp_title))
                .setMessage(resources.getString(R.string.alert_exitApp_msg))
                .setPositiveButton("Yes") { _, _ -> Process.killProcess(Process.myPid()) }
                .setNegativeButton("No", null)
                .show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Every handled id returns true, including the early returns; unknown ids go to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        "onOptionsItemSelected -> $item   id: ${item.itemId}".print()
        when (item.itemId) {
            R.id.action_save_config -> {
                //Save device config array
                Dialogs.showSaveDialog(this, bleController)
            }

            R.id.action_save -> {
                // In the overflow the item has no view of its own, so the popup hangs from the action bar.
                PopupMenu(this, findViewById(R.id.action_bar), Gravity.END).apply {
                    menu.add(Menu.NONE, R.id.action_save_config, Menu.NONE, R.string.action_save_config)
                    menu.add(Menu.NONE, R.id.action_load_config, Menu.NONE, R.string.action_load_config)
                    // Choices from this popup reach onMenuItemClick below.
                    setOnMenuItemClickListener(this@MainActivity)
                    show()
                }
            }

            R.id.action_ble -> {
                // A device without Bluetooth has no adapter and nothing to open.
                val btAdapter = (getSystemService(android.content.Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter ?: return true
                // While Bluetooth is off, the enable prompt is shown instead, and onActivityResult
                // comes back here once it is on.
                if (!btAdapter.isEnabled) {
                    startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), bleRequestCode)
                } else {
                    val bleFragment = BleControllerFragment()
                    val strFragmentBle = resources.getString(R.string.fragment_ble_controller)
                    replaceFragment(bleFragment, strFragmentBle)
                }
            }

            R.id.action_load_config -> {
                val configFragment = LoadConfigFragment()
                val strLoadConfig = resources.getString(R.string.action_load_config)
                replaceFragment(configFragment, strLoadConfig)
            }

            R.id.action_info -> {
                Dialogs.showAppInfo(this)
            }

            R.id.action_dark -> {
                val destFragment = DarkControllerFragment()
                val destFragmentTag = resources.getString(R.string.fragment_dark_controller)

                // Before the dark controller is shown, the service is marked not ready and panels
                // 1 to 16 all get writeFlags true; CommandThread combines these flags when it
                // builds each panel's slot.
                bleController.apply {
                    isServiceReady = false
                    writeFlags.apply {
                        for (i in 1..16) {
                            put(i, true)
                        }
                    }
                }

                replaceFragment(destFragment, destFragmentTag)
            }

            R.id.action_fw_update -> {
                // Streaming needs a live connection, so an offline device only gets an information
                // message.
                if (!bleController.isReady) {
                    Dialogs.showMessage(
                        this@MainActivity,
                        getString(R.string.action_fw_update),
                        getString(R.string.firmware_update_info_offline))

                    return true
                }

                val inputStream = this@MainActivity.assets.open("firmware/update.bin")
                // The image is read fresh from assets each time this action runs.
                val scapInfo = PacketParser(inputStream.readBytes())

                if (scapInfo.isValid) {
                    loadingDialog?.dismiss()
                    Dialogs.showProgress(
                        this@MainActivity,
                        getString(R.string.action_fw_update),
                        getString(R.string.firmware_update_info_updating),
                        false,
                        false)

                    // A clone, so the thread's removals leave scapInfo.commands intact; the
                    // progress maximum below still counts every block.
                    bleController.packets = scapInfo.commands.clone() as ArrayList<ByteArray>

                    Dialogs.progressBar?.apply {
                        progress = 0
                        // the stream thread may already be taking blocks from packets
                        max = scapInfo.commands.size
                    }

                    // Set only after the packets are queued; the thread shows "Done" when it finds
                    // the queue empty while this flag is set.
                    firmwareUpdating = true
                } else {
                    Dialogs.showMessage(
                        this@MainActivity,
                        getString(R.string.action_fw_update),
                        "Wrong format!")
                }
            }
            
            android.R.id.home -> {
                onBackPressed()
            }

            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * The outgoing fragment is paused by hand and the new one is added to the back stack;
     * onBackStackChanged resumes the revealed fragment on a pop.
     */
    fun replaceFragment(fragment: Fragment, tagName: String) {
        val fragmentManager = supportFragmentManager
        currentFragment?.onPause()

        //Display next fragment
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.container, fragment, tagName)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * Picks a packet builder by mode and needs at least three entries in colorPara. Float.toByte
     * goes through Int and keeps the low 8 bits, so 255f becomes byte -1 (0xFF). A null or unknown
     * mode falls to the last branch, which passes the first two values as floats.
     */
    fun buildColorCommand(mode: String?, colorPara: FloatArray): ByteArray {
        return when (mode) {
            "RGB" -> {
                CommandCodes.builder.buildCode1Packet(
                    colorPara[0].toByte(),
                    colorPara[1].toByte(),
                    colorPara[2].toByte())
            }

            "CCT" -> {
                CommandCodes.builder.buildCode2Packet(
                    colorPara[0].toInt(),
                    colorPara[1],
                    colorPara[2].toByte())
            }

            "HSI" -> {
                CommandCodes.builder.buildCode4Packet(
                    colorPara[0].toInt(),
                    colorPara[1].toByte(),
                    colorPara[2].toByte())
            }

            "EFFECT" -> {
                CommandCodes.builder.buildCode8Packet(
                    colorPara[0].toByte(),
                    colorPara[1].toByte(),
                    colorPara[2].toByte())
            }

            else -> {
                CommandCodes.builder.buildCode3Packet(
                    colorPara[0],
                    colorPara[1],
                    colorPara[2].toByte())
            }
        }
    }

    override fun onBackStackChanged() {
        "onBackStackChanged -> backStackEntryCount: ${supportFragmentManager.backStackEntryCount}".print()
        val count = supportFragmentManager.backStackEntryCount
        // The count falls only on a pop. For example, a drop from 2 to 1 resumes the container's
        // fragment, and a drop from 1 to 0 resumes the lobby.
        if (lastBackStackCount > count) {
            currentFragment?.onResume()
        }

        lastBackStackCount = count
        // The Up arrow shows only while there is an entry to pop.
        if (supportFragmentManager.backStackEntryCount > 0)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        else {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        // Kept for onActivityResult, which looks up action_ble in it.
        this.menu = menu
        return true
    }

    override fun onDestroy() {
        // The interrupt ends CommandThread's loop, which checks isInterrupted on every pass.
        thread.interrupt()
        bleController.gatt?.disconnect()
        super.onDestroy()
    }

    val currentFragment: Fragment?
        get() {
            // With an empty back stack the lobby fragment is on screen; otherwise the container
            // holds the most recently pushed fragment.
            val fragmentId =
                if (supportFragmentManager.backStackEntryCount == 0)
                    ViewIds.fragment_lobby
                else
                    R.id.container

            return supportFragmentManager.findFragmentById(fragmentId)
        }

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    external fun stringFromJNI(): String

    /**
     * These external functions resolve against the libraries loaded in the companion object's init
     * block.
     */
    external fun nativeConvertRgbToXy(rgb: IntArray, xy: FloatArray)

    external fun nativeConvertHsiToRgb(hsi: IntArray, rgb: IntArray)

    external fun nativeConvertCctToXy(cct: Float, ducv: Char, xy: FloatArray)

    /**
     * Called with the bundled standard table at startup and as the fallback on connect;
     * nativeLoadCalibration takes a downloaded file path instead.
     */
    external fun nativeLoadCalibrationData(source: ByteArray): Int

    external fun nativeLoadCalibration(filePath: String): Int

    /**
     * Does nothing when no loading dialog is set.
     */
    fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
    }

    /**
     * GATT callbacks arrive off the UI thread, so any dialog work has to be posted with
     * runOnUiThread.
     */
    class GattCallback(private val mainActivity: MainActivity): BluetoothGattCallback() {
        override fun onCharacteristicChanged(gatt: BluetoothGatt?,
                                             characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            "onCharacteristicChanged -> $characteristic".print()
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt?,
                                          characteristic: BluetoothGattCharacteristic?,
                                          status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)
            "onCharacteristicRead -> $status".print()
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?,
                                           characteristic: BluetoothGattCharacteristic?,
                                           status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            // Cleared whatever the status, so CommandThread moves on to its next write even after
            // a failed one.
            mainActivity.bleController.isWritePending = false

            if (status != BluetoothGatt.GATT_SUCCESS)
                "onCharacteristicWrite -> $status".print()
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt?,
                                             status: Int,
                                             newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)

            when (newState) {
                BluetoothProfile.STATE_CONNECTING -> {
                    "onConnectionStateChange -> STATE_CONNECTING".print()
                }

                BluetoothProfile.STATE_CONNECTED -> {
                    "onConnectionStateChange -> STATE_CONNECTED".print()
                    // The result arrives in onServicesDiscovered.
                    mainActivity.bleController.gatt?.discoverServices()

                    // prepare calibration data
                    val webAddr = mainActivity.bleController.device
                        ?.scanResult?.device
                        ?.address?.replace(":", "-")
                    // the calibration server's base address is a setting, so a run can point it elsewhere
                    val server = System.getProperty("calibration.server", "http://203.0.113.10:8080")
                    // The device address names the file: AA:BB becomes AA-BB. With no device or
                    // scan result, the template inserts "null" into both the URL and the file
                    // name.
                    val calibrationUrl = "$server/PUBLIC/DS811/$webAddr.csv"

                    // mkdir creates only the last level, under the app's files directory.
                    val dirPath = "${mainActivity.filesDir.absolutePath}${File.separator}Calibration"
                    val dir = File(dirPath)
                    if (!dir.exists()) {
                        dir.mkdir()
                    }

                    // The file is overwritten on every successful download.
                    val filePath = "$dirPath${File.separator}$webAddr.csv"
                    "webPath: $calibrationUrl".print()

                    // Network or write failures are only logged; a file saved during an earlier
                    // connection can still exist and is loaded below.
                    try {
                        val data = URL(calibrationUrl).readText(Charsets.UTF_8)
                        "data: $data".print()

                        File(filePath).writeText(data)
                    } catch (e: Exception) {
                        "e: $e".print()
                    }

                    // load dedicated calibration data
                    if (File(filePath).exists()) {
                        // Returning here skips the default table.
                        mainActivity.nativeLoadCalibration(filePath)
                        return
                    }

                    // load default calibration data
                    mainActivity.apply {
                        val inputStream = assets.open("calibration/Standard.csv")
                        nativeLoadCalibrationData(inputStream.readBytes())
                    }
                }

                BluetoothProfile.STATE_DISCONNECTING -> {
                    "onConnectionStateChange -> STATE_DISCONNECTING".print()
                    // Both states reset, so one disconnect can run resetBleState twice.
                    mainActivity.resetBleState()
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    "onConnectionStateChange -> STATE_DISCONNECTED".print()
                    mainActivity.resetBleState()
                }
            }
        }

        override fun onDescriptorRead(gatt: BluetoothGatt?,
                                      descriptor: BluetoothGattDescriptor?,
                                      status: Int) {
            super.onDescriptorRead(gatt, descriptor, status)
            "onDescriptorRead -> $status".print()
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?,
                                       descriptor: BluetoothGattDescriptor?,
                                       status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            "onDescriptorWrite -> $status".print()
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            "onMtuChanged -> $status, mtu:$mtu".print()
            // Clears the pending flag that requestMtu set, which lets CommandThread resume
            // writing.
            mainActivity.bleController.isWritePending = false
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?,
                                          status: Int) {
            super.onServicesDiscovered(gatt, status)
            // On a failed discovery the connection is left as it is.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                "onServicesDiscovered -> $status".print()
                return
            }

            "onServicesDiscovered -> GATT_SUCCESS($status)".print()
            mainActivity.bleController.apply {
                service = gatt?.getService(serviceUuid)
                characteristic = service?.getCharacteristic(characteristicUuid)
            }

            // Without the expected service and characteristic, the link is treated as a
            // disconnect: the GATT is closed and the user is told.
            if (mainActivity.bleController.service == null
            || mainActivity.bleController.characteristic == null) {
                mainActivity.resetBleState()

                return
            }

            // Pops the top back stack entry, leaving the fragment that was on top when the
            // connection finished.
            mainActivity.supportFragmentManager.popBackStack()

            // requestMtu exists only from API 21, so older devices keep the default MTU and no
            // write is left pending.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mainActivity.bleController.gatt?.apply {
                    // Requests 0x200, that is 512 bytes.
                    requestMtu(this, 0x200)
                    mainActivity.dismissLoadingDialog()
                }
            }
        }

        /**
         * The flag is set before requesting so CommandThread waits for onMtuChanged. requestMtu is
         * retried while it returns false, at most 5 times. If the third try succeeds, the loop
         * stops with timeout at 2.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private fun requestMtu(gatt: BluetoothGatt, setMtu:Int ) {

            mainActivity.bleController.isWritePending = true
            var timeout = 5
            var status: Boolean

            do {
                status = gatt.requestMtu(setMtu)
                timeout--
            } while (!status and (timeout > 0))
            // No MTU callback follows a request that never started, so nothing is left pending.
            if (!status) mainActivity.bleController.isWritePending = false

            "exchangeGattMtu: status:$status".print()
        }
    }

    /**
     * Each pass chooses one action in this order: wait for a characteristic, wait for a pending
     * write, send the next firmware block, report a finished update, or build and send a 128-byte
     * panel status payload.
     */
    class CommandThread(val mActivity: MainActivity) : Thread()
    {
        object IncrementProgress : Runnable {
            override fun run() {
                // Posted once per firmware block sent, so the bar reaches max when the queue is
                // empty.
                Dialogs.progressBar?.setProgress(Dialogs.progressBar?.progress?.plus(1)!!)
            }
        }

        /**
         * The same object as mActivity.bleController, which is assigned once and never replaced.
         */
        private val bleController: BleConnection = mActivity.bleController

        override fun run() {
            super.run()

            // The loop sleeps only while there is no characteristic; in every other case it goes
            // straight to the next pass.
            while (!isInterrupted) {
                if (mActivity.bleController.characteristic == null) {
                    try {
                        sleep(50)
                    } catch (e: java.lang.InterruptedException) {
                        // keep the interrupt so the loop ends
                        interrupt()
                    }

                    continue
                }

                // Check to see whether write operation is proceeding
                if (bleController.isWritePending) continue

                // Check to see whether firmware data stream ongoing
                // Read once, as a disconnect on another thread may drop the queue meanwhile.
                val packets = bleController.packets
                // Evaluates false both for a null queue and for an empty one, so only a non-empty
                // queue streams.
                if (packets?.isNullOrEmpty() == false) {
                    val cmd = packets[0]
                    // Blocks leave from the front, so the firmware is sent in its original order.
                    packets.removeAt(0)

                    bleController.writeBytes(cmd)
                    mActivity.runOnUiThread(IncrementProgress)

                    "cmd: ${CommandCodes.builder.toHex(cmd)}".print()
                    continue
                }

                // Reached once, on the first pass after the queue empties, because the flag is
                // cleared here.
                if (mActivity.firmwareUpdating) {
                    mActivity.firmwareUpdating = false
                    mActivity.runOnUiThread {
                        // release loading dialog
                        mActivity.loadingDialog?.dismiss()
                        mActivity.loadingDialog = Dialogs.showMessage(mActivity,
                            "Firmware Update",
                            "Done")
                    }

                    continue
                }

                // Write new status on configured panels
                val payload = ByteArray(128)
                // Each panel has an 8-byte slot, 16 × 8 = 128, and a slot left untouched stays all
                // zero. In scan mode only the configured panel number is filled: panel 3 uses slot
                // 2, and byte 16 gets its top bit set.
                if (!bleController.isNotifyEnabled) {
                    // notify disabled -> scan mode
                    val index = mActivity.bleController.device?.deviceInfo?.panelNumber

                    if (index != null && index.toInt() > 0) {
                        CommandCodes.builder.copyInto(payload, index.toInt() - 1, bleController.buffer)

                        // Dummy target flagging on frontest index
                        payload[(index.toInt() - 1) * 8] =
                            payload[(index.toInt() - 1) * 8] or 0b1000_0000.toByte()
                    }
                } else {
                    // Configured panel
                    val isConfigured = bleController.isConfigured

                    // Only panels whose sensor flag is true and that have no ack yet get content
                    // in their slot.
                    for (panelIndex in 0 until 16) {
                        val panelId = panelIndex + 1
                        val status = bleController.sensorFlags[panelId]
                        val ack = bleController.ackFlags[panelId]
                        val isWriting = bleController.writeFlags[panelId]
                        val cmdBin = bleController.payloads[panelId]

                        if (status == true) {
                            if (ack == false || ack == null) {
                                if (!isConfigured) {
                                    // Unconfigured: a ready service with the write flag set marks
                                    // the slot 0xFF; otherwise the stored command is copied, and a
                                    // panel without one is skipped.
                                    if (bleController.isServiceReady && isWriting == true) {
                                        payload[8 * panelIndex] = 0xFF.toByte()
                                    } else {
                                        if (cmdBin == null)
                                            continue
                                        else {
                                            CommandCodes.builder.copyInto(payload, panelIndex, cmdBin)
                                        }
                                    }
                                } else {
                                    // Configured: a ready service with the write flag set sends an
                                    // RGB 0,0,0 command.
                                    if (bleController.isServiceReady && isWriting == true) {
                                        CommandCodes.builder.copyInto(
                                            payload,
                                            panelIndex,
                                            CommandCodes.builder.buildCode1Packet(0, 0, 0)
                                        )

                                        continue
                                    } else {
                                        // && binds tighter than ||. Because the branch above
                                        // already took isWriting == true, the left side here holds
                                        // only for a ready service with a null flag; a missing
                                        // command also marks the slot 0xFF.
                                        if (bleController.isServiceReady && isWriting != false || cmdBin == null) {
                                            payload[8 * panelIndex] = 0xFF.toByte()

                                            "#$panelId, isNope = true, cmd = 255".print()
                                            continue
                                        }
                                    }

                                    // Reached when neither branch above applied, so the panel's
                                    // stored command is sent.
                                    CommandCodes.builder.copyInto(payload, panelIndex, cmdBin)
                                }
                            }
                        }
                    }
                }

                // Sent on every pass that gets this far, even when every slot is zero.
                bleController.writeBytes(payload)
            }
        }
    }

    /**
     * Copies one byte at a time until read returns -1, then closes both the buffer and the source
     * stream.
     */
    private fun InputStream.readBytes(): ByteArray {
        val buffer = ByteArrayOutputStream()
        var nRead = read()
        while (nRead != -1) {
            buffer.write(nRead)
            nRead = read()
        }

        return buffer.toByteArray().also {
            buffer.close()
            close()
        }
    }

    /**
     * Without a callback set, only the toast appears.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_save_config -> {
                Toast.makeText(applicationContext, resources.getString(R.string.action_save_config), Toast.LENGTH_SHORT).show()
                callback?.onSaveConfig()
            }

            R.id.action_load_config -> {
                Toast.makeText(applicationContext, resources.getString(R.string.action_load_config), Toast.LENGTH_SHORT).show()
                callback?.onLoadConfig()
            }
        }

        return true
    }

    fun resetBleState() {
        // Closing and dropping the GATT and characteristic sends CommandThread back to sleeping.
        // Dropping packets ends any firmware stream, and clearing firmwareUpdating keeps the
        // "Done" message from showing.
        bleController.gatt?.close()
        bleController.gatt = null
        bleController.device =null
        bleController.service =null
        bleController.characteristic = null
        bleController.isWritePending = false
        bleController.packets =null

        firmwareUpdating = false

        dismissLoadingDialog()
        // The message and the fragment refresh run on the UI thread, because this method is also
        // called from GATT callbacks.
        runOnUiThread {
            Dialogs.showMessage(
                this,
                "Bluetooth",
                "Bluetooth is disconnected!"
            )

            currentFragment?.onResume()
        }
    }

    companion object {
        init {
            // Runs when the class is first initialized, before any external function can be
            // called.
            System.loadLibrary("native-lib")
            System.loadLibrary("cie1934-lib")
        }
    }

    // xyY -> XYZ -> linear sRGB -> gamma corrected sRGB in 0..255
    fun convertXyToRgb(x: Float, y: Float, luminance: Float): IntArray {
        // ratio is Y/y, so y = 0 gives an infinite ratio. For example, x=0.3127, y=0.3290 and
        // Y=100 give ratio ≈ 303.95, and after division by 100, X ≈ 0.9505, Y = 1.0 and Z ≈
        // 1.0891.
        val ratio = luminance / y
        val xyz = arrayOf(x * ratio / 100.0,
                          luminance / 100.0,
                          ratio * (1.0 - x - y) / 100.0).toDoubleArray()

        // The XYZ to linear sRGB matrix; the example above comes out close to 1.0 on all three
        // channels.
        val rgb = doubleArrayOf(
            xyz[0] * 3.2406 + xyz[1] * -1.5372 + xyz[2] * -0.4986,
            xyz[0] * -0.9689 + xyz[1] * 1.8758 + xyz[2] * 0.0415,
            xyz[0] * 0.0557 + xyz[1] * -0.204 + xyz[2] * 1.057)

        for (index in 0..2) {
            // The sRGB transfer curve: a linear segment below 0.0031308 and the 1/2.4 power above
            // it.
            rgb[index] = if (rgb[index] > 0.0031308)
                (1.055 * Math.pow(rgb[index], 1.0 / 2.4) - 0.055)
            else
                (12.92 * rgb[index])
        }

        for (index in 0..2) {
            // Out-of-gamut values are clamped first: -0.1 becomes 0 and 1.02 becomes 255.
            rgb[index] = (if (rgb[index] < 0.0) 0.0 else if (rgb[index] > 1.0) 1.0 else rgb[index]) * 255
        }

        // toInt truncates toward zero, so 254.9 becomes 254.
        return arrayOf(rgb[0].toInt(), rgb[1].toInt(), rgb[2].toInt()).toIntArray()
    }
}
