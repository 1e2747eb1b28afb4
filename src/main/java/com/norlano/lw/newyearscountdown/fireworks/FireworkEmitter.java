/*
 * Launches firework sparks. spawnSpark takes a Spark from a pool and gives it a random start on a
 * sphere around center, a speed, a direction within a cone around launchDirection and a color
 * between colorStart and colorEnd. It then starts a trail on trailRenderer and reports the spark's
 * end point to listener. advance ages the active sparks and returns each one to the idle pool at
 * the end of its lifetime. draw renders the trails, then one point per active spark, with all of
 * the spark's data passed as uniforms.
 */
package com.norlano.lw.newyearscountdown.fireworks;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.newyearscountdown.full.R;
import com.norlano.lw.newyearscountdown.graphics.MathUtil;

import java.util.ArrayList;

public class FireworkEmitter extends GlShape
{
	/**
	 * Sparks in flight; idleSparks holds finished sparks for reuse and starts with five.
	 */
	ArrayList<Spark> activeSparks;
	ArrayList<Spark> idleSparks;
	float[] center = new float[3];
	float sizeMin = 0.15f;
	float sizeMax = 0.15f;
	float durationMin;
	float durationMax;
	float velocityMin;
	float velocityMax;
	/**
	 * Spherical angles of the normalized launch direction, with z as the polar axis; spawn spreads
	 * directions around them.
	 */
	float polarBase;
	float azimuthBase;
	float[] colorStart = new float[4];
	float[] colorEnd = new float[4];
	float[] colorOverLifeMatrix = new float[] { 1,1,1,0, 1,.9f,.3f,1, 1,.2f,.2f,1, 1,0,0,0 };
	float[] colorOverLifeTimes = new float[] { 0, 0.2f, 0.8f, 1 };
	float[] sizeOverLife = new float[] { 0, 0.2f, 0.8f, 1, 1 };
	float[] sizeOverLifeTimes = new float[] { 0.2f, 0.4f, 0.6f };
	/**
	 * Stored as twice the constructor value, in degrees.
	 */
	float spreadAngle;
	float[] launchDirection = new float[3];
	float radius;
	FireworkSystem listener;
	TrailParticles trailRenderer;
	
	public FireworkEmitter(Context ctx, int vboId, float[] center, float velocityMin,
			float velocityMax, float sizeMin, float sizeMax,
			float[] sizeOverLife,  float[] sizeOverLifeTimes,
			float[] colorStart, float[] colorEnd, float[] colorOverLifeMatrix,
			float[] colorOverLifeTimes, float durationMin, float durationMax,
			float radius, float[] launchDirection, float spreadAngle)
	{
		super(ctx);
		
		activeSparks = new ArrayList<Spark>(5);
		idleSparks = new ArrayList<Spark>(5);
		for (int i = 0; i < 5; i++)
			idleSparks.add(new Spark());
		
		this.sizeMin = sizeMin;
		this.sizeMax = sizeMax;

		for (int i = 0; i < 4; i++)
		{
			this.colorStart[i] = colorStart[i];
			this.colorEnd[i] = colorEnd[i];
			this.colorOverLifeTimes[i] = colorOverLifeTimes[i];
			this.sizeOverLife[i] = sizeOverLife[i];
		}
		
		this.sizeOverLife[4] = sizeOverLife[4];

		for (int i = 0; i < 16; i++)
			this.colorOverLifeMatrix[i] = colorOverLifeMatrix[i];

		for (int i = 0; i < 3; i++)
		{
			this.center[i] = center[i];
			this.sizeOverLifeTimes[i] = sizeOverLifeTimes[i];
		}
		
		this.durationMin = durationMin;
		this.durationMax = durationMax;
		this.velocityMin = velocityMin;
		this.velocityMax = velocityMax;
		this.radius = radius;
		
		// Example: 30 is stored as 60, and for random factors in [-1, 1] spawn then varies the
		// azimuth by up to ±30° and the polar angle by up to ±15°.
		this.spreadAngle = 2 * spreadAngle;
		for (int i = 0; i < 3; i++)
			this.launchDirection[i] = launchDirection[i];
		MathUtil.normalize(this.launchDirection);
		
		// acos of z and atan2 of y and x give the polar and azimuth angles; normalizing first
		// keeps the acos argument within [-1, 1] for a nonzero direction.
		polarBase = (float)Math.acos(this.launchDirection[2]);
		azimuthBase = (float)Math.atan2(this.launchDirection[1], this.launchDirection[0]);
		
		this.vboId = vboId;
		this.vertexShaderRes = R.raw.e_fireworklaunch_v;
		this.fragmentShaderRes = R.raw.e_fireworklaunch_f;
		this.attribNames = new String[] { "a_Position" };
		setAttributeSizes(new int[] { 1 });
		this.attribHandles = new int[attribNames.length];
		this.uniformNames = new String[] { "u_MVPMatrix", "u_HeightOfNearPlane", "u_Time", "u_ColorOverLifeTime", "u_ColorOverLifeTimeInitTimes", "u_SizeOverLifeTime", "u_SizeOverLifeTimeLastAndInitTimes", "u_Position", "u_Size", "u_Duration", "u_Velocity", "u_VelocityDirectionNormalized", "u_ColorBase", "u_Texture" };
		this.uniformHandles = new int[uniformNames.length];

		// The single vertex carries only a 0; draw passes each spark's data through uniforms.
		vertexCount = 1;
		vertices = new float[1];
		vertices[0] = 0;
		setupBuffers();
	}
	
