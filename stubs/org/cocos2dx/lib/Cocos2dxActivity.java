// Stand-in for the Cocos2d-x engine's activity (the engine is not part of this source): a plain
// Activity with the members that the app calls. It draws nothing and loads no native library.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
    // The engine shows or hides the system's virtual buttons over its view; there is no view here.
    public void setEnableVirtualButton(boolean value) {
    }
}
