/*
 * Lists the csv recipe files stored under the app's Recipe folder on external storage and loads
 * one into the activity's bleController maps when it is tapped. onResume hides five menu items,
 * and onPause shows them again. loadRecipeFiles then creates the folder if needed, fills a list
 * adapter and attaches tap and long-press listeners. A tap reads the file, splits it on commas and
 * passes the fields to loadRecipe, returning to the previous screen on success; a long press
 * deletes the file through RecipeDeleteListener. List views are fetched through a cache that is
 * emptied when the view is destroyed.
 */
package com.nordatra.rd.rgbpanel.fragment

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import com.nordatra.rd.rgbpanel.MainActivity
import com.nordatra.rd.rgbpanel.R
import com.nordatra.rd.rgbpanel.ViewIds
import java.io.File

/**
 * A simple [Fragment] subclass.
 */
class LoadConfigFragment : ColorSelectionFragment() {
    /**
     * Holds the adapter so that the deleted name is removed from the same list the user sees.
     */
    class RecipeDeleteListener(
        private val packageName: String,
        private val folder: String,
        private val adapter: ArrayAdapter<String>
    ) : AdapterView.OnItemLongClickListener {

        // Deletes the long-pressed csv file and removes it from the list.

        override fun onItemLongClick(parent: AdapterView<*>?, v: View, position: Int, id: Long): Boolean {
            val itemName = parent?.getItemAtPosition(position) as String
            val filePath: String = Environment.getExternalStorageDirectory().toString() +
                    "/Android/data/" + packageName + "/" + folder + "/" + itemName
            File(filePath).delete()
            Toast.makeText(
                v.context,
                itemName + " " + v.resources.getString(R.string.load_config_toast_remove),
                Toast.LENGTH_LONG
            ).show()
            adapter.remove(itemName)
            adapter.notifyDataSetChanged()
            // Returning true consumes the long press, so the item's tap listener does not also
            // fire.
            return true
        }
    }

