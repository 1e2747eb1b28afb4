/*
 * Renders bursts of sparks from a shared list of points, with several named groups sharing one
 * vertex buffer and one index buffer. addGroup registers group settings, prepare sizes the arrays
 * for the largest group, and selectGroup fills and uploads the sparks of one group as time-stamped
 * batches of pointsPerGroup sparks each. Each frame, advance moves two SparkStream objects between
 * an idle list and an active list. Each active stream turns its elapsed time into a window of
 * index-buffer sparks, and drawSparks issues one triangle-strip draw per active stream with that
 * stream's rotation and time.
 */
package com.norlano.lw.newyearscountdown.fireworks;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.norlano.lw.newyearscountdown.full.R;
import com.norlano.lw.newyearscountdown.graphics.MathUtil;
import com.norlano.scene.model.points.ParticlePoint;

import java.util.ArrayList;
import java.util.HashMap;

public class SparkSystem extends GlShape {

	/**
	 * Replaced in prepare by the largest group resolution, where resolution times fadeOut is the
	 * largest.
	 */
	int particleCap = 300;
	/**
	 * Sent as u_ColorOverLifeTime, with colorTimes sent as u_ColorOverLifeTimeInitTimes; the
	 * constructor overwrites both arrays, and setUniforms overwrites this one again.
	 */
	float		colorMatrix[] = new float[]{
			1, 1, 1, 0,
			1, .9f, .3f, 1,
			1, .2f, .2f, 1,
			1, 0, 0, 0,
	};
	float	colorTimes[] = new float[]{
			0, 0.2f, 0.8f, 1.0f
	};
	/**
	 * Corner offsets in triangle-strip order: x is 0 or -1 and y is ±0.5, which buildBatch scales
	 * by each spark's random size.
	 */
	float		quadOffsets[] = new float[]{
		0, -0.5f,
		-1, -0.5f,
		0, 0.5f,
		-1, 0.5f
	};
	/**
	 * Texture coordinates paired corner by corner with quadOffsets.
	 */
	float		quadTexCoords[] = new float[]{
		1, 0,
		0, 0,
		1, 1,
		0, 1
	};
	
	float translation[] = new float[3];
	
	float colorBase1[] = new float[4];
	float colorBase2[] = new float[4];
	
	float groupCenter[] = new float[3];

	ArrayList<ParticlePoint> points = new ArrayList<>(50);
	/**
	 * Number of sparks per batch; the constructor sets it to 42 and updatePoints changes it, and
	 * buildBatch reads points 0 to pointsPerGroup-1.
	 */
	int pointsPerGroup = 0;
	ArrayList<SparkStream> idleStreams = new ArrayList<>(2);
	/**
	 * Only the two streams created in the constructor ever exist; they move between the idle and
	 * active lists and are never recreated.
	 */
	ArrayList<SparkStream> activeStreams = new ArrayList<>(2);

	ArrayList<SparkGroup> groups = new ArrayList<>(4);
	HashMap<String, Integer> groupIndexByName = new HashMap<>();
	int activeCount = 0;

	int startIndex = 0;

	float speedScale;
	float spawnInterval;
	float lifetime;
	int sparkCount;
	int trailCount;

	/**
	 * Copies 3 translation floats, 4 floats of each color base and colorTime, and 16 matrix
	 * floats, so the arrays passed in must be at least that long. The first stream starts with
	 * wrapAround still false, so its rotation is the identity.
	 */
	public SparkSystem(Context context, int vbo, int indexBuffer, float translation[], ArrayList<ParticlePoint> points, 
			float colorBase1[], float colorBase2[], float colorMatrix[], float[] colorTime) {
		super(context);

		for (int i=0; i<2; i++) {
			idleStreams.add(new SparkStream());
		}

		SparkStream stream = idleStreams.remove(0);
		stream.resetRotation();
		activeStreams.add(stream);

		for (int i=0; i<points.size(); i++) {
			this.points.add(points.get(i));
		}
		pointsPerGroup = 42;

		for (int i=0; i<3; i++) {
			this.translation[i] = translation[i];
		}
		

		for (int i=0; i<4; i++) {
			this.colorBase1[i] = colorBase1[i];
			this.colorBase2[i] = colorBase2[i];

			this.colorTimes[i] = colorTime[i];
		}

		for (int i=0; i<16; i++) {
			this.colorMatrix[i] = colorMatrix[i];
		}
		
		this.vboId = vbo;
		this.indexBufferId = indexBuffer;
		
		{
			vertexShaderRes = R.raw.e_sparkstrechgroupedpredefined_v;
			fragmentShaderRes = R.raw.e_strechsparkwithoutfriction_f;

			// Attribute order must match the per-vertex layout written in buildBatch:
			// floats 0-2, 3-5, 6-7, 8-9, 10, 11, 12.
			attribNames = new String[]{"a_VelocityDirection", "a_Position", "a_VertexOffset", "a_TexCoor", "a_InitTime", "a_Duration", "a_ColorBaseRatio"};
			setAttributeSizes(new int[]{3, 3, 2, 2, 1, 1, 1});
			
			attribHandles = new int[attribNames.length];
			
			uniformNames = new String[]{"u_MVPMatrix", "u_CameraPosition", "u_SpeedScale", "u_ColorOverLifeTime", "u_ColorOverLifeTimeInitTimes", "u_Texture", "u_ColorBase1", "u_ColorBase2", "u_MMatrix", "u_Time"};
			uniformHandles = new int[uniformNames.length];
		}
	}
	
