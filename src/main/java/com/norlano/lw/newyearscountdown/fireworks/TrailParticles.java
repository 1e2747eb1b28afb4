/*
 * Draws trails as sliding windows over one shared static vertex buffer of GL point sprites. The
 * constructor fills totalParticles vertices, each with an init time one spawnInterval after the
 * previous one, plus a random offset, size, duration, speed and pair of cone angles. spawnTrail
 * takes a Trail from a pool and starts it at a given origin, speed and direction. advance ages
 * each Trail and returns it to the pool once its lifetime plus durationMin has passed.
 * Trail.update picks the run of vertices that has been emitted and is still visible, and draw
 * issues one GL_POINTS call per Trail over that run, with the Trail's origin, direction and
 * elapsed time as uniforms.
 */
package com.norlano.lw.newyearscountdown.fireworks;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.newyearscountdown.full.R;
import com.norlano.lw.newyearscountdown.graphics.MathUtil;

import java.util.ArrayList;

public class TrailParticles extends GlShape
{
	/**
	 * This is the number of points emitted per second of trail; the constructor replaces the
	 * default.
	 */
	int particleCount = 20;
	float durationMin = 0.15f;
	float durationMax = 0.15f;
    /**
     * This is the length of each Trail's visible window, in vertices.
     */
    int visibleParticles;
	int totalParticles;
	/**
	 * This is the number of seconds between the init times of consecutive vertices.
	 */
	float spawnInterval;

    // particle variables
    float sizeMin;
    float sizeMax;
    float speedMin;
    float speedMax;
    float radius;
    /**
     * Stored in radians; the constructor converts it once.
     */
    float spreadAngle;

    float[] colorBase1 = new float[4];
	float[] colorBase2 = new float[4];
	float[] sizeOverLife = new float[]{0.0f, 0.2f, 0.8f, 1.0f, 1};
	float[] sizeOverLifeTimes = new float[]{0.2f, 0.4f, 0.6f};
	float[] colorOverLife = new float[]{
			1.0f, 1.0f, 1.0f, 0.0f,
			1.0f, 0.9f, 0.3f, 1.0f,
			1.0f, 0.2f, 0.2f, 1.0f,
			1.0f, 0.0f, 0.0f, 0.0f
	};
	float[] colorOverLifeTimes = new float[]{0.0f, 0.2f, 0.8f, 1.0f};


	/**
	 * Five Trails are preallocated; spawnTrail creates more when freeTrails is empty, and advance
	 * returns finished ones.
	 */
	ArrayList<Trail> activeTrails = new ArrayList<Trail>(5);
	ArrayList<Trail> freeTrails = new ArrayList<Trail>(5);


	public TrailParticles (
			Context context,
			int vbo,
			float maxLifetime,
			int particleCount,
			float speedMin,
			float speedMax,
			float durationMin,
			float durationMax,
			float[] sizePoints,
			float[] sizeTimes,
			float[] colorBase1,
			float[] colorBase2,
			float[] colorPoints,
			float[] colorTimes,
			float sizeMin,
            float sizeMax,
            float radius,
            float cone)

