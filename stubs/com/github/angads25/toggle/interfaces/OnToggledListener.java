// Stand-in for com.github.angads25.toggle.interfaces.OnToggledListener (the angads25 toggle
// library, not on Maven Central): told when a LabeledSwitch is flipped by a tap.
package com.github.angads25.toggle.interfaces;

import com.github.angads25.toggle.LabeledSwitch;

public interface OnToggledListener {
    void onSwitched(LabeledSwitch labeledSwitch, boolean isOn);
}