	/**
	 * Prepares the SparkSystem for usage, 
	 * must be called after construction and before advancing or drawing
	 */
	public void prepare() {
		// Decide vertex/index counts from the largest group

		int maxParticles = 0;
		// Holds the fadeOut of the chosen group; its product with resolution is the number of
		// batches.
		float maxVertexNumber = 0;
		for (int i=0; i<groups.size(); i++) {
			// Picks the group with the most batches, for example resolution 300 and fadeOut 1.5
			// (450 batches) over resolution 400 and fadeOut 1 (400 batches).
			if (groups.get(i).resolution * groups.get(i).fadeOut > maxParticles * maxVertexNumber) {
				maxParticles = groups.get(i).resolution;
				maxVertexNumber = groups.get(i).fadeOut;
			}
		}
		particleCap = maxParticles;
		

		// With 42 points and 450 batches, this gives 18900 sparks, 75600 vertices and 113398 drawn
		// indices.
		sparkCount = points.size()* (int)Math.ceil(particleCap * maxVertexNumber);
		vertexCount = sparkCount * 4;
		// Each spark uses 6 indices, the last two of which link to the next quad; the final
		// spark's link pair is dropped.
		indexCount = sparkCount * 6 - 2;
		
		vertices = new float[vertexCount * stride];
		indices = new short[sparkCount * 6];
		
		// Initialize indices

		short[] sparkIndices = new short[]{0, 1, 2, 3, 3, 4};
		// The pattern 0,1,2,3,3,4 draws a quad's four corners, then repeats corner 3 and the next
		// quad's first corner, which gives degenerate triangles that join separate quads into one
		// strip.
		for(int i=0; i<sparkCount; i++) {
			for(int j=0; j<6; j++) {
				indices[i * 6 + j] = (short) (sparkIndices[j] + i * 4);
			}
		}

		setUsage(GLES20.GL_DYNAMIC_DRAW);
		
		// Requires vertices, indices and their counts to be set first, so it runs last.
		setupBuffers();
	}
	
	@Override
	public void advance(float deltaTime) {
		super.advance(deltaTime);

		int count = activeStreams.size();
		if(activeCount != count) {
			activeCount = count;
		}

		// Going backwards lets activeStreams.remove(i) run without skipping entries, and streams
		// appended here are not advanced until the next frame.
		for(int i=count-1; i>=0; i--) {
			SparkStream stream = activeStreams.get(i);
			int result = stream.advance(deltaTime);
			
			if (result == SparkStream.RESULT_RESET) {
				// A stream that reaches the end of its range starts a second stream from the idle
				// list while it keeps running.
				stream = idleStreams.remove(0);
				// respawn
				stream.resetRotation();
				activeStreams.add(stream);
			} else if (result == SparkStream.RESULT_RETIRE){
				// A stream past its lifetime goes back to the idle list for later reuse.
				activeStreams.remove(i);
				idleStreams.add(stream);
			}
		}
	}
	
	/**
	 * offset and subset count vertices; each vertex is stride floats in both vertices and
	 * vertexBuffer.
	 */
	void putVertices(int offset, int subset) {
		int vertexOffset = offset * stride;
		vertexBuffer.position(vertexOffset);
		vertexBuffer.put(vertices, vertexOffset, stride * subset);
		vertexBuffer.position(0);
	}
	
