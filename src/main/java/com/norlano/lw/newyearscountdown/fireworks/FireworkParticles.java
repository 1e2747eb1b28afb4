/*
 * Renders secondary firework bursts as GL point sprites from one vertex buffer that is built once
 * in the constructor. The constructor walks each source vertex of the FireworkSystem and works out
 * where that source ends up after a flight that decays exponentially and bends under gravity.
 * Around that end point it writes particlesPerBurst particles, each with a random size, a random
 * duration and a velocity inside a cone. At run time launchParticle takes a Particle from a small
 * pool and queues it as launching. advance makes it active once its delay has passed and returns
 * it to the pool after maxAge more seconds. draw issues one GL_POINTS call per active Particle
 * over that Particle's own vertex range, passing its position, rotation and elapsed time as
 * uniforms.
 */
package com.norlano.lw.newyearscountdown.fireworks;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.newyearscountdown.full.R;
import com.norlano.lw.newyearscountdown.graphics.MathUtil;

import java.util.ArrayList;

public class FireworkParticles extends GlShape
{
	/**
	 * The constructor overwrites burstCount with system.randomRange, and durationMin and
	 * durationMax with its arguments, so these initial values only hold until then.
	 */
	int burstCount = 4;
	float durationMin = 0.15f;
	float durationMax = 0.15f;
    int particlesPerBurst;
    float explosionSpeed;
    /**
     * Particle.init multiplies this by particlesPerBurst and by the launch index to find the first
     * vertex of a burst's range.
     */
    int launchStagger;

    int totalParticles;
    /**
     * This is the number of vertices drawn per burst: system.verticesPerParticle source vertices
     * times particlesPerBurst.
     */
    int verticesPerParticle;
    /**
     * A Particle stays active for this many seconds after its launch delay; the constructor sets
     * it to system.durationMin plus the largest per-particle duration.
     */
    float maxAge;

    // particle variables
    float sizeMin;
    float sizeMax;
    float lifetime;
    float velocityMin;
    float velocityMax;
    float radius;
    float spreadAngle;

    float[] colorBase1 = new float[4];
	float[] colorBase2 = new float[4];
	/**
	 * There are five size keys: the first four go to u_SizeOverLifeTime, and the fifth is packed
	 * with the three sizeOverLifeTimes into u_SizeOverLifeTimeLastAndInitTimes.
	 */
	float[] sizeOverLife = new float[]{0.0f, 0.2f, 0.8f, 1.0f, 1};
	float[] sizeOverLifeTimes = new float[]{0.2f, 0.4f, 0.6f};
	/**
	 * The sixteen values are four RGBA keys, one per row, sent whole as a 4x4 matrix uniform;
	 * colorOverLifeTimes holds the four matching times.
	 */
	float[] colorOverLife = new float[]{
			1.0f, 1.0f, 1.0f, 0.0f,
			1.0f, 0.9f, 0.3f, 1.0f,
			1.0f, 0.2f, 0.2f, 1.0f,
			1.0f, 0.0f, 0.0f, 0.0f
	};
	float[] colorOverLifeTimes = new float[]{0.0f, 0.2f, 0.8f, 1.0f};
	float velocityScale = 1.0f;
	float decayTime = 0.5f;
	/**
	 * inverseDecayTime and physicsTerm are computed once from these initializers, so a later
	 * change to decayTime or velocityScale does not update them; all three go to u_Physics.
	 */
	float inverseDecayTime = 1 / decayTime;
	float physicsTerm = inverseDecayTime * velocityScale;

	/**
	 * These three lists form the Particle pool: launchParticle moves a Particle from free to
	 * launching, advance moves it to active when its delay ends and back to free when it expires.
	 */
	ArrayList<Particle> activeParticles = new ArrayList<Particle>(5);
	ArrayList<Particle> launchingParticles = new ArrayList<Particle>(5);
	ArrayList<Particle> freeParticles = new ArrayList<Particle>(5);

	int lastWholeTime = -1;

