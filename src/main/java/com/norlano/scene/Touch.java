/*
 * Holds TouchEvent, a record of an Android MotionEvent action code, a pointer index and a pixel
 * position, with a readable toString.
 */
package com.norlano.scene;

import android.view.MotionEvent;

public interface Touch
{
	static class TouchEvent
	{
		public int action;
		public int pointer;
		public int posX;
		public int posY;
		
		@Override
		public String toString()
		{
			// Any action other than DOWN or MOVE, such as CANCEL, prints as touch up.
			return (action == MotionEvent.ACTION_DOWN ? "touch down, " : action == MotionEvent.ACTION_MOVE ? "touch dragged, " : "touch up, ")
			+ pointer + "," + posX + "," + posY;
		}
	}
}
