/*
 * Renders a continuous stream of point-sprite bokeh particles from a fixed ring of vertex slots.
 * Each slot holds a position, size, birth time, duration and color ratio. advance moves head, the
 * oldest slot still inside a live window of overlap slots, and re-randomizes slots that fall out
 * of the window with initParticle. uploadRange stages those slots in the client buffer, and
 * updateBuffer sends a whole half to the GPU once that half is behind the head. draw issues one or
 * two GL_POINTS calls over the window, using drawStart, drawCount and loopTime so that slots from
 * the previous lap get a time shifted by cycleTime.
 */
package com.norlano.lw.newyearscountdown.fireworks;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.newyearscountdown.full.R;
import com.norlano.lw.newyearscountdown.graphics.MathUtil;

import java.nio.Buffer;

/**
 * Class for creating circular shaped bokeh particles
 */
public class BokehParticles extends GlShape
{
	/**
	 * Births per time unit; timeStep is its reciprocal, so 20 gives one birth every 0.05.
	 */
	int particleCount = 20;
	int bufferSize;
	/**
	 * Number of consecutive slots that can be alive at once: one per timeStep over the longest
	 * duration, plus one.
	 */
	int overlap;
	/**
	 * Index of the oldest slot in the live window; advance moves it and the first draw pass starts
	 * there.
	 */
	int head;
	float radius;
	float ellipseWidth;
	float height;
	float[] center = new float[3];
	float durationMin = 0.15f;
	float durationMax = 0.15f;
	/**
	 * Time for one lap of the ring, bufferSize * timeStep; advance wraps time by it.
	 */
	float cycleTime;
	float timeStep;
	float sizeMin;
	float sizeMax;
	float[] colorBase1 = new float[4];
	float[] colorBase2 = new float[4];
	/**
	 * Color-over-life table, sent as a 4x4 matrix uniform together with its four key times in
	 * colorOverLifeTimes.
	 */
	float[] colorOverLifeMatrix = new float[] { 1,1,1,0, 1,.9f,.3f,1, 1,.2f,.2f,1, 1,0,0,0 };
	float[] colorOverLifeTimes = new float[] { 0, 0.2f, 0.8f, 1 };
	/**
	 * Four size keys plus a fifth value, which draw packs with the three values of
	 * sizeOverLifeLastAndInitTimes into one vec4.
	 */
	float[] sizeOverLifeTimes = new float[] { 0, 0.2f, 0.8f, 1, 1 };
	float[] sizeOverLifeLastAndInitTimes = new float[] { 0.2f, 0.4f, 0.6f };
	boolean firstCycle;
	/**
	 * Record which half of the ring was last sent with updateBuffer, so that each half goes to the
	 * GPU once per lap.
	 */
	boolean firstHalfFilled = false;
	boolean secondHalfFilled = false;
	EmitterShape shape;
	float[] direction = new float[3];

	public static enum EmitterShape
	{
		SPHERE, ELLIPSE, CONE, RECTANGLE
	}

	/**
	 * Copies every array element by element, so colorBase1, colorBase2 and colorOverLifeTimes need
	 * at least 4 values, sizeOverLifeTimes needs 5, colorOverLifeMatrix needs 16, and center,
	 * direction and sizeOverLifeLastAndInitTimes need 3. All slots are filled before setupBuffers
	 * runs.
	 */
	public BokehParticles(Context ctx, int vboId, float[] center,
			int particleCount, float durationMax, float durationMin,
			float[] colorBase1, float[] colorBase2, float[] colorOverLifeMatrix, float[] colorOverLifeTimes,
			float sizeMin, float sizeMax, 
			float[] sizeOverLifeTimes, float[] sizeOverLifeLastAndInitTimes,
			EmitterShape shape, float radius, float ellipseWidth, float[] direction, float height,
			int minBufferSize)
	{
		super(ctx);

		this.shape = shape;
		this.radius = radius;
		this.ellipseWidth = ellipseWidth;
		this.height = height;
		this.particleCount = particleCount;
		// Spacing of birth times; slot i is born at i * timeStep.
		this.timeStep = 1f / this.particleCount;
		this.durationMax = durationMax;
		this.durationMin = durationMin;
		
		for (int i = 0; i < 4; i++)
		{
			this.colorBase1[i] = colorBase1[i];
			this.colorBase2[i] = colorBase2[i];
			this.colorOverLifeTimes[i] = colorOverLifeTimes[i];
			this.sizeOverLifeTimes[i] = sizeOverLifeTimes[i];
		}

		this.sizeOverLifeTimes[4] = sizeOverLifeTimes[4];
		
		for (int i = 0; i < 16; i++)
			this.colorOverLifeMatrix[i] = colorOverLifeMatrix[i];

		for (int i = 0; i < 3; i++)
		{
			this.center[i] = center[i];
			this.sizeOverLifeLastAndInitTimes[i] = sizeOverLifeLastAndInitTimes[i];
			this.direction[i] = direction[i];
		}

		this.sizeMin = sizeMin;
		this.sizeMax = sizeMax;
		// Example: 20 particles with durationMax 0.15 give overlap = ceil(3) + 1 = 4 and
		// bufferSize = 8. A larger minBufferSize replaces the 8.
		this.overlap = (int) Math.ceil(this.particleCount * this.durationMax) + 1;
		this.bufferSize = overlap * 2;
		
		if (bufferSize < minBufferSize)
			bufferSize = minBufferSize;

		this.vboId = vboId;
		this.vertexShaderRes = R.raw.e_bokeh_v;
		this.fragmentShaderRes = R.raw.e_bokeh_f;
		this.attribNames = new String[] { "a_Position", "a_Size", "a_InitTime", "a_Duration", "a_ColorBaseRatio" };
		setAttributeSizes(new int[] { 3, 1, 1, 1, 1 });
		this.attribHandles = new int[attribNames.length];
		this.uniformNames = new String[] { "u_MVPMatrix", "u_HeightOfNearPlane", "u_Time", "u_ColorOverLifeTime", "u_ColorOverLifeTimeInitTimes", "u_SizeOverLifeTime", "u_SizeOverLifeTimeLastAndInitTimes", "u_ColorBase1", "u_ColorBase2", "u_Texture" };
		this.uniformHandles = new int[uniformNames.length];

		vertexCount = bufferSize;
		// Example: 8 slots at timeStep 0.05 give a lap of 0.4.
		cycleTime = bufferSize * timeStep;
		head = 0;
		firstCycle = true;
		vertices = new float[bufferSize * stride];
		for (int i = 0; i < vertexCount; i++)
			initParticle(i);

		// Dynamic usage, since halves of the buffer are rewritten every lap; it is set before
		// setupBuffers.
		setUsage(GLES20.GL_DYNAMIC_DRAW); 
		setupBuffers();
		time = 0;
	}