	public void selectGroup(String groupName) {
		// The name must have been registered by addGroup, because the index comes from
		// groupIndexByName.
		SparkGroup group = groups.get(groupIndexByName.get(groupName));

		speedScale = group.speed;
		lifetime = group.totalLife;

		// These counts use the current pointsPerGroup, so updatePoints should run before this
		// call.
		sparkCount = group.getSparkCount();
		vertexCount = group.getVertexCount();
		indexCount = group.getIndexCount();
		
		spawnInterval = group.stepSize;
		trailCount = group.fadeCount;

		group.fillAllBatches();
		
		int vertexSubsetCount = vertexCount;

		// Copies the whole filled array into vertexBuffer, then sends it to the VBO.
		putVertices(0 , vertexSubsetCount);
		uploadVertexRange(0, vertexCount);

		// All running streams are stopped, so the new group starts from a single fresh stream.
		int count = activeStreams.size();
		for (int i=count-1; i>=0; i--) {
			SparkStream stream = activeStreams.get(i);
			activeStreams.remove(i);
			idleStreams.add(stream);
		}
		// Only SPHERE and SPRINKLE groups get a random rotation per stream; wrapAround must be set
		// before resetRotation reads it.
		boolean looping = group.shape == SparkShape.SPHERE || group.shape == SparkShape.SPRINKLE;
		for (int i=0; i<idleStreams.size(); i++) {
			idleStreams.get(i).wrapAround = looping;
		}

		SparkStream stream = idleStreams.remove(0);
		stream.resetRotation();
		activeStreams.add(stream);

		time = 0.0f;
		startIndex = 0;

		for(int i=0; i<groupCenter.length; i++) {
			groupCenter[i] = group.origin[i];
		}

	}

	public void addGroup(String groupName, SparkShape shape, 
			float origin[], float totalLife, int particleCap, float fadeIn, float fadeAt, float velocityMin, float velocityMax,
			float angleSpread, float direction[], float sizeMin, float sizeMax, float speed) {
		
		// A repeated name maps to the newer group; the older group stays in the list but cannot be
		// selected by name.
		groupIndexByName.put(groupName, groups.size());

		SparkGroup group = new SparkGroup(shape, origin, totalLife, particleCap, fadeIn, fadeAt, velocityMin, velocityMax, angleSpread,
				direction, sizeMin, sizeMax, speed);
				
		groups.add(group);
	}
	
	public void updatePoints(ArrayList<ParticlePoint> newPoints, int at) {

		// Sets the batch size to cover the points up to the end of the replaced range.
		pointsPerGroup = at + newPoints.size();
		for (int i=0; i<newPoints.size(); i++) {
			ParticlePoint newPoint = newPoints.get(i);
			// Changes existing entries in place, so indexes from at to at+newPoints.size()-1 must
			// already exist.
			points.get(at + i).set(newPoint.x, newPoint.y, newPoint.z);
		}
		
	}

	/**
	 * Requires prepare and selectGroup to have run, so that the buffers and uniforms hold a
	 * group's sparks.
	 */
	public void drawSparks(float mvpMatrix[], float cameraPosition[]) {

		// Prepare program
		int count = activeStreams.size();

		GLES20.glUseProgram(programId);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);

		enableAttributes();

		// Upload uniforms
		GLES20.glUniformMatrix4fv(uniformHandles[0], 1, false, mvpMatrix, 0);

		GLES20.glUniform3fv(uniformHandles[1], 1, cameraPosition, 0);
		GLES20.glUniform1f(uniformHandles[2], speedScale);
		GLES20.glUniformMatrix4fv(uniformHandles[3], 1, false, colorMatrix, 0);
		GLES20.glUniform4fv(uniformHandles[4], 1, colorTimes, 0);
		// The sampler reads texture unit 0, where textureId is bound above.
		GLES20.glUniform1i(uniformHandles[5], 0);
		GLES20.glUniform4fv(uniformHandles[6], 1, colorBase1, 0);
		GLES20.glUniform4fv(uniformHandles[7], 1, colorBase2, 0);