	public FireworkParticles (Context context,
                              int vbo,
                              FireworkSystem system,
                              float velocityOffset,
                              int particlesPerBurst,
                              float velocityMin,
                              float velocityMax,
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

        // Five Particles are preallocated; launchParticle creates more when the free list is
        // empty.
        for (int i = 0; i < 5; i++)
        {
            freeParticles.add(new Particle());
        }

        explosionSpeed = velocityOffset;
        lifetime = system.durationMax;

        burstCount = system.randomRange;
        launchStagger = system.verticesPerBurst;

        this.durationMin = durationMin;
        this.durationMax = durationMax;

        // colorBase1, colorBase2 and colorTimes must hold at least 4 floats, sizePoints at least
        // 5, colorPoints at least 16 and sizeTimes at least 3, or the copies throw
        // ArrayIndexOutOfBoundsException.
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

        this.velocityMin = velocityMin;
        this.velocityMax = velocityMax;

        this.radius = radius;
        this.spreadAngle = cone;

        this.particlesPerBurst = particlesPerBurst;
        verticesPerParticle = system.verticesPerParticle * particlesPerBurst;
        totalParticles = system.totalVertices * particlesPerBurst;
        maxAge = system.durationMin + this.durationMax;

        vboId = vbo;

        vertexShaderRes = R.raw.e_fireworkpredefinedsecondaryexplosion_v;
    	fragmentShaderRes = R.raw.e_fireworklaunch_f;

        // Setup attribute names
        attribNames = new String[] { "a_Position",
                "a_Size",
                "a_InitTime",
                "a_Duration",
                "a_VelocityDirection",
                "a_ColorBaseRatio"
        };

        // initParticle writes ten floats per vertex in this order; the random value in slot 9
        // feeds a_ColorBaseRatio.
        setAttributeSizes(new int[] { 3, 1, 1, 1, 3, 1 });
        attribHandles = new int[attribNames.length];

        // Setup uniform names
        uniformNames = new String[] { "u_MVPMatrix",
        		"u_HeightOfNearPlane",
                "u_Time",
                "u_Physics",
                "u_ColorOverLifeTime",
                "u_ColorOverLifeTimeInitTimes",
                "u_SizeOverLifeTime",
                "u_SizeOverLifeTimeLastAndInitTimes",
                "u_ParentPosition",
                "u_MMatrix",
                "u_ColorBase1",
                "u_ColorBase2",
				"u_Texture"
        		};

        // uniformHandles follows the order of uniformNames, and draw depends on that order, for
        // example index 8 for u_ParentPosition.
        uniformHandles = new int[uniformNames.length];

        // Each source vertex i owns vertices i*particlesPerBurst up to
        // i*particlesPerBurst+particlesPerBurst-1.
        vertexCount = totalParticles;

        // Calculate vertex data
        vertices = new float[vertexCount*stride];
        float maxTime = system.getTimeStep();
        float durationRatio = system.getInverseTimeStep();
        float physicsAcceleration = system.getVelocityScale(); // acceleration due to gravity

        for (int i = 0; i < system.getTotalVertices(); i++)
        {
        	// Decompose velocity
        	float duration = system.getDuration(i);
        	float objectVelocity = system.getSpeed(i);
        	float[] velocityDirection = system.getVelocityDirection(i);

            // Exponential decay over the source's duration. With maxTime 2 and duration
            // 0.5, decayRatio = e^-1 ≈ 0.368 and scale ≈ 0.632 * durationRatio.
            float decayRatio = (float)Math.exp(-maxTime * duration);
            float scale = (1 - decayRatio) * durationRatio;

            float[] initialVelocity = new float[]
        	{
        			velocityDirection[0] * objectVelocity,
        			velocityDirection[1] * objectVelocity,
        			velocityDirection[2] * objectVelocity
        	};

            // The vertical term adds physicsAcceleration to the start speed and then subtracts
            // physicsAcceleration * duration, so the path bends downward over time.
            float[] pos = new float[]
    		{
    			initialVelocity[0] * scale,
    			(initialVelocity[1] + physicsAcceleration) * scale - physicsAcceleration * duration,
    			initialVelocity[2] * scale
    		};

            // When durationRatio is the reciprocal of maxTime, endVel is the rate of change of pos
            // with respect to duration, that is, the source's velocity at the moment this burst
            // starts.
            float[] endVel = new float[]
    		{
    			initialVelocity[0] * decayRatio,
    			(initialVelocity[1] + physicsAcceleration) * decayRatio - physicsAcceleration,
    			initialVelocity[2] * decayRatio,
    		};

            // The length is read before endVel is normalized, so vel keeps the speed and endVel is
            // passed on as the unit direction.
            float vel = MathUtil.length(endVel);

            MathUtil.normalize(endVel);

            // All particles of one source share its duration as their init time and start around
            // the same point.
            for (int v = 0; v < particlesPerBurst; v++)
            {
                initParticle(i * particlesPerBurst + v,
        		duration,
        		pos,
        		vel,
        		endVel);
            }
        }

        // Setup the buffers
        setupBuffers();
    }