	// Number of draw calls needed: two when the live range wraps around the buffer end
	int drawPassCount() 
	{
		if (head + overlap > bufferSize)
			return 2;
		else
			return 1;
	}

	@Override
	public void advance(float step)
	{
		super.advance(step);	
		// Wrapping keeps time inside one lap so that it can be compared with slot birth times;
		// firstCycle is cleared after the first wrap.
		if (time >= cycleTime)
		{
			time -= cycleTime;
			firstCycle = false;
		}

		// Oldest slot of the window that ends at the most recently born slot. Example with
		// timeStep 0.05, overlap 4 and bufferSize 8: time 0.12 gives 2 - 4 + 1 = -1, which wraps
		// to 7, so slots 7, 0, 1 and 2 are live.
		int newhead = (int) (time / timeStep) - overlap + 1;

		if (newhead < 0)
			newhead += bufferSize;
		else if (newhead >= bufferSize)
			newhead -= bufferSize;

		// The head moved forward without wrapping, so the slots it passed are re-randomized and
		// staged.
		if (newhead > head)
		{
			for (int i = head; i < newhead; i++)
				initParticle(i);
			uploadRange(head, newhead - head);
			
			// Once the head is in the second half, every first-half slot is behind it, so that
			// half is sent once and the flags arm the upload of the other half.
			if (newhead >= bufferSize / 2 && !firstHalfFilled)
			{
				firstHalfFilled = true;
				secondHalfFilled = false;
				updateBuffer(0, bufferSize / 2);
			}
			
			head = newhead;
			for (int i = 0; i < drawPassCount(); i++)
			{
			}
		}
		else if (newhead < head)
		{
			// The head wrapped past the end, so slots from the old head to the end and from 0 to
			// the new head are refreshed and staged as two ranges.
			for (int i = head; i < bufferSize; i++)
				initParticle(i);
			for (int i = 0; i < newhead; i++)
				initParticle(i);

			uploadRange(head, bufferSize - head);

			if (newhead > 0)
				uploadRange(0, newhead);

			// After the wrap the second half is behind the head, so it is sent once and the flags
			// arm the first half again.
			if (newhead >= 0 && !secondHalfFilled)
			{
				firstHalfFilled = false;
				secondHalfFilled = true;
				updateBuffer(bufferSize / 2, bufferSize / 2);
			}
			
			head = newhead;

			for (int i = 0; i < drawPassCount(); i++)
			{
			}
		}
	}

	/**
	 * Writes one slot of stride floats in attribute order: position, size, birth time, duration
	 * and color ratio.
	 */
	void initParticle(int i)
	{
		float theta = MathUtil.randomRange(1, -1) * (float) Math.PI;
		// cos(phi) equals minus the random value, so the offset below lies on the surface of the
		// sphere or ellipsoid rather than inside it.
		float phi = (float) (Math.asin(MathUtil.randomRange(1, -1)) + Math.PI / 2.0);
		float[] offset = new float[3];

		// CONE and RECTANGLE take neither branch, so their offset stays zero and those particles
		// start at center.
		if (shape == EmitterShape.SPHERE)
		{
			offset[0] = radius * (float) (Math.sin(phi) * Math.cos(theta));
			offset[1] = radius * (float) (Math.sin(phi) * Math.sin(theta));
			offset[2] = radius * (float) (Math.cos(phi));
		}
		else if (shape == EmitterShape.ELLIPSE)
		{
			offset[0] = radius * (float) (Math.sin(phi) * Math.cos(theta));
			offset[1] = ellipseWidth * (float) (Math.sin(phi) * Math.sin(theta));
			// The ellipsoid has half-axes radius, ellipseWidth and height / 2.
			offset[2] = height * 0.5f * (float) (Math.cos(phi));
		}

		vertices[i * stride + 0] = center[0] + offset[0];
		vertices[i * stride + 1] = center[1] + offset[1];
		vertices[i * stride + 2] = center[2] + offset[2];
		vertices[i * stride + 3] = MathUtil.randomRange(sizeMin, sizeMax);
		// The birth time is fixed by the slot, so a refreshed slot is reborn at the same point of
		// the next lap.
		vertices[i * stride + 4] = i * timeStep;
		vertices[i * stride + 5] = MathUtil.randomRange(durationMax, durationMin);
		vertices[i * stride + 6] = (float) Math.random();
	}

