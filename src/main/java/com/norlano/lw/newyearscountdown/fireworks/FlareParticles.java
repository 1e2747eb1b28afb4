/*
 * Draws a group of flare points around a fixed origin as GL point sprites from one dynamic vertex
 * buffer. The constructor keeps the given points, writes each one as origin plus point along with
 * two random values, and uploads the buffer. updateFlares overwrites a run of those points,
 * rebuilds the whole vertex array, pushes it into the existing VBO with glBufferSubData and sets
 * how many flares draw renders. draw sends the colors, the size and the inherited time, then draws
 * visibleCount points from vertex 0 in a single call.
 */
package com.norlano.lw.newyearscountdown.fireworks;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.scene.model.points.ParticlePoint;
import com.norlano.lw.newyearscountdown.full.R;
import com.norlano.lw.newyearscountdown.graphics.MathUtil;

import java.nio.Buffer;
import java.util.ArrayList;

public class FlareParticles extends GlShape
{
	float[] origin = new float[3];

    // particle variables
    float[] colorBase1 = new float[4];
	float[] colorBase2 = new float[4];
	float flareSize;

	/**
	 * The list holds the caller's ParticlePoint objects, not copies, so updateFlares writes
	 * through to them.
	 */
	ArrayList<ParticlePoint> flares = new ArrayList<ParticlePoint>(50);

	/**
	 * draw renders this many flares from the start of the buffer; the constructor sets it to 42,
	 * and it stays there until the first updateFlares call.
	 */
	int visibleCount = 0;
	int totalFlares;
	int reserveCount;


	public FlareParticles (
			Context context,
			int vbo,
			float[] origin,
			ArrayList<ParticlePoint> particles,
			float[] colorBase1,
			float[] colorBase2,
			float flareSize)

    {
        super(context);

        for (int i = 0; i < particles.size(); i++)
        {
        	flares.add(particles.get(i));
        }

        reserveCount = flares.size() - 13;

        for (int i = 0; i < 3; i++)
        {
        	this.origin[i] = origin[i];
        }

        for (int i = 0; i < 4; i++)
        {
            this.colorBase1[i] = colorBase1[i];
            this.colorBase2[i] = colorBase2[i];
        }

        this.flareSize = flareSize;

		totalFlares = flares.size();
        visibleCount = 6 * 7;
        vboId = vbo;

        vertexShaderRes = R.raw.e_flaresgroupedpredefined_v;
        fragmentShaderRes = R.raw.e_fireworklaunch_f;

        // Setup attribute names
        attribNames = new String[] { "a_Position",
                "a_Random"
        };

        // Each vertex has five floats: the position, then two random values for a_Random.
        setAttributeSizes(new int[] { 3, 2 });
        attribHandles = new int[attribNames.length];

        // Setup uniform names
        uniformNames = new String[] { "u_MVPMatrix",
        		"u_HeightOfNearPlane",
                "u_Time",
                "u_Size",
                "u_ColorBase1",
                "u_ColorBase2",
				"u_Texture"
        		};

        uniformHandles = new int[uniformNames.length];

		vertexCount = totalFlares;
        vertices = new float[vertexCount*stride];

        for (int i = 0; i < totalFlares; i++)
		{
			// Position
			vertices[i*stride+0] = origin[0] + flares.get(i).x;
			vertices[i*stride+1] = origin[1] + flares.get(i).y;
			vertices[i*stride+2] = origin[2] + flares.get(i).z;

			// Each vertex gets two random values from randomRange(3, 1) for a_Random.
			vertices[i*stride+3] = MathUtil.randomRange(3, 1);
			vertices[i*stride+4] = MathUtil.randomRange(3, 1);
		}

        // The usage is set before setupBuffers because updateFlares rewrites this buffer after it
        // is created.
        setUsage(GLES20.GL_DYNAMIC_DRAW);

        // Setup the buffers
        setupBuffers();
    }

	@Override
	public void advance(float deltaTime)
	{
		super.advance(deltaTime);
	}

	public void updateFlares(ArrayList<ParticlePoint> updatePoints, int offset)
	{
		// For example, 10 points with offset 5 overwrite flares 5 to 14 and set visibleCount to
		// 15. offset plus the list size must not exceed totalFlares, or flares.get throws.
		visibleCount = updatePoints.size() + offset;

		for (int i = 0; i < updatePoints.size(); i++)
        {
        	ParticlePoint p = updatePoints.get(i);
        	flares.get(i + offset).set(
    			p.x,
				p.y,
				p.z);
        }

        // Every flare is rewritten, not only the updated run, and its random values are drawn
        // again on each call.
        for (int i = 0; i < totalFlares; i++)
		{
			// Position
			vertices[i*stride+0] = origin[0] + flares.get(i).x;
			vertices[i*stride+1] = origin[1] + flares.get(i).y;
			vertices[i*stride+2] = origin[2] + flares.get(i).z;

			vertices[i*stride+3] = MathUtil.randomRange(3, 1);
			vertices[i*stride+4] = MathUtil.randomRange(3, 1);
		}

    	((Buffer)vertexBuffer).position(0);
        vertexBuffer.put(vertices, 0, stride * totalFlares);
        ((Buffer)vertexBuffer).position(0);

        // Copy the data to the buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);
        // The size is in bytes: four bytes per float, times stride floats, times totalFlares.
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER,
        	0,
        	totalFlares * stride * 4,
            ((Buffer)vertexBuffer).position(0));

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}

    @Override
	public void draw(float[] mvpMatrix)
	{
    	// Select our program
    	GLES20.glUseProgram(programId);

    	// Set vbo
    	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);

    	// Bind the particle texture
    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

    	// Enable the vertex attributes for rendering
    	enableAttributes();

    	// Send uniform data to the shaders
    	GLES20.glUniformMatrix4fv(uniformHandles[0], 1, false, mvpMatrix, 0);

		GLES20.glUniform1f(uniformHandles[1], nearPlaneHeight);
		GLES20.glUniform1f(uniformHandles[3], flareSize);

		GLES20.glUniform4fv( uniformHandles[4], 1, colorBase1, 0 );
		GLES20.glUniform4fv( uniformHandles[5], 1, colorBase2, 0 );

		GLES20.glUniform1i( uniformHandles[6], 0 );

        // All visible flares share the inherited time and are drawn in one call starting at vertex
        // 0.
        GLES20.glUniform1f(uniformHandles[2], time);
    	GLES20.glDrawArrays(GLES20.GL_POINTS, 0, visibleCount);


        disableAttributes();
	}

    public void setColors(float[] color1, float[] color2)
    {
    	for (int i = 0; i < 4; i++)
    	{
    		colorBase1[i] = color1[i];
    		colorBase2[i] = color2[i];
    	}
    }

    @Override
    public void setNearPlaneHeight(float nearPlaneHeight)
    {
    	super.setNearPlaneHeight(nearPlaneHeight);
    }
}