	@Override
	public void advance(float deltaTime)
	{
		super.advance(deltaTime);

		// Active particles are updated before launching ones so that a particle promoted in this
		// call is not aged twice. Both loops run backwards so that remove(i) does not skip the
		// next element.
		for (int i = activeParticles.size() - 1; i >= 0; i--)
		{
			Particle p = activeParticles.get(i);

			if (!p.updateActive(deltaTime))
			{
				activeParticles.remove(i);
				freeParticles.add(p);
			}
		}

		for (int i = launchingParticles.size() - 1; i >= 0; i--)
		{
			Particle p = launchingParticles.get(i);
			if (!p.updateLaunching(deltaTime))
			{
				launchingParticles.remove(i);
				activeParticles.add(p);
			}
		}
	}

    // Initialize particles
    void initParticle(int index, float initTime, float[] parentPos, float parentVel, float[] velocityDirection)
    {
		// theta is an azimuth and phi a polar angle; asin returns values in [-PI/2, PI/2], so phi
		// lies in [0, PI].
		float theta = MathUtil.randomRange(1, -1) * (float) Math.PI;
		float phi = (float)(Math.asin( MathUtil.randomRange(1, -1) ) + Math.PI / 2.0);

    	// This is a random point on a sphere of the given radius, centred on the source's end
    	// position.
    	float[] direction = new float[]
		{
    		radius * (float)(Math.sin(phi) * Math.cos(theta)),
			radius * (float)(Math.sin(phi) * Math.sin(theta)),
			radius * (float)Math.cos(phi)
		};

        // Position
        for(int i = 0; i < 3; i++)
        {
            vertices[index*stride+i] = parentPos[i] + direction[i];
        }

        // Size
    	vertices[index*stride+3] = MathUtil.randomRange(this.sizeMin, this.sizeMax);

    	// Init Time
        vertices[index*stride+4] = initTime;

        // Duration
        vertices[index*stride+5] = MathUtil.randomRange(durationMin, durationMax);

		float epicenterVelocity = MathUtil.randomRange(this.velocityMin, this.velocityMax);

        // Direction
		// Select angle around circle
		float angle = (float)Math.atan2(velocityDirection[1], velocityDirection[0]);

		// Now consider angle of the FULL cone
		float coneAngle = (float)Math.acos(velocityDirection[2]);

		// spreadAngle is in degrees. For random values within [-1, 1], the azimuth moves by up to
		// spread either way and the polar angle by up to spread/2; with spreadAngle 30, that is
		// about 0.52 rad and 0.26 rad.
		float spread = (float)Math.toRadians(spreadAngle);
		float normalizedAngle = MathUtil.randomRange(1, -1) * spread + angle;
		float coneRadius = (float)Math.sin(spread / 2.0f) * MathUtil.randomRange(1, -1);

		float z = (float)(Math.asin(coneRadius) + coneAngle);

		// Keep the polar angle within [0, PI]: past a pole it is reflected back and the azimuth
		// turns half a circle, so the direction stays the same
		if (z < 0)
		{
			z = -z;
			normalizedAngle += Math.PI;
		}
		else if (z > Math.PI)
		{
			z = (float)(2 * Math.PI) - z;
			normalizedAngle += Math.PI;
		}

    	float[] velocity = new float[]
		{
    		(float)(Math.sin(z) * Math.cos(normalizedAngle)),
    		(float)(Math.sin(z) * Math.sin(normalizedAngle)),
    		(float)Math.cos(z)
		};

		for (int i = 0; i < 3; i++)
		{
			// The burst's own velocity is added to explosionSpeed times the parent's speed along
			// the parent's direction, so the burst carries the source's motion.
			velocity[i] = velocity[i] * epicenterVelocity + explosionSpeed * parentVel * velocityDirection[i];
		}

		for (int i = 0; i < 3; i++)
    	{
    		vertices[index*stride+6+i] = velocity[i];
    	}

        // Seed
        vertices[index*stride+9] = (float)Math.random();
    }