	/**
	 * Copies count slots into the client-side vertexBuffer at the same float offset and rewinds
	 * it; the GPU copy changes only in updateBuffer.
	 */
	void uploadRange(int start, int count)
	{
		int offset = start * stride;
		((Buffer) vertexBuffer).position(offset);
		vertexBuffer.put(vertices, offset, count * stride);
		((Buffer) vertexBuffer).position(0);
	}

	@Override
	public void draw(float[] mvpMatrix)
	{
		// Add program to OpenGL environment
		GLES20.glUseProgram(programId);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

		enableAttributes();

		// apply the projection and view transformation
		GLES20.glUniformMatrix4fv(uniformHandles[0], 1, false, mvpMatrix, 0);

		// Set height of near plane
		GLES20.glUniform1f(uniformHandles[1], nearPlaneHeight);

		// Set color matrix over life
		GLES20.glUniformMatrix4fv(uniformHandles[3], 1, false, colorOverLifeMatrix, 0);

		// Set color init times
		GLES20.glUniform4fv(uniformHandles[4], 1, colorOverLifeTimes, 0);
		// Set size over life
		GLES20.glUniform4fv(uniformHandles[5], 1, sizeOverLifeTimes, 0);

		// Set size init times
		GLES20.glUniform4f(uniformHandles[6], sizeOverLifeTimes[4], sizeOverLifeLastAndInitTimes[0], sizeOverLifeLastAndInitTimes[1], sizeOverLifeLastAndInitTimes[2]);

		// Set color1 and color2
		GLES20.glUniform4fv(uniformHandles[7], 1, colorBase1, 0);
		GLES20.glUniform4fv(uniformHandles[8], 1, colorBase2, 0);

		// Set texture unit
		GLES20.glUniform1i(uniformHandles[9], 0);

		// Each pass sets its own u_Time, because the wrapped tail needs a time shifted by one lap.
		for (int i = 0; i < drawPassCount(); i++)
		{
			GLES20.glUniform1f(uniformHandles[2], loopTime(i));
			GLES20.glDrawArrays(GLES20.GL_POINTS, drawStart(i), drawCount(i));
		}

		disableAttributes();
	}

	/**
	 * Only updates the arrays, which draw sends as uniforms on its next call; colorOverLifeTimes
	 * and the size settings stay as they were.
	 */
	public void setColors(float[] colorBase1, float[] colorBase2, float[] colorOverLifeMatrix)
	{
		for (int i = 0; i < 4; i++)
		{
			this.colorBase1[i] = colorBase1[i];
			this.colorBase2[i] = colorBase2[i];
		}

		for (int i = 0; i < 16; i++)
			this.colorOverLifeMatrix[i] = colorOverLifeMatrix[i];
	}

	/**
	 * Pass 0 starts at head; the wrapped second pass starts at slot 0.
	 */
	int drawStart(int drawPass)
	{
		return drawPass == 0 ? head : 0;
	}

	void updateBuffer(int start, int count)
	{
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);
		// Offsets and sizes are in bytes, four per float; the buffer, positioned at the first
		// float of the range, is the data source.
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, start * stride * 4, count * stride * 4, ((Buffer) vertexBuffer).position(start * stride));
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}

	/**
	 * Pass 0 covers head up to the buffer end, capped at overlap; pass 1 covers the rest from slot
	 * 0. Example: head 7, bufferSize 8 and overlap 4 give 1 slot, then 3.
	 */
	int drawCount(int drawPass)
	{
		int count;
		if (drawPass == 0)
		{
			count = bufferSize - head;
			if (count > overlap)
				count = overlap;
		}
		else
		{
			count = overlap - (bufferSize - head);
		}
		return count;
	}

	/**
	 * When head is past the current slot index, pass 0 draws slots born in the previous lap, whose
	 * birth times exceed time, so one lap is added. Example: time 0.12, timeStep 0.05 and head 7
	 * give 2.4 < 7, so 0.52 is sent and slot 7, born at 0.35, is 0.17 old.
	 */
	float loopTime(int drawPass)
	{
		float time = this.time;

		if (drawPass == 0)
			if (this.time / timeStep < head)
				time = this.time + cycleTime;

		return time;
	}
}
