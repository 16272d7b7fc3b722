/*
 * Builds a dialog from a layout resource with the Dialog style, no window background, and a width
 * 120 pixels narrower than Config.screenWidth, so 1080 gives 960.
 */
package com.welravan.suipai.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

import com.welravan.suipai.R;
import com.welravan.suipai.config.Config;

public class CommonDialog extends Dialog{
    
    public CommonDialog(Context context, int resLayout) {
        super(context, R.style.Dialog);
        this.setContentView(resLayout);
        getWindow().setBackgroundDrawable(null);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = Config.screenWidth - 120;
        getWindow().setAttributes(lp);
    }
}
