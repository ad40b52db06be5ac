// Stand-in for the Nokia UI API's FullCanvas (the phone supplies the real one): a MIDP 2.0 Canvas
// that takes the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
