/*
 * Stand-in for the phone maker's device API class com.nokia.mid.ui.FullCanvas, which no package
 * registry serves. It is a plain Canvas that asks for the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
