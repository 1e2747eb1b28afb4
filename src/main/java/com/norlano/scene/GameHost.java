package com.norlano.scene;

/**
 * What runs a scene: it makes the scene it drives.
 */
public interface GameHost
{
	public Scene createScene();
}
