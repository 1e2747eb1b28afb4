/*
 * Reports the drawing size either from a GLSurfaceView's current size or from fixed numbers.
 * setSize switches to fixed mode by dropping the view, and setGl stores the GL handle.
 */
package com.norlano.scene.android;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class Viewport
{
	GLSurfaceView view = null;
	GL10 gl;
	int fixedWidth, fixedHeight;
	
	public Viewport(int width,int height)
	{
		view = null;
		fixedWidth = width;
		fixedHeight = height;
	}
	
	/**
	 * In this mode the size comes from the view and the fixed fields stay 0.
	 */
	public Viewport(GLSurfaceView _view)
	{
		view = _view;
	}
	
	public int getWidth()
	{
		if(view == null)
			return fixedWidth;
 		else
 			return view.getWidth(); 		
	}
	
	public void setSize(int width, int height)
	{
		view = null;
		fixedWidth = width;
		fixedHeight = height;
	}
	
	public void setGl(GL10 gl)
	{
		this.gl = gl;
	}
	
	public int getHeight()
	{
		if(view == null)
			return fixedHeight;
 		else
 			return view.getHeight();
	}
}
