/*
 * Holds a System.nanoTime start, a frame count and a running flag; the no-argument form starts
 * running.
 */
package com.norlano.scene.timing;

public class FrameClock
{
	long startNanos = System.nanoTime();
	int frameCount = 0;
	boolean running = true;	
	public FrameClock()
	{
		this(true);
	}
	
	public FrameClock(boolean start)
	{
		running  = start;
	}
}