		// For indexed drawing
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);

		// Set uniform values
		for(int i=0; i<count; i++) {
			SparkStream stream = activeStreams.get(i);
			
			// A stream whose window is empty is skipped.
			if (stream.drawCount > 0) {
				GLES20.glUniformMatrix3fv(uniformHandles[8], 1, false, stream.rotation, 0);
				GLES20.glUniform1f(uniformHandles[9], stream.time);
				// drawOffset is a byte offset into the bound index buffer, not an index count.
				GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, stream.drawCount, GLES20.GL_UNSIGNED_SHORT, stream.drawOffset);
			}
		}

		disableAttributes();
	}

	public void setUniforms(float colorBase1[], float colorBase2[], float colorMatrix[]) {
		for(int i=0; i<4; i++) {
			this.colorBase1[i] = colorBase1[i];
			this.colorBase2[i] = colorBase2[i];
		}

		for (int i=0; i<16; i++) {
			this.colorMatrix[i] = colorMatrix[i];
		}
	}

	/**
	 * Tracks one playback of the selected group, with its own time and model rotation; advance
	 * turns time into the range of indices to draw.
	 */
	private class SparkStream {
		float rotation[] = new float[9];
		float time;

		int drawOffset;
		int drawCount;

		/**
		 * Set in selectGroup for looping shapes; resetRotation reads it.
		 */
		boolean wrapAround;

		// helper
		boolean looped = false;

		/**
		 * With 42 points per batch, a trail of 84 sparks and time at batch 1, start is 42-84 =
		 * -42, so drawing begins at spark 0 and covers 84-42+42 = 84 sparks. At batch 3, start is
		 * 42 and the window is 84 sparks long. The result is RESULT_RETIRE once time reaches
		 * lifetime, even if the end was also reached on that step.
		 */
		public int advance(float deltaTime) {
			int result = RESULT_NOTHING;
			
			time += deltaTime;

			// Find next index to draw from
			int i = (int)(time / spawnInterval);
			int padding = trailCount;
			int start = pointsPerGroup * i - padding;

			if(start < 0) {
				drawOffset = 0;
				drawCount =  trailCount + start + pointsPerGroup;
			} else {
				drawOffset = start;
				drawCount = trailCount;
				// Near the end, the window is cut short at sparkCount, and a RESULT_RESET is
				// returned only once per playback, guarded by looped.
				if(start + trailCount > sparkCount) {
					drawCount = sparkCount - start;
					// request a new stream only the first time the end is reached
					if (looped == false) {
						looped = true;
						result = RESULT_RESET;
					}
				}
			}
			// Converts sparks to bytes (6 short indices of 2 bytes each) and sparks to indices,
			// without the last link pair.
			drawOffset *= 6 * 2;
			drawCount  = drawCount * 6 - 2;

			if (time >= lifetime) {
				result = RESULT_RETIRE;
			}
			return result;
		}

		/**
		 * Restarts time and picks a random rotation about z within ±180 degrees, then about y by
		 * asin(r)+90 degrees, which is between 0 and 180. Without wrapAround, both angles are 0
		 * and the result is the identity.
		 */
		void resetRotation() {
			time = 0;

			//refill
			float rotationM[] = new float[16];
			Matrix.setIdentityM(rotationM, 0);
			float max = (float)Math.toRadians(360);
			float y = max / 2 * MathUtil.randomRange(1, -1);
			float x = (float)(Math.asin((float)Math.sin(max / 4) * MathUtil.randomRange(1, -1)) + Math.PI/2);
			if(x < 0)
				x = (float)(x + Math.PI);
			else if(x > Math.PI)
				x = (float)(x - Math.PI);
			Matrix.rotateM(rotationM, 0, wrapAround == true ? (float)Math.toDegrees(y) : 0, 0, 0, 1);
			Matrix.rotateM(rotationM, 0, wrapAround == true ? (float)Math.toDegrees(x) : 0, 0, 1, 0);
			// Copies the upper-left 3x3 of the column-major 4x4 so the order suits
			// glUniformMatrix3fv without transpose.
			for(int i=0; i<3; i++) {
				for(int j=0; j<3; j++) {
					rotation[i * 3 + j] = rotationM[i * 4 + j];
				}
			}

			looped = false;
		}

		public static final int RESULT_NOTHING = 0;
		public static final int	RESULT_RESET = 1;
		public static final int RESULT_RETIRE = 2;
	}

	/**
	 * Holds one group's emission settings and writes its sparks into the shared vertices array,
	 * one batch per time step.
	 */
	private class SparkGroup {
		SparkShape shape;
		int resolution = 300;
		int fadeCount;

		int sparkTotal;
		int vertexCount;
		int indexCount;

		float direction[] = new float[3];
		float polarAngle;
		float azimuth;
		float colorStart = 0.15f;
		float fadeIn = 0.15f;
		float fadeOut;
		float velocityMin;
		float velocityMax;
		float angleSpread;
		float stepSize;
		float sizeMin;
		float sizeMax;
		float totalLife;
		float origin[] = new float[3];
		float speed;

		public SparkGroup(SparkShape shape, float origin[], float totalLife, int particleCap, float fadeIn, float fadeAt, float velocityMin, 
				float velocityMax, float angleSpread, float direction[], float sizeMin, float sizeMax, float speed) {

			this.shape = shape;
			// The totalLife argument becomes fadeOut, which is the number of batches per unit of
			// resolution; totalLife is then set to fadeIn plus that value.
			this.fadeOut = totalLife;
			this.resolution = particleCap;
			// Batch b starts at time b*stepSize, so SparkStream.advance turns time back into a
			// batch index by dividing by this value.
			this.stepSize = 1.0f / particleCap;
			this.fadeIn = fadeIn;
			this.colorStart = fadeAt;

			this.velocityMin = velocityMin; 
			this.velocityMax = velocityMax;
			this.angleSpread = angleSpread;

			// polar angles define the direction
			for(int i=0; i<3; i++) {
				this.direction[i] = direction[i];
				this.origin[i] = origin[i];
			}
			MathUtil.normalize(this.direction);
			// Polar angle from +z and azimuth in the xy plane of the normalized direction, which
			// are used as the centre of the random spread.
			this.polarAngle = (float)Math.acos(this.direction[2]);
			this.azimuth = (float)Math.atan2(this.direction[1], this.direction[0]);

			this.sizeMin = sizeMin;
			this.sizeMax = sizeMax;

			this.speed = speed;

			// vertex and index count
			fadeCount = points.size() * (int)Math.ceil(resolution * fadeIn);

			sparkTotal = points.size() * (int)Math.ceil(resolution * fadeOut);
			vertexCount = sparkTotal * 4;
			indexCount = sparkTotal * 6 - 2;

			this.totalLife = fadeIn + fadeOut;
		}
		
		int getSparkCount() {
			return pointsPerGroup * (int)Math.ceil(resolution * fadeOut);
		}

		int getVertexCount() {
			return getSparkCount() * 4;
		}

		int getIndexCount() {
			return getSparkCount() * 6 - 2;
		}
		
		void fillAllBatches() {
			// Batch count equals ceil(resolution * fadeOut).
			int batchCount = getSparkCount() / pointsPerGroup;
			for (int i=0; i<batchCount; i++) {
				buildBatch(i);
			}
		}

		/**
		 * Fills 4 vertices for each of pointsPerGroup sparks of one batch. Spark at =
		 * batch*pointsPerGroup + i starts at vertex at*4, and point i gives its position.
		 */
		void buildBatch(int batch) {

			for (int i=0; i<pointsPerGroup; i++) {

				int at = pointsPerGroup * batch + i;
				float velocity = MathUtil.randomRange(velocityMin, velocityMax);
				float dist = (float)Math.toRadians(angleSpread);
				float phi = 0.0f;
				float theta = 0.0f;
				// Non-radial shapes spread around the group direction by angleSpread. Radial
				// shapes spread around the direction from each point to its neighbour.
				if (shape != SparkShape.RADIAL && shape != SparkShape.STRECH_RADIAL) {
					phi = dist / 2 * MathUtil.randomRange(1, -1) + azimuth;
					theta = (float)(Math.asin((float)Math.sin(dist / 4) * MathUtil.randomRange(1, -1)) + polarAngle);
				} else {
					float dir[] = new float[3];
					
					// direction follows the point layout, with fixed adjustments for specific points
					if (i == pointsPerGroup - 1 ||
							i == 11 ||
							i == 28
							) {
						// The last point and points 11 and 28 use the step from the previous
						// point; point 22 points towards point 12; others use the step to the next
						// point with y scaled by 1.2, and a few indexes get fixed nudges.
						dir[0] = points.get(i).x - points.get(i - 1).x;
						dir[1] = points.get(i).y - points.get(i - 1).y;
						dir[2] = points.get(i).z - points.get(i - 1).z;
						
						if (i == 44) {
							dir[0] += .4f;
						}
						
					} else if (i == 22) {
						dir[0] = points.get(12).x - points.get(i).x;
						dir[1] = (points.get(12).y - points.get(i).y) *1.2f;
						dir[2] = points.get(12).z - points.get(i).z;
					} else {
						
						dir[0] = points.get(i + 1).x - points.get(i).x;
						dir[1] = (points.get(i + 1).y - points.get(i).y) *1.2f;
						dir[2] = points.get(i + 1).z - points.get(i).z;
						
						if (i == 8) {
							dir[1] +=  0.15f;
						}
						
						if (i == 43) {
							dir[0] -=  0.1f;
						}
						
					}
					
					MathUtil.normalize(dir);
					float partPolar = (float)Math.acos(dir[2]);
					phi = (float)Math.atan2(dir[1], dir[0]) + dist / 2 * MathUtil.randomRange(1, -1);
					theta = (float)(Math.asin((float)Math.sin(dist / 4) * MathUtil.randomRange(1, -1)) + partPolar);
				}
				
				// Brings theta back into 0 to π when the spread pushes it past either pole.
				if (theta < 0) {
					theta = (float)(theta + Math.PI);
				}
				else if (theta > Math.PI) {
					theta = (float)(theta - Math.PI);
				}

				float direction[] = new float[3];
				direction[0] = (float)(Math.sin(theta) * Math.cos(phi));
				direction[1] = (float)(Math.sin(theta) * Math.sin(phi));
				direction[2] = (float)(Math.cos(theta));
				for(int k=0; k<3; k++) {
					// The direction is scaled by a random speed, so sparks in the same batch
					// travel different distances.
					vertices[at * stride * 4 + k] = direction[k] * velocity; //Direction towards outer world
				}

				// Offsets the start position by a random point on a sphere of radius 0.02, so
				// sparks from the same point do not overlap.
				float jitterPhi = MathUtil.randomRange(1, -1) * (float)Math.PI;
				float jitterTheta = (float)(Math.asin(MathUtil.randomRange(1, -1)) + Math.PI/2);
				float jitter = .02f;
				float randPos[] = new float[3];
				randPos[0] = (float)(Math.sin(jitterTheta) * Math.cos(jitterPhi)) * jitter;
				randPos[1] = (float)(Math.sin(jitterTheta) * Math.sin(jitterPhi)) * jitter;
				randPos[2] = (float)(Math.cos(jitterTheta)) * jitter;
				vertices[at * stride * 4 + 3] = translation[0] + points.get(i).x + randPos[0];
				vertices[at * stride * 4 + 4] = translation[1] + points.get(i).y + randPos[1];
				vertices[at * stride * 4 + 5] = translation[2] + points.get(i).z + randPos[2];

				// Size & alpha jitter
				float size = MathUtil.randomRange(sizeMin, sizeMax);
				vertices[at * stride * 4 + 6] = quadOffsets[0]; //x
				vertices[at * stride * 4 + 7] = quadOffsets[1] * size; //y
				vertices[at * stride * 4 + 8] = quadTexCoords[0];
				vertices[at * stride * 4 + 9] = quadTexCoords[1];

				// Init times
				vertices[at * stride * 4 + 10] = stepSize * batch;
				// Random value between fadeIn and colorStart, which is the fadeAt argument.
				vertices[at * stride * 4 + 11] = MathUtil.randomRange(fadeIn, colorStart);

				// Random mix between colorBase1 and colorBase2 for this spark.
				vertices[at * stride * 4 + 12] = (float)Math.random();

				// Corners 1 to 3 copy corner 0 and replace only the quad offset and texture
				// coordinates, so all four share velocity, position and timing.
				for(int j=1; j<4; j++) {
					for(int k=0; k<stride; k++) {
						vertices[at * stride * 4 + stride * j + k] = vertices[at * stride * 4 + k];
					}
					vertices[at * stride * 4 + stride * j + 6] = quadOffsets[2 * j];
					vertices[at * stride * 4 + stride * j + 7] = quadOffsets[2 * j + 1] * size;
					vertices[at * stride * 4 + stride * j + 8] = quadTexCoords[2 * j];
					vertices[at * stride * 4 + stride * j + 9] = quadTexCoords[2 * j + 1];
				}
			}	
		}
	}

	public enum SparkShape {
		SPHERE,
		SPRINKLE,
		RADIAL,
		STRECH_RADIAL,
	}

	/**
	 * offset and count are in vertices; each vertex is stride floats of 4 bytes, so the buffer
	 * range is given in bytes.
	 */
	void uploadVertexRange(int offset, int count) {
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, offset * stride * 4, count * stride * 4, vertexBuffer.position(offset * stride));
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}

}