	public float getSizeMin() 
	{
		return sizeMin;
	}

	@Override
	public void advance(float step)
	{
		super.advance(step);
		// trailRenderer must be set before advance, draw, setNearPlaneHeight or spawning, and
		// listener before spawning.
		trailRenderer.advance(step);
		
		Spark spark;
		// Iterating backwards lets remove(i) drop a finished spark without skipping the next one.
		for (int i = activeSparks.size() - 1; i >= 0; i--)
		{
			spark = activeSparks.get(i);
			if (!spark.advance(step))
			{
				activeSparks.remove(i);
				idleSparks.add(spark);
			}
		}
	}
	
	public void setListener(FireworkSystem listener) 
	{
		this.listener = listener;
	}
	
	public void setTrailRenderer(TrailParticles trailRenderer)
	{
		this.trailRenderer = trailRenderer;
	}

	@Override
	public void draw(float[] mvpMatrix)
	{
		// Trails are drawn even when no spark is active.
		trailRenderer.draw(mvpMatrix);
		
		int	activeSparkCount = activeSparks.size();
		if(activeSparkCount == 0)
			return;
		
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
		GLES20.glUniform4fv(uniformHandles[5], 1, sizeOverLife, 0);

		// Set size init times
		GLES20.glUniform4f(uniformHandles[6], sizeOverLife[4], sizeOverLifeTimes[0], sizeOverLifeTimes[1], sizeOverLifeTimes[2]);
		// Set texture unit
		GLES20.glUniform1i(uniformHandles[13], 0);

		Spark spark;
		// One GL_POINTS draw per spark, with u_Time set to that spark's age.
		for (int i = 0; i < activeSparkCount; i++)
		{
			spark = activeSparks.get(i);
			GLES20.glUniform1f(uniformHandles[2], spark.age);
			GLES20.glUniform3fv(uniformHandles[7], 1, spark.position, 0);
			GLES20.glUniform1f(uniformHandles[8], spark.sizeAtSpawn);
			GLES20.glUniform1f(uniformHandles[9], spark.lifetime);
			GLES20.glUniform1f(uniformHandles[10], spark.velocityScale);
			GLES20.glUniform3fv(uniformHandles[11], 1, spark.velocity, 0);
			GLES20.glUniform4fv(uniformHandles[12], 1, spark.color, 0);
			GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
		}
		
		disableAttributes();
	}

	/**
	 * Affects only sparks spawned later, since color is mixed at spawn; the matrix is sent on the
	 * next draw.
	 */
	public void setColors(float[] colorStart, float[] colorEnd, float[] colorOverLifeMatrix)
	{
		for (int i = 0; i < 4; i++)
		{
			this.colorStart[i] = colorStart[i];
			this.colorEnd[i] = colorEnd[i];
		}

		for (int i = 0; i < 16; i++)
			this.colorOverLifeMatrix[i] = colorOverLifeMatrix[i];
	}
	
	/**
	 * Reuses an idle spark when there is one and otherwise allocates a new one, so the pool grows
	 * to the largest number of sparks in flight at once. Returns the chosen lifetime.
	 */
	public float spawnSpark()
	{
		Spark spark;
		if(idleSparks.size() > 0)
			spark = idleSparks.remove(0);
		else
			spark = new Spark();
		
		float lifetime = spark.spawn();
		activeSparks.add(spark);
		return lifetime;
	}

