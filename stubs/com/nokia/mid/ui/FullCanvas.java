package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves: a Canvas that takes the whole
 * screen, soft key area included. It holds only what the game uses.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		// MIDP 2.0 call; the real FullCanvas is full-screen without it.
		setFullScreenMode(true);
	}
}