    {
        super(context);

        for (int i = 0; i < 5; i++)
        {
            freeTrails.add(new Trail());
        }

        this.particleCount = particleCount;
		this.durationMin = durationMin;
		this.durationMax = durationMax;

        // colorBase1, colorBase2 and colorTimes need at least 4 floats, sizePoints 5, colorPoints
        // 16 and sizeTimes 3, or the copies throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 4; i++)
        {
            this.colorBase1[i] = colorBase1[i];
            this.colorBase2[i] = colorBase2[i];
            this.colorOverLifeTimes[i] = colorTimes[i];
            this.sizeOverLife[i] = sizePoints[i];
        }
        this.sizeOverLife[4] = sizePoints[4];

        for (int i = 0; i < 16; i++)
        {
            this.colorOverLife[i] = colorPoints[i];
        }

        for (int i = 0; i < 3; i++)
        {
            this.sizeOverLifeTimes[i] = sizeTimes[i];
        }

        this.sizeMin = sizeMin;
        this.sizeMax = sizeMax;

		this.speedMin = speedMin;
		this.speedMax = speedMax;

        this.radius = radius;
        this.spreadAngle = (float)Math.toRadians(cone);

        // For example, particleCount 20 and durationMin 0.15 give 3 visible points.
        // maxLifetime 1.5 gives 30 vertices, and points are spaced 0.05 apart.
        // particleCount 0 makes spawnInterval infinite.
        visibleParticles = (int)Math.ceil(this.particleCount * this.durationMin);
        totalParticles = (int)Math.ceil(this.particleCount * maxLifetime);
		spawnInterval = ((float)1 / particleCount);

        vboId = vbo;

        vertexShaderRes = R.raw.e_fireworkspredefinedtrail_v;
        fragmentShaderRes = R.raw.e_fireworktrail_f;

        // Setup attribute names
        attribNames = new String[] { "a_Position",
                "a_Size",
                "a_InitTime",
                "a_Duration",
                "a_Velocity",
				"a_ColorBaseRatio"
        };

        // fillVertex writes ten floats per vertex: the position, size, init time and duration,
        // then speed and two angles in a_Velocity, and a random value in a_ColorBaseRatio.
        setAttributeSizes(new int[] { 3, 1, 1, 1, 3, 1 });
        attribHandles = new int[attribNames.length];

        // Setup uniform names
        uniformNames = new String[] { "u_MVPMatrix",
        		"u_HeightOfNearPlane",
                "u_Time",
                "u_ColorOverLifeTime",
                "u_ColorOverLifeTimeInitTimes",
                "u_SizeOverLifeTime",
                "u_SizeOverLifeTimeLastAndInitTimes",
                "u_ParentPosition",
				"u_ParentVelocity",
				"u_Physics",
                "u_ColorBase1",
                "u_ColorBase2",
				"u_Texture"
        		};

        uniformHandles = new int[uniformNames.length];

		vertexCount = totalParticles;
        vertices = new float[vertexCount*stride];

		for (int i = 0; i < totalParticles; i++)
		{
			fillVertex(i);
		}

        // Setup the buffers
        setupBuffers();

		time = 0;
    }

	@Override
	public void advance(float deltaTime)
	{
		super.advance(deltaTime);

		// The loop runs backwards so that remove(i) does not skip the next Trail.
		for (int i = activeTrails.size() - 1; i >= 0; i--)
		{
			Trail t = activeTrails.get(i);

			if (!t.update(deltaTime))
			{
				activeTrails.remove(i);
				freeTrails.add(t);
			}
		}
	}

    void fillVertex(int i)
    {
    	// Vertex i is emitted i*spawnInterval seconds after a trail starts; with spawnInterval
    	// 0.05, vertex 10 is emitted at 0.5 seconds.
    	float initTime = i * spawnInterval;

		float theta = MathUtil.randomRange(1, -1) * (float) Math.PI;
		// asin returns values in [-PI/2, PI/2], so phi lies in [0, PI] and the point lies on a
		// sphere of the given radius.
		float phi = (float)(Math.asin( MathUtil.randomRange(1, -1) ) + Math.PI / 2.0);

    	float[] direction = new float[]
		{
    		radius * (float)(Math.sin(phi) * Math.cos(theta)),
			radius * (float)(Math.sin(phi) * Math.sin(theta)),
			radius * (float)Math.cos(phi)
		};

        // Position
        for(int u = 0; u < 3; u++)
        {
            // The position is only a random offset; draw supplies the trail origin as
            // u_ParentPosition.
            vertices[i*stride+u] = direction[u];
        }

        // Size
    	vertices[i*stride+3] = MathUtil.randomRange(this.sizeMin, this.sizeMax);

    	// Init Time
        vertices[i*stride+4] = initTime;

        // Duration
        vertices[i*stride+5] = MathUtil.randomRange(durationMin, durationMax);

		// Speed
		vertices[i*stride+6] = MathUtil.randomRange(speedMin, speedMax);

        // Direction
        float angle = MathUtil.randomRange(1, -1) * spreadAngle;
        float coneAngle = (float)Math.asin((float)Math.sin(spreadAngle / 2.0f) * MathUtil.randomRange(1, -1));
		vertices[i*stride+7] = angle;
		vertices[i*stride+8] = coneAngle;

		// Seed
		vertices[i*stride+9] = (float)Math.random();
    }