    /**
     * index selects the VBO range through Particle.firstVertex. The burst becomes drawable only
     * once duration has elapsed. position and rotation (a 3x3 matrix) are copied into the particle.
     */
    public void launchParticle(int index, float duration, float[] position, float[] rotation)
    {
    	// The Particle is reused from the pool if one is free; init resets all of its state.
    	Particle particle = null;
		if (freeParticles.size() > 0)
		{
			particle = freeParticles.remove(0);
		}
		else
		{
			particle = new Particle();
		}

		particle.init(index, duration, position, rotation);
		launchingParticles.add(particle);
    }

    @Override
	public void draw(float[] mvpMatrix)
	{
    	// With no active particles, draw returns before touching any GL state.
    	int particleCount = activeParticles.size();

		if (particleCount == 0)
		{
			if (lastWholeTime != (int)time)
			{
				lastWholeTime = (int)time;
			}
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
		// u_Physics carries decayTime, its inverse, and that inverse times velocityScale.
		GLES20.glUniform3f(uniformHandles[3], decayTime, inverseDecayTime, physicsTerm);

		GLES20.glUniformMatrix4fv( uniformHandles[4], 1, false, colorOverLife, 0 );
		GLES20.glUniform4fv( uniformHandles[5], 1, colorOverLifeTimes, 0 );
		GLES20.glUniform4fv( uniformHandles[6], 1, sizeOverLife, 0 );
		GLES20.glUniform4f( uniformHandles[7], sizeOverLife[4],
				sizeOverLifeTimes[0],
				sizeOverLifeTimes[1],
				sizeOverLifeTimes[2]);

		GLES20.glUniform4fv( uniformHandles[10], 1, colorBase1, 0 );
		GLES20.glUniform4fv( uniformHandles[11], 1, colorBase2, 0 );

		// The sampler reads from texture unit 0.
		GLES20.glUniform1i( uniformHandles[12], 0 );

		for (int i = 0; i < particleCount; i++)
		{
			Particle particle = activeParticles.get(i);

			if (lastWholeTime != (int)time)
			{
				lastWholeTime = (int)time;
			}

	    	// These are per-particle uniforms: the time since the launch delay ended, the launch
	    	// position and the 3x3 rotation.
	    	GLES20.glUniform1f(uniformHandles[2], particle.getTime());
	    	GLES20.glUniform3fv(uniformHandles[8], 1, particle.position, 0);
	    	GLES20.glUniformMatrix3fv(uniformHandles[9], 1, false, particle.rotation, 0);

	    	// The range from firstVertex must lie inside the vertexCount vertices built in the
	    	// constructor.
	    	GLES20.glDrawArrays(GLES20.GL_POINTS,
            		particle.firstVertex,
	            	verticesPerParticle);
		}

        disableAttributes();
	}

    /**
     * gradient must hold 16 floats in the same four-RGBA-key layout as colorOverLife; the new
     * values are used from the next draw.
     */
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

	/**
	 * A Particle is one launched burst: its vertex range, its launch transform and its age. Its
	 * lifetime field is the launch delay and hides the outer field of the same name.
	 */
	private class Particle
	{
		float[] position = new float[3];
		float[] rotation = new float[9];
		float lifetime;
		float age;
		int firstVertex;

		public Particle()
		{

		}

		public float getTime()
		{
			// The result is negative while the particle is launching, zero when it becomes active
			// and maxAge when it expires.
			return age - lifetime;
		}

		public boolean updateActive(float deltaTime)
		{
			age += deltaTime;

			// age is not reset at activation, so the active phase lasts maxAge seconds after the
			// delay.
			if (age >= maxAge + lifetime)
			{
				return false;
			}
			return true;
		}

		public boolean updateLaunching(float deltaTime)
		{
			age += deltaTime;

			if (age >= lifetime)
			{
				return false;
			}
			return true;
		}

		public void init(int index, float duration, float[] position, float[] rotation)
		{
			// For example, index 2 with launchStagger 3 and particlesPerBurst 5 gives firstVertex
			// 30.
			firstVertex = index * launchStagger * particlesPerBurst;
			lifetime = duration;
			// Resetting age gives a pooled Particle a fresh delay.
			this.age = 0;
			for (int i = 0; i < 3; i++)
			{
				this.position[i] = position[i];
			}
			for (int i = 0; i < 9; i++)
			{
				this.rotation[i] = rotation[i];
			}
		}
	}
}
