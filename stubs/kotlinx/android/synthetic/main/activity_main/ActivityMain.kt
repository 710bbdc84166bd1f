// Stand-in for kotlinx.android.synthetic.main.activity_main, the accessors that the Kotlin Android
// Extensions plugin (Gradle only) would generate from layout activity_main: only `fab` is used.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.design.widget.FloatingActionButton
import com.nordatra.rd.rgbpanel.ViewIds

val Activity.fab: FloatingActionButton
    get() = findViewById(ViewIds.fab)