	/**
	 * Forwards the value so the trails draw with the same near-plane height.
	 */
	@Override
	public void setNearPlaneHeight(float nearPlaneHeight)
	{
		super.setNearPlaneHeight(nearPlaneHeight);
		trailRenderer.setNearPlaneHeight(nearPlaneHeight);
	}
	
	/**
	 * One launched spark; draw sends its spawn state and age as uniforms.
	 */
	private class Spark
	{
		float lifetime;
		float[] position = new float[3];
		float sizeAtSpawn;
		float velocityScale;
		float[] velocity = new float[3];
		float[] color = new float[4];
		float age;
		
		public float spawn() 
		{
			age = 0;
			
			float theta = MathUtil.randomRange(1, -1) * (float) Math.PI;
			// cos(phi) is minus the random value, so the start lies on the sphere of the given
			// radius around center.
			float phi = (float) (Math.asin(MathUtil.randomRange(1, -1)) + Math.PI / 2.0);
			
			float[] offset = new float[3];
			
			offset[0] = radius * (float) (Math.sin(phi) * Math.cos(theta));
			offset[1] = radius * (float) (Math.sin(phi) * Math.sin(theta));
			offset[2] = radius * (float) (Math.cos(phi));
			
			for (int i = 0; i < 3; i++)
				position[i] = center[i] + offset[i];
			
			sizeAtSpawn = MathUtil.randomRange(sizeMin, sizeMax);
			lifetime = MathUtil.randomRange(durationMin, durationMax);
			velocityScale = MathUtil.randomRange(velocityMin, velocityMax);
			
			float spread = (float)Math.toRadians(spreadAngle);
			// Around the launch direction, the azimuth varies by up to spread / 2 and the polar
			// angle by up to asin(sin(spread / 4)), for random factors in [-1, 1].
			theta = spread / 2 * MathUtil.randomRange(1, -1) + azimuthBase;
			phi = (float)(Math.asin((float)Math.sin(spread / 4) * MathUtil.randomRange(1, -1)) + polarBase);
			// Keeps phi within [0, PI] after the spread is added to polarBase: past a pole it is
			// reflected back and theta turns half a circle, so the direction stays the same.
			if(phi < 0.0f)
			{
				phi = -phi;
				theta += Math.PI;
			}
			else if(phi > Math.PI)
			{
				phi = (float)(2 * Math.PI) - phi;
				theta += Math.PI;
			}
			
			float[] vel = new float[3];
			// Unit direction; velocityScale holds the speed separately.
			vel[0] = (float) (Math.sin(phi) * Math.cos(theta));
			vel[1] = (float) (Math.sin(phi) * Math.sin(theta));
			vel[2] = (float) (Math.cos(phi));
			
			for (int i = 0; i < 3; i++)
				velocity[i] = vel[i];

			// colorFactor weights colorStart and its complement weights colorEnd; 0.25 gives a
			// quarter of the start color and three quarters of the end color.
			float colorFactor = (float) Math.random();
			float[] color = new float[4];
			for (int i = 0; i < color.length; i++)
			{
				color[i] = colorStart[i] * colorFactor + colorEnd[i] * (1 - colorFactor);
				this.color[i] = color[i];
			}
			
			// The trail lasts 90 percent of the spark's lifetime, and listener receives the
			// lifetime and the point where the spark ends.
			trailRenderer.spawnTrail(position, velocityScale, velocity, lifetime * 0.9f);
			listener.emit(lifetime, positionAt());
			
			return lifetime;
		}
		
		public boolean advance(float step)
		{
			age += step;
			// Returns false once age reaches lifetime, which makes the emitter's advance move the
			// spark to the idle pool.
			return !(age >= lifetime);
		}
		
		/**
		 * Position at the end of lifetime t: start + velocityScale * velocity * t on x and z, with
		 * t * t also subtracted on y. Example: t 1, velocityScale 2 and velocity (0, 1, 0) end 1
		 * above the start, not 2.
		 */
		public float[] positionAt()
		{
			return new float[] {
					position[0] + velocityScale * velocity[0] * lifetime,
					position[1] + (velocityScale * velocity[1] + lifetime * -1.0f) * lifetime,
					position[2] + velocityScale * velocity[2] * lifetime
			};
		}
	}
}
