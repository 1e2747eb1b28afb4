/*
 * Keeps a grid of cells, one row per state and one column per position, each with a color, an
 * alternate color and a 16-float matrix, and crossfades between rows. transitionTo snapshots the
 * current blended values into fadeFrom, sets the target row and sets fadeTime to 2. advance counts
 * fadeTime down each frame, and the blend getters mix fadeFrom with the target row by fadeTime /
 * 2. Enum ordinals pick rows and columns.
 */
package com.norlano.lw.newyearscountdown.graphics;

import android.content.Context;

public class StateAnimator {
	int rows;
	int cols;
	/**
	 * Row-major: a cell sits at row * cols + col, so with cols=3, row 1 col 2 is index 5.
	 */
	Cell[] cells;
	/**
	 * One start snapshot per column, mixed against the target row while a fade runs.
	 */
	Cell[] fadeFrom;
	/**
	 * Remaining fade, from 2 down to 0; 0 means no fade is running.
	 */
	float fadeTime;
	/**
	 * Blending reads only toState; fromState changes only in settle and jumpTo.
	 */
	int fromState;
	int toState;

	private class Cell {
		int row, col;
		float[] color = new float[4];
		float[] altColor = new float[4];
		float[] matrix = new float[16];

		public Cell(int row, int col) {
			this.row = row;
			this.col = col;
			for (int i = 0; i < color.length; i++) {
				color[i] = 1;
				altColor[i] = 1;
			}

			// Every entry starts at 1, not an identity matrix.
			for (int i = 0; i < matrix.length; i++) {
				matrix[i] = 1;
			}
		}

		public void setColor(float[] color) {
			for (int i = 0; i < 4; i++) {
				this.color[i] = color[i];
			}
		}

		public void setColors(float[] color, float[] altColor) {
			for (int i = 0; i < 4; i++) {
				this.color[i] = color[i];
				this.altColor[i] = altColor[i];
			}
		}

		public float[] getColor() {
			// Returns the live array, so edits by a caller change the cell.
			return color;
		}

		public void setMatrix(float[] matrix) {
			for (int i = 0; i < 16; i++) {
				this.matrix[i] = matrix[i];
			}
		}

		public float[] getPrimaryColor() {
			return getColor();
		}

		public float[] getAltColor() {
			return altColor;
		}

		public float[] getMatrix() {
			return matrix;
		}
	}

	public StateAnimator(int rows, int cols) {
		this.rows = rows;
		this.cols = cols;
		cells = new Cell[this.rows * this.cols];
		for (int row = 0; row < this.rows; row++) {
			for (int col = 0; col < this.cols; col++) {
				cells[row * this.cols + col] = new Cell(row, col);
			}
		}
		fadeFrom = new Cell[this.cols];
		for (int col = 0; col < this.cols; col++) {
			// These snapshot cells take row index rows, one past the last grid row.
			fadeFrom[col] = new Cell(this.rows, col);
		}
		fromState = 0;
		toState = 0;
		fadeTime = 0;
	}

	public static float[] loadColor(Context context, int resId, float alpha) {
		float[] color = new float[4];
		int c = context.getResources().getColor(resId);
		// Unpacks the RGB bytes and scales each by alpha, with the alpha channel fixed at 1;
		// 0xFF8000 at alpha 0.5 gives (0.5, 0.251, 0, 1).
		color[0] = (0xFF & (c >> 16)) * alpha / 255;
		color[1] = (0xFF & (c >> 8)) * alpha / 255;
		color[2] = (0xFF & c) * alpha / 255;
		color[3] = 1f;
		return color;
	}

	public void settle() {
		// only settle if and when the animation is stopped
		// thus no jumping half way through an animation
		if (fadeTime <= 0) {
			this.fromState = this.toState;
		}
	}

	public void jumpTo(Enum row) {
		fromState = row.ordinal();
		toState = fromState;

		for (int col = 0; col < this.cols; col++) {
			// Copies the target row into fadeFrom so both sides of the mix match and the values
			// appear at once.
			this.fadeFrom[col].setColors(this.cells[this.fromState * this.cols
					+ col].getPrimaryColor(),
					this.cells[this.fromState * this.cols + col].getAltColor());
			this.fadeFrom[col].setMatrix(this.cells[this.fromState * this.cols
					+ col].getMatrix());
		}
		// Ratio 0.025 while running, which has no visible effect because the two sides are equal.
		fadeTime = 0.05f;
	}

