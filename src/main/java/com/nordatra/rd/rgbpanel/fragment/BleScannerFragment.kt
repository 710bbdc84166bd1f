/*
 * Scans for BLE devices, lists those whose address fits a fixed pattern or whose name contains a
 * debug marker, and connects to the one tapped. On each resume it clears the shared devices map in
 * mainActivity.bleController, rebuilds the list and its adapter, makes a BleScanCallback that
 * writes into that same map, and starts a scan. startScanTask and stopScanTask share one Handler,
 * so a scan ends after timeoutMillis, on pause, or when a row is tapped. BleScanCallback fills the
 * map and refreshes the adapter, ScanResultAdapter reads its rows from the map in key order, and
 * ItemTouchListener turns raw touches into clicks and long clicks.
 */
package com.nordatra.rd.rgbpanel.fragment

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.nordatra.rd.rgbpanel.R
import com.nordatra.rd.rgbpanel.ViewIds
import com.nordatra.rd.rgbpanel.ble.BleDevice
import com.nordatra.rd.rgbpanel.print
import com.nordatra.rd.rgbpanel.dialog.Dialogs

/**
 * 掃描 BLE 裝置並列出，點選項目後進行連線
 */

class BleScannerFragment : ColorSelectionFragment() {
    /**
     * Set in onResume; both scan tasks use it, so neither may run before the first resume.
     */
    lateinit var bleScanner: BluetoothLeScanner
    /**
     * A new callback is made on each resume, and its resultMap is the controller's devices map
     * itself, so clearing one clears the other.
     */
    lateinit var scanCallback: BleScanCallback

    lateinit var recycler: RecyclerView
    lateinit var recyclerManager: LinearLayoutManager
    /**
     * Also read by BleScanCallback.onScanResult through the fragment, so it must be set before the
     * scan starts.
     */
    lateinit var recyclerAdapter: ScanResultAdapter

    /**
     * Built with the no-argument constructor, it posts to the looper of the thread that creates
     * the fragment.
     */
    private val handler = Handler()

    // The row tap listener added on the last resume; the view keeps it until it is replaced
    private var itemTouchListener: RecyclerView.OnItemTouchListener? = null

    /**
     * Runs on resume and from the button; the button stays disabled until stopScanTask re-enables
     * it, so a second start cannot be asked for during a scan.
     */
    private val startScanTask = Runnable {
        view?.findViewById<Button>(ViewIds.fragment_ble_scanner_btn)?.apply {
            isEnabled = false
        }

        // 異動資料
        scanCallback.resultMap.clear()
        // The map was just emptied, so the list must redraw or old rows stay on screen.
        recyclerAdapter.notifyDataSetChanged()
        bleScanner.startScan(scanCallback)

        // timeoutMillis 之後才停止; a stop still queued from an earlier scan is dropped first
        handler.removeCallbacks(stopScanTask)
        // With timeoutMillis at 2000, a scan started at time t stops at t + 2000 ms unless a tap
        // or pause stops it first.
        handler.postDelayed(stopScanTask, scanCallback.timeoutMillis)
    }

    /**
     * Called by the timeout, by onPause and by a row tap; the view may already be gone, hence the
     * safe call.
     */
    private val stopScanTask = Runnable {
        view?.findViewById<Button>(ViewIds.fragment_ble_scanner_btn)?.apply {
            isEnabled = true
        }

        bleScanner.stopScan(scanCallback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ble_scanner, container, false);
    }

