/*
 * Button listener for the save-config dialog that only dismisses the LoadingDialog it was built
 * with.
 */
package com.nordatra.rd.rgbpanel.fragment;

import android.view.View;

import com.nordatra.ios.ui.LoadingDialog;

final class SaveClickListener implements LoadingDialog.OnButtonClickListener {
   final LoadingDialog dialog;

   @Override
   public final void onClick(View view) {
      this.dialog.dismiss();
   }

   SaveClickListener(LoadingDialog dialog) {
      this.dialog = dialog;
   }
}