	public void setCellColor(Enum row,

	Enum col, float[] color) {
		cells[row.ordinal() * this.cols + col.ordinal()].setColor(color);
	}

	public void setCellColors(Enum row, Enum col, float[] color, float[] altColor) {
		cells[row.ordinal() * this.cols + col.ordinal()].setColors(color, altColor);
	}

	/**
	 * sets the colors and matrix of a cell.
	 * 
	 * @param color
	 * @param altColor
	 * @param matrix
	 */
	public void setCellFull(Enum row, Enum col, float[] color, float[] altColor,
			float[] matrix) {
		setCellColors(row, col, color, altColor);
		setCellMatrix(row, col, matrix);
	}

	/**
	 * Advance the animation and return true if the animation is still running.
	 * 
	 * @param time
	 * @return status
	 */
	public boolean advance(float time) {
		if (this.fadeTime > 0) {

			this.fadeTime = this.fadeTime - time;
			// Clamped to 0, and this call still returns true; the next call returns false.
			if (this.fadeTime <= 0) {
				this.fadeTime = 0;
			}
			return true;
		} else {
			return false;
		}
	}

	float[] blendColor(int col) {
		return mix(fadeFrom[col].getColor(), cells[this.toState * this.cols + col]
				.getColor());
	}

	public float[] getCellColor(Enum row, Enum col) {
		return cells[row.ordinal() * this.cols + col.ordinal()].getColor();
	}

	float[] mix(float[] color1, float[] color2) {
		// Returns a new array, so the cells are never changed by blending.
		float[] mix = new float[color1.length];
		// fadeTime 2 gives ratio 1, all color1; fadeTime 0.5 gives 0.25, so 25% start and 75%
		// target.
		float ratio = fadeTime / 2;

		for (int i = 0; i < mix.length; i++) {
			mix[i] = (color1[i] * ratio) + (color2[i] * (1F - ratio));
		}
		return mix;
	}

	float[] blendPrimaryColor(int col) {
		return mix(fadeFrom[col].getPrimaryColor(),
				cells[this.toState * this.cols + col].getPrimaryColor());
	}

	float[] blendAltColor(int col) {
		return mix(fadeFrom[col].getAltColor(), cells[this.toState * this.cols
				+ col].getAltColor());
	}

	/**
	 * Mixes the matrices entry by entry, the same way as the colors.
	 */
	float[] blendMatrix(int col) {
		return mix(fadeFrom[col].getMatrix(), cells[this.toState * this.cols + col]
				.getMatrix());
	}

	public void transitionTo(Enum row) {
		for (int col = 0; col < this.cols; col++) {
			// Snapshots before toState changes, so a transition started mid-fade continues from
			// the current blend instead of jumping.
			this.fadeFrom[col].setColors(this.blendPrimaryColor(col),
					this.blendAltColor(col));
			this.fadeFrom[col].setMatrix(this.blendMatrix(col));
		}
		this.toState = row.ordinal();
		// Starts the countdown at 2, the value whose half gives a mix ratio of 1.
		this.fadeTime = 2;
	}

	public float[] getCellPrimaryColor(Enum row, Enum col) {
		return cells[row.ordinal() * this.cols + col.ordinal()].getPrimaryColor();
	}

	public float[] getCellAltColor(Enum row, Enum col) {
		return cells[row.ordinal() * this.cols + col.ordinal()].getAltColor();
	}

	public float[] getCellMatrix(Enum row, Enum col) {
		return cells[row.ordinal() * this.cols + col.ordinal()].getMatrix();
	}

	public void setCellMatrix(Enum row, Enum col, float[] matrix) {
		cells[row.ordinal() * this.cols + col.ordinal()].setMatrix(matrix);
	}

	/**
	 * The position ordinal is used as the column index into the blended values.
	 */
	public float[] getPrimaryColor(Enum position) {
		return this.blendPrimaryColor(position.ordinal());
	}

	public float[] getAltColor(Enum position) {
		return this.blendAltColor(position.ordinal());
	}

	public float[] getMatrix(Enum position) {
		return this.blendMatrix(position.ordinal());
	}

	public float[] getColor(Enum position) {
		return this.blendColor(position.ordinal());
	}
}