    @Override
	public void draw(float[] mvpMatrix)
	{
    	int trailCount = activeTrails.size();

		// With no active trails, draw returns before touching any GL state.
		if (trailCount == 0)
		{
			return;
		}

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

		GLES20.glUniformMatrix4fv( uniformHandles[3], 1, false, colorOverLife, 0 );
		GLES20.glUniform4fv( uniformHandles[4], 1, colorOverLifeTimes, 0 );
		GLES20.glUniform4fv( uniformHandles[5], 1, sizeOverLife, 0 );
		GLES20.glUniform4f( uniformHandles[6], sizeOverLife[4],
				sizeOverLifeTimes[0],
				sizeOverLifeTimes[1],
				sizeOverLifeTimes[2]);

		// u_Physics gets the fixed values 0.5 and 2.0 together with the cone spread in radians.
		GLES20.glUniform3f( uniformHandles[9], 0.5f, 2.0f, spreadAngle );

		GLES20.glUniform4fv( uniformHandles[10], 1, colorBase1, 0 );
		GLES20.glUniform4fv( uniformHandles[11], 1, colorBase2, 0 );

		GLES20.glUniform1i( uniformHandles[12], 0 );

		for (int i = 0; i < trailCount; i++)
		{
			Trail trail = activeTrails.get(i);

			// drawCount is 0 from spawnTrail until the first update, and again once the window has
			// run past the trail's last vertex.
			if (trail.drawCount > 0)
			{
				GLES20.glUniform1f(uniformHandles[2], trail.elapsed);
				GLES20.glUniform3fv(uniformHandles[7], 1, trail.origin, 0);
				// direction holds the speed in its first element and the unit direction in the
				// other three.
				GLES20.glUniform4fv(uniformHandles[8], 1, trail.direction, 0);

				GLES20.glDrawArrays(GLES20.GL_POINTS,
						trail.startIndex,
						trail.drawCount);
			}
		}

        disableAttributes();
	}

	/**
	 * direction needs three elements; origin and direction are copied, so the caller may reuse its
	 * arrays.
	 */
	public void spawnTrail(float[] origin, float speed, float[] direction, float lifetime)
	{
		Trail trail = null;
		if (freeTrails.size() > 0)
		{
			trail = freeTrails.remove(0);
		}
		else
		{
			trail = new Trail();
		}

		trail.init(origin, speed, direction, lifetime);
		activeTrails.add(trail);
	}

    public void setColors(float[] color1, float[] color2, float[] gradient)
    {
    	for (int i = 0; i < 4; i++)
    	{
    		colorBase1[i] = color1[i];
    		colorBase2[i] = color2[i];
    	}

    	for (int i = 0; i < 16; i++)
    	{
    		colorOverLife[i] = gradient[i];
    	}
    }

	private class Trail
	{
		int startIndex;
		int drawCount;
		/**
		 * This is the number of vertices this trail emits during its lifetime.
		 */
		int totalCount;

		float[] origin = new float[3];
		float[] direction = new float[4];
		float elapsed;
		float lifetime;
		/**
		 * The trail stays alive for durationMin past its lifetime, so the window can slide beyond
		 * the last emitted vertex.
		 */
		float endTime;

		public Trail()
		{

		}

		public void init(float[] origin, float speed, float[] direction, float lifetime)
		{
			elapsed = 0;
			// direction is packed as speed followed by the three direction components, matching
			// the vec4 that draw sends.
			this.direction[0] = speed;
			this.lifetime = lifetime;

			for (int i = 0; i < 3; i++)
			{
				this.origin[i] = origin[i];
				this.direction[i + 1] = direction[i];
			}

			// The window stays inside the buffer only while lifetime is at most the constructor's
			// maxLifetime.
			totalCount = (int)Math.ceil(particleCount * lifetime);
			endTime = lifetime + durationMin;
			elapsed = 0;

			startIndex = 0;
			drawCount = 0;
		}

		public boolean update(float deltaTime)
		{
			elapsed += deltaTime;
			if (elapsed >= endTime)
			{
				return false;
			}

			int visibleCount = visibleParticles;
			float period = spawnInterval;

			drawCount = visibleCount;
			// The window ends at the most recently emitted vertex. Example with visibleParticles
			// 3, spawnInterval 0.05 and totalCount 20: at elapsed 0.02 the start is -2, so one
			// vertex from 0 is drawn; at 0.52 vertices 8 to 10 are drawn; at 1.01 the start is 18
			// and the window is clipped to 2 vertices; at 1.12 the start reaches 20, drawCount
			// becomes 0 and elapsed jumps to endTime, so the next update ends the trail.
			startIndex = (int)(elapsed / period) - visibleCount + 1;

			if (startIndex < 0)
			{
				drawCount = visibleCount + startIndex;
				startIndex = 0;
			}
			else if (drawCount + startIndex > totalCount)
			{
				if (startIndex >= totalCount)
				{
					startIndex = totalCount;
					elapsed = endTime;
				}

				drawCount = totalCount - startIndex;
			}

			return true;
		}
	}
}