    override fun onResume() {
        super.onResume()
        mainActivity.supportActionBar?.setTitle(R.string.fragment_ble_scanner)

        // 清除資料
        mainActivity.bleController.devices.clear()

        // 設定畫面
        recycler = requireView().findViewById(ViewIds.fragment_ble_scanner_recycler)
        // A new manager and adapter on each resume; the adapter takes the devices map when it is
        // built.
        recyclerManager = LinearLayoutManager(context)
        recyclerAdapter = ScanResultAdapter(this)

        recycler.apply {
            // 加速顯示
            setHasFixedSize(true)

            // 垂直顯示，這是預設値
            layoutManager = recyclerManager
            // 設定 ListView 要放的內容
            adapter = recyclerAdapter
            // 加上分隔線，顏色可以利用 divider.xml 自訂
            DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL).apply {
                // 設定 drawable
                setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.divider)!!)
            }.also {
                // 加上分隔視窗, once for this view
                if (itemDecorationCount == 0) addItemDecoration(it)
            }
        }

        // Without this, each resume would stack another listener, and one tap would start more
        // than one connection.
        itemTouchListener?.let { recycler.removeOnItemTouchListener(it) }
        recycler.addOnItemTouchListener(object : ScanResultAdapter.ItemTouchListener(
            requireContext(), object : ScanResultAdapter.ItemTouchListener.OnItemClickListener {
                override fun onItemLongClick(view: View, position: Int) {
                    "onItemLongClick: ${position}".print()
                }

                // Kept per listener, so it starts again at 0 after each resume.
                private var lastClickTime: Long = 0

                override fun onItemClick(view: View, position: Int) {
                    val timer = SystemClock.elapsedRealtime()
                    // With taps at elapsed times 1000 and 1300 ms, the gap is 300 < 500, so the
                    // second is dropped; a tap at 1600 gives 600 and goes through. Only accepted
                    // taps move lastClickTime.
                    if ((timer - lastClickTime) < 500) {
                        return
                    }
                    lastClickTime = SystemClock.elapsedRealtime()
                    "onItemClick: ${position}, device:${recyclerAdapter.getScanResultAt(position).scanResult?.device?.name}".print()

                    // The position maps to a key in the map's iteration order, the same order
                    // onBindViewHolder uses, so the tapped row and the device agree.
                    val bleDevice = recyclerAdapter.getScanResultAt(position)

                    // 設定連線裝置
                    mainActivity.bleController.setDevice(bleDevice)

                    // 連線進行
                    mainActivity.bleController.gatt = bleDevice.scanResult.device
                        .connectGatt(context, false, mainActivity.bleController.getCallback())

                    // 停止自動等待
                    handler.removeCallbacks(stopScanTask)

                    // 停止背景掃描
                    stopScanTask.run()

                    // 顯示 連線中
                    mainActivity.loadingDialog =
                        Dialogs.showProgress(mainActivity, "Bluetooth", "Connecting...", false)

                    // 等待五秒鐘之後，就要消失
                    handler.postDelayed(Runnable {
                        // Dismissed after 5 seconds whether or not the connection has finished.
                        mainActivity.loadingDialog?.dismiss()
                    }, 5000)
                }
            }) {}.also { itemTouchListener = it }
        )

        // 取得藍牙組件
        bleScanner = (mainActivity.getSystemService(Context.BLUETOOTH_SERVICE)
                as BluetoothManager).adapter.bluetoothLeScanner

        // 設定回報的 CallBack
        scanCallback = BleScanCallback(this, mainActivity.bleController.devices)
        scanCallback.also {
            "bleStartScan -> bleScanCallback: ${it}".print()
            // The context is only used for the Toast in onScanFailed.
            it.setContext(requireContext())
            it.setStopCallback(stopScanTask)
        }
        // The first scan starts on resume, with no press needed.
        startScanTask.run()

        // 設定按鍵
        requireView().findViewById<Button>(ViewIds.fragment_ble_scanner_btn).setOnClickListener {
            startScanTask.run()
        }
    }

    override fun onDestroyView() {
        "onDestroyView".print()
        super.onDestroyView()
    }

    override fun onPause() {
        // Stops the scan and re-enables the button before the fragment leaves the screen.
        stopScanTask.run()
        super.onPause()
    }

    /** 這個類別儲存被掃瞄到的 devices，*/
    class BleScanCallback(private val fragment: BleScannerFragment, var resultMap: MutableMap<String, BleDevice>) : ScanCallback() {

        // 設定 2 秒鐘 TimeOut
        val timeoutMillis: Long = 2000
        /**
         * Null until setContext is called in onResume.
         */
        private var context: Context? = null

        fun setContext(context: Context) {
            this.context = context
        }

        fun setStopCallback(stopCallback: Runnable) {
        }

        /**
         * A null result throws at BleDevice(result!!), and a null address throws at
         * macAddress!!.
         */
        fun addScanResult(result: android.bluetooth.le.ScanResult?) {
            val rssi = result?.rssi
            val device = result?.device
            val macAddress = device?.address

            // A BleDevice is built for every result, even one the filter below drops.
            val btd = BleDevice(result!!)
            "${device?.name}: ${device?.address}, rssi: ${rssi}".print()

            // 正則表達式
            val pattern = "^98:02:D8:2+[0-9A-Fa-f]:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}".toRegex()
            // Matched as a substring of the name, not as the whole name.
            val debugDevice = "DS 811"
            // A null or blank name becomes "", which never contains the marker.
            val bluetoothName = device?.name.takeUnless { it.isNullOrBlank() }?: ""
            // matches needs the whole address to fit: "98:02:D8:2A:01:FF" passes, because 2+ takes
            // "2" and the hex class takes "A", while "98:02:D8:3A:01:FF" fails unless the name
            // holds the marker.
            if (pattern.matches(macAddress!!) || bluetoothName.contains(debugDevice)) {
                // 如果 device 已經存在，裡面的值會被更新
                resultMap.put(macAddress, btd)
            }
        }

        override fun onBatchScanResults(results: MutableList<android.bluetooth.le.ScanResult>?) {
            // Each result in the batch goes through the same filter as single results.
            results?.forEach { addScanResult(it) }
        }

        /** 掃描錯誤發生時的回報 */
        override fun onScanFailed(errorCode: Int) {
            // Shows the platform's error code as it is; the context comes from setContext.
            Toast.makeText(context, "藍牙BLE掃描失敗Error Code: $errorCode", Toast.LENGTH_SHORT).show()
        }

        /** 當每一個 device 被掃瞄到時 */
        override fun onScanResult(callbackType: Int, result: android.bluetooth.le.ScanResult?) {
            addScanResult(result)

            // The list is redrawn after every result, including ones the filter dropped.
            fragment.recyclerAdapter.notifyDataSetChanged()
        }
    }

    /** 這個是設定 recycler 上每一個項目的顯示區域與資料顯示 */
    class ScanResultAdapter(bleScannerFrag: BleScannerFragment) : RecyclerView.Adapter<ScanResultAdapter.DeviceViewHolder>() {
        private val fragment = bleScannerFrag

        /**
         * The same map the scan callback writes into, so the item count follows the scan as it
         * runs.
         */
        private val bleMap = fragment.mainActivity.bleController.devices
        override fun getItemCount(): Int {
            return bleMap.count()
        }

        /**
         * Makes each row clickable with no action of its own; taps are handled by
         * ItemTouchListener.
         */
        object NoOpClickListener : View.OnClickListener {
            override fun onClick(p0: View?) {
            }
        }

        // 事件接口
        open class ItemTouchListener(context: Context, private val listener: OnItemClickListener) : RecyclerView.OnItemTouchListener {

            interface OnItemClickListener {
                fun onItemClick(view: View, position: Int) // 单击方法
                fun onItemLongClick(view: View, position: Int) // 长按方法
            }

            /**
             * The platform's slop distance in pixels, scaled to the screen; a move past it cancels
             * a tap.
             */
            private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop // 系统认为的最小滑动距离（也就是认为手指有移动）

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }

            override fun onTouchEvent(rv: RecyclerView, event: MotionEvent) {
            }

            private var downX: Float = 0f // down的位置
            private var downY: Float = 0f
            /**
             * Set only on ACTION_UP and cleared in the same call, so they never carry over to the
             * next gesture.
             */
            private var clicked = false
            private var longClicked = false
            private var moved: Boolean = false // 是否移动了

            /**
             * Wall-clock time; only the gap between down and up is used.
             */
            private var downTime = 0L; // 按下屏幕的时间

            // event -> 按下的动作 -> 取得按下时的 x, y 点或抬起的 x, y 点
            override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
                val touchX = event.x
                val touchY = event.y

                // 解析手势
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = touchX
                        downY = touchY
                        downTime = System.currentTimeMillis()
                        moved = false
                    }
                    // With a slop of 8 px and a down at (100,100), a move to (105,109) gives dy 9
                    // > 8, so the gesture counts as moved and gives neither click.
                    MotionEvent.ACTION_MOVE -> if (Math.abs(touchX - downX) > touchSlop || Math.abs(touchY - downY) > touchSlop) {
                        // 距离判断
                        moved = true
                    }
                    MotionEvent.ACTION_UP ->
                        // 抬起手指
                        if (!moved) {
                            val time = System.currentTimeMillis() - downTime
                            // 若按下和抬起时的时间差大于1秒就是长按
                            if (time > 1000) {
                                longClicked = true
                            } else {
                                clicked = true
                            }
                        }
                }

                // Reached with a flag set only on ACTION_UP, since no other branch sets one.
                if (clicked) {
                    val child = rv.findChildViewUnder(event.x, event.y)
                    clicked = false
                    if (child != null) {
                        // 將觸發的 child 傳遞到 callback 裡
                        // A row whose position is not known yet, as after a data change before
                        // the next layout, is not passed on.
                        val position = rv.getChildAdapterPosition(child)
                        if (position != RecyclerView.NO_POSITION)
                            listener.onItemClick(child, position) // 单击事件
                        // The event is claimed even when the position is NO_POSITION and no click
                        // is reported.
                        return true // 单击事件后，拦截事件继续下发，会触发该行为
                    }

                    return false // 若没有点中 child 不拦截事件继续下发
                } else if (longClicked) {
                    val child = rv.findChildViewUnder(event.x, event.y)
                    longClicked = false
                    if (child != null) {
                        listener.onItemLongClick(child, rv.getChildAdapterPosition(child)) // 长按事件
                        return true // 长按事件后，拦截事件终止下发，不会触发单击事件
                    }

                    return false // 若没有点中 child 不拦截事件继续下发
                }

                // 一定要 return false; 不然 click 事件有問題
                // false 非常重要，否則拿取不到按下的位子
                return false // 若都没有点中 child 不拦截事件继续下发
            }
        }

        /** 這個類別是設定，每一個 item 它存放內容要怎麼佈局 */
        class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val rssiView: TextView = itemView.findViewById(R.id.fragment_ble_scanner_it_rssi)
            val nameView: TextView = itemView.findViewById(R.id.fragment_ble_scanner_it_name)
            val idView: TextView = itemView.findViewById(R.id.fragment_ble_scanner_it_id)
            val macView: TextView = itemView.findViewById(R.id.fragment_ble_scanner_it_mac)
            val versionView: TextView = itemView.findViewById(R.id.fragment_ble_scanner_it_ver)
        }

        /** 這個主要是取得資料後，按順序放入 item 中的顯示區域 */
        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            // The keys are copied to a list on every bind, so row order is the map's iteration
            // order at that moment.
            val keySet = (bleMap.keys).toList()
            val bleDevice = bleMap[keySet[position]]
            val device = bleDevice?.scanResult?.device
            val bleInfo = bleDevice?.deviceInfo

            // 取得DS811連線的名字
            val bluetoothName = bleInfo?.name.takeUnless { it.isNullOrBlank() }?: "Unknown"
            // The name comes from deviceInfo, not from the advertisement; a null or blank one
            // shows "Unknown".
            holder.nameView.text = bluetoothName
            // 取得DS811的群組
            holder.idView.text = String.format("Group ID: #%s",bleInfo?.groupId)
            // 取得DS811版本號
            holder.versionView.text = String.format("Version: %s",bleInfo?.version)
            // 取得DS811MAC address
            holder.macView.text = device?.address
            // 訊號強度
            val rssiPower = String.format("%02d dBm", bleDevice?.scanResult?.rssi)
            // For an rssi of -60 this shows "-60 dBm"; %02d pads only single digits, as 7 gives
            // "07".
            holder.rssiView.text = rssiPower
        }

        /** 這個主要是與 LayoutInflater 對接 */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            // false 很重要，是為了不要 override
            val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.fragment_ble_scanner_item, parent, false)

            // 如果不想回應事件，設成 NoOpClickListener
            view.setOnClickListener(NoOpClickListener)

            // Each inflated row gets the shared no-op listener before it is wrapped.
            return DeviceViewHolder(view)
        }

        /**
         * Throws if the position is past the current key list or its key has no value, which can
         * happen when the map changes between layout and tap.
         */
        fun getScanResultAt(position: Int): BleDevice {
            val keySet = (bleMap.keys).toList()
            return bleMap[keySet[position]]!!
        }
    }
}
