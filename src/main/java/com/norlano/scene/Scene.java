/*
 * Abstract base for a game scene: a subclass gets the Viewport and implements update, draw, pause,
 * resume and finish, which GameActivity calls from the GL render thread.
 */
package com.norlano.scene;

import com.norlano.scene.android.Viewport;

public abstract class Scene
{
	/**
	 * Shared design resolution of 1024 by 768, held as mutable statics.
	 */
	public static float designWidth = 1024.0f, designHeight=768.0f;
	protected final Viewport viewport;
	protected final GameHost host;

	public Scene(Viewport viewport)
	{
		this.viewport = viewport;
		
		host=null;
	}

	public abstract void update(float deltaTime);
	public abstract void pause();
	public abstract void resume();
	public abstract void finish();
	public abstract void draw(float deltaTime, float unused);
}