    private fun bindListListeners(adapter: ArrayAdapter<String>) {
        val packageName = view?.context?.applicationContext?.packageName.toString()
        // The cast fails if the view is gone, so this must run while the fragment's view exists,
        // as it does from onResume.
        val list = findCachedView(ViewIds.fragment_load_list) as ListView
        list.setOnItemClickListener { parent, v, position, _ ->
            val itemName = parent?.getItemAtPosition(position) as String
            val filePath: String = Environment.getExternalStorageDirectory().toString() +
                    "/Android/data/" + packageName + "/" + "Recipe" + "/" + itemName
            val csv = File(filePath)
            val csvData: String = csv.readText()
            // Splitting on commas alone leaves line breaks inside fields, which loadRecipe
            // expects.
            val csvDataList = csvData.split(",")

            //csv data list
            if (loadRecipe(csvDataList)) {
                Toast.makeText(
                    v.context,
                    v.resources.getString(R.string.load_config_toast_successful),
                    Toast.LENGTH_SHORT
                ).show()
                //recipe data loaded from csv file, back to main
                mainActivity.onBackPressed()
            } else {
                Toast.makeText(
                    v.context,
                    v.resources.getString(R.string.load_config_toast_fail),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        //Remove List item on long press
        val list2 = findCachedView(ViewIds.fragment_load_list) as ListView
        list2.setOnItemLongClickListener(RecipeDeleteListener(packageName, "Recipe", adapter))
    }

    //Find created folder /Recipe
    private fun loadRecipeFiles() {
        //Load recipe folder
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated only to obtain a context; this layout is never attached, and the adapter goes
        // onto the fragment's own list below.
        val view = inflater.inflate(R.layout.menu_load, null)
        val linearLayout: LinearLayout =
            view as LinearLayout


        val arrayAdapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1)

        val context = linearLayout.context
        val packageName = context.applicationContext.packageName.toString()
        var filePath = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + packageName

        // mkdir creates one level at a time, so the package folder is made before Recipe; both
        // calls do nothing if the folder already exists.
        File(filePath).mkdir()
        filePath += "/Recipe"
        File(filePath).mkdir()

        // Inhalt des Verzeichnises /Android/data/"com.package.app"/Recipe
        val fileList: Array<String> = File(filePath).list()!!
        // list() returns null if the path is not a readable directory, and the !! above then
        // throws. The test is a substring match, so a name such as a.csv.bak is listed too.
        for(j in fileList.indices) {
            if(fileList[j].contains(".csv")){
                arrayAdapter.add(fileList[j])
            }
        }

        val list = findCachedView(ViewIds.fragment_load_list) as ListView
        list.adapter = arrayAdapter

        // Neuen Listener registrieren
        bindListListeners(arrayAdapter)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
    override fun onPause() {
        super.onPause()
        mainActivity.menu?.findItem(R.id.action_info)?.isVisible = true
        mainActivity.menu?.findItem(R.id.action_fw_update)?.isVisible = true
        mainActivity.menu?.findItem(R.id.action_save_config)?.isVisible = true
        mainActivity.menu?.findItem(R.id.action_load_config)?.isVisible = true
        mainActivity.menu?.findItem(R.id.action_dark)?.isVisible = true

    }

    override fun onResume() {
        super.onResume()
        mainActivity.supportActionBar?.setTitle(R.string.action_load_config)

        mainActivity.menu?.findItem(R.id.action_info)?.isVisible = false
        mainActivity.menu?.findItem(R.id.action_fw_update)?.isVisible = false
        mainActivity.menu?.findItem(R.id.action_save_config)?.isVisible = false
        mainActivity.menu?.findItem(R.id.action_load_config)?.isVisible = false
        mainActivity.menu?.findItem(R.id.action_dark)?.isVisible = false

        // Runs on every resume, so the list is rebuilt from disk and the listeners are bound again
        // each time.
        loadRecipeFiles()
    }

    //this is matching to fragment xml and adding the layout
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_load, container, false)//adding the layout into our view
    }

    /**
     * Expects a header of four fields followed by 16 rows of a mode and three parameters, four
     * fields each. Item n reads indices 4n to 4n+3, so item 1 uses 4 to 7 and item 16 uses 64 to
     * 67. Fewer than 68 fields throws IndexOutOfBoundsException, and a parameter that is not a
     * number throws NumberFormatException. Only a wrong header returns false.
     */
    fun loadRecipe(data: List<String>): Boolean{
        val mMap = mainActivity.bleController.sensorFlags

        val tmpMap = mainActivity.bleController.ackFlags
        val mModeMap  = mainActivity.bleController.names
        val mParmMap  = mainActivity.bleController.floatValues
        val mColorMap = mainActivity.bleController.payloads

        // Shadows the mainActivity property; the maps above were already taken from it.
        val mainActivity = (activity as MainActivity)
        //get recipe + settings from loaded file, put string to map
        //check csv contains header mode, parameter1-3
        if(data[0].contains("Mode") &&
            data[1].contains("Parameter1") &&
            data[2].contains("Parameter2") &&
            data[3].contains("Parameter3")){

            for (item in 1..16) {
                val modeName = data[(4 * item) + 0]
                val colorParameters = floatArrayOf(data[(4 * item) + 1].toFloat(),
                    data[(4 * item) + 2].toFloat(),
                    data[(4 * item) + 3].toFloat())
                // Fields are split on commas only, so each mode field starts with the line break
                // that ends the row before. Only the text after it is kept: "\nRGB" becomes "RGB".
                mModeMap[item] = if (modeName.contains("\n")) modeName.substringAfter("\n") else modeName// maps a string to each integer key

                // The text null in a mode field is treated as no mode.
                if(mModeMap[item] == "null"){
                    mModeMap[item] = "NA"
                }
                mParmMap[item] = colorParameters

                //map items are selected
                mMap[item] = (mModeMap[item] != "NA") // maps a boolean: true

                // Only items with a mode get a new payload and are unlocked by clearing their ack
                // flag. NA items keep their old payload and ack flag but are deselected.
                if(mMap[item] == true) {
                    val params = mParmMap[item] ?: floatArrayOf()
                    //use built color command, will get recipe
                    mColorMap[item] = mainActivity.buildColorCommand(mModeMap[item]!!, params)
                    tmpMap[item] = false
                }
            }
            return true
        }
        return false
    }

    // Fragment-scoped View cache
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Also reached from the base class's onDestroyView, so the cache is emptied on every view
     * teardown and cached views never outlive their hierarchy.
     */
    override fun clearCache() {
        viewCache?.clear()
    }

    /**
     * Builds the map on first use. A lookup that finds nothing stores null, which counts as a
     * miss, so it is tried again on the next call. Returns null when there is no view.
     */
    fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var cached = cache[id]
        if (cached == null) {
            val root = view ?: return null
            cached = root.findViewById(id)
            cache[id] = cached
        }
        return cached
    }
}
