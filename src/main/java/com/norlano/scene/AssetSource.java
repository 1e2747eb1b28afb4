/*
 * Empty marker type; AssetStore implements it and GameActivity holds its asset store through it.
 */
package com.norlano.scene;

public interface AssetSource
{
}
