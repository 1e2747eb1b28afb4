package com.norlano.lw.newyearscountdown.fireworks;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.newyearscountdown.full.R;
import com.norlano.lw.newyearscountdown.graphics.MathUtil;

import java.util.ArrayList;

/**
 * Renders the explosion trails of a firework system as sampled, stretched sparks.
 * The trails are sampled once into a vertex buffer; every launched particle draws
 * a part of that buffer at its own position and orientation.
 */
public class FireworkEffect extends GlShape {
    /** Samples per time unit, used for the sampling time step */
    int sampleCount = 300;
    int[] trailCounts = {0, 0};
    /* Configurable parameters */
    /** Color over life time: four RGBA values, passed to the shader as a 4x4 matrix. **/
    float[] colorMatrix = {1.0f, 1.0f, 1.0f, 0.0f,
            1.0f, 0.9f, 0.3f, 1.0f,
            1.0f, 0.2f, 0.2f, 1.0f,
            1.0f, 0.0f, 0.0f, 0.0f};
    /** Times of the four colors of the color over life time */
    float[] initTimes = {0.0f, 0.2f, 0.8f, 1.0f};
    /** Offsets of the four vertices of a particle quad */
    float[] spriteOffsets = {0.0f, -0.5f,
            -1.0f, -0.5f,
            0.0f, 0.5f,
            -1.0f, 0.5f};
    /** Texture coordinates of the four vertices of a particle quad */
    float[] texCoords = {1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f};
    /** Upper bound of the random relative duration of a particle */
    float durationMax = 0.15f;
    /** Lower bound of the random relative duration of a particle */
    float durationMin = 0.15f;
    /** First base color */
    float[] colorBase1 = new float[4];
    /** Second base color */
    float[] colorBase2 = new float[4];
    /** Factor applied to the inverse drag for the physics uniform **/
    float massFactor = 1.5f;
    /** Drag coefficient passed to the physics uniform */
    float dragCoefficient = 0.10f;
    /** 1.0f Divided by the drag coefficient */
    float inverseDrag = 1.0f / dragCoefficient;
    /** Inverse drag multiplied by the mass factor */
    float terminalScale = inverseDrag * massFactor;
    /** Contains the active sparks */
    ArrayList<Particle> activeParticles = new ArrayList<Particle>(5);
    /** Contains the next-to-spawn sparks */
    ArrayList<Particle> pendingParticles = new ArrayList<Particle>(5);
    /** Contains the reusable particles */
    ArrayList<Particle> freeParticles = new ArrayList<Particle>(5);
    /** Integer part of the time of the last drawn frame */
    int lastFrameIndex = -1;
    /** Number of sources of the firework system */
    int sourceCount;
    /** Share of the end velocity added to the random spark velocity */
    float velocityScale;
    /** Samples per unit of trail length */
    int emitsPerUnit;
    /** Trail length between two samples */
    float sampleStep;
    /** Time step derived from the sample count */
    float timeStep;
    /** Lower bound of the random spark speed */
    float speedMin;
    /** Upper bound of the random spark speed */
    float speedMax;
    /** Largest angle in degrees by which a spark deviates from the trail direction */
    float coneAngle;
    /** Radius of the random position offset of a spark */
    float offsetRadius;
    /** Estimated trail length, used to size the buffers */
    float trailLength;
    /** Lower bound of the random vertical scale of a sprite */
    float stretchMin;
    /** Upper bound of the random vertical scale of a sprite */
    float stretchMax;
    /** Multiplier of physical velocity, passed to the shader */
    float speedScale;
    /** Estimated number of samples per source */
    int particlesPerBurst;
    /** Number of sampled particles */
    int totalParticles;
    /** First sample of every segment of the trails */
    int[] segmentStarts;
    /** Time after its start at which a particle is removed */
    float lifeSpan;
    /* Functions */
    public FireworkEffect(Context context, int vbo, int indexBuffer, FireworkSystem fireworkSystem, float velocityScale,
                          int emitsPerUnit, float durationMin, float durationMax, float speedMin, float speedMax,
                          float[] colorBase1, float[] colorBase2, float[] colorMatrix, float[] initTimes,
                          float stretchMin, float stretchMax, float speedScale, float offsetRadius, float coneAngle) {
        super(context);

        // Pre-allocate reusable particles
        for (int i = 0; i < 5; i++)
            freeParticles.add(new Particle());

        this.sourceCount = fireworkSystem.getTotalVertices();

        this.velocityScale = velocityScale;
        float drag = 1.0f - (float) Math.exp(-fireworkSystem.getTimeStep() * fireworkSystem.durationMin);
        float ratio = fireworkSystem.getInverseTimeStep() * drag;
        trailLength = Math.abs((fireworkSystem.getVelocityScale() - fireworkSystem.speedMin) * ratio - fireworkSystem.getVelocityScale() * fireworkSystem.durationMin) * 0.5f;

        this.emitsPerUnit = emitsPerUnit;
        this.sampleStep = 1.0f / this.emitsPerUnit;
        this.sampleCount = emitsPerUnit;

        this.timeStep = 1.0f / sampleCount;
        this.durationMin = durationMin;
        this.durationMax = durationMax;
        this.speedMin = speedMin;
        this.speedMax = speedMax;
        this.coneAngle = coneAngle;
        this.offsetRadius = offsetRadius;
        // The values are copied, so the caller's arrays need at least 4 and 16 elements, and later
        // changes to them do not reach this effect.
        for (int i = 0; i < 4; i++) {
            this.colorBase1[i] = colorBase1[i];
            this.colorBase2[i] = colorBase2[i];
            this.initTimes[i] = initTimes[i];
        }
        for (int i = 0; i < 16; i++) {
            this.colorMatrix[i] = colorMatrix[i];
        }
        this.stretchMin = stretchMin;
        this.stretchMax = stretchMax;
        this.speedScale = speedScale;

        // This is only an estimate. For example, emitsPerUnit 10 and trailLength 2.3 give
        // ceil(23.0) = 23.
        particlesPerBurst = (int) Math.ceil(this.emitsPerUnit * trailLength);
        totalParticles = particlesPerBurst * sourceCount;
        segmentStarts = new int[fireworkSystem.randomRange + 2];
        // The count must run after segmentStarts is allocated and before the buffer sizes below
        // are computed. It replaces the totalParticles estimate from the previous line with the
        // exact number of samples.
        countSegments(fireworkSystem);
        this.vboId = vbo;
        this.indexBufferId = indexBuffer;

        vertexShaderRes = R.raw.e_fireworkpredefinedexplosiontrails_v;
        fragmentShaderRes = R.raw.e_strechsparkwithoutfriction_f;

        attribNames = new String[]{
                "a_Velocity",
                "a_VelocityDirectionNormalized",
                "a_Position",
                "a_VertexOffset",
                "a_TexCoor",
                "a_InitTime",
                "a_Duration",
                "a_ColorBaseRatio",
        };
        setAttributeSizes(new int[]{
                1, 3, 3, 2, 2, 1, 1, 1
        });
        attribHandles = new int[attribNames.length];

        uniformNames = new String[]{
                "u_MVPMatrix",
                "u_CameraPosition",
                "u_Time",
                "u_Physics",
                "u_SpeedScale",
                "u_ColorOverLifeTime",
                "u_ColorOverLifeTimeInitTimes",
                "u_ParentPosition",
                "u_MMatrix",
                "u_ColorBase1",
                "u_ColorBase2",
                "u_Texture"
        };
        uniformHandles = new int[uniformNames.length];

        // With attribute sizes 1+3+3+2+2+1+1+1 the stride is 14 floats, and every spark takes 4
        // vertices.
        vertexCount = totalParticles * 4;
        // The two trailing indices of the last quad are dropped because the last one points at the
        // vertex just past the buffer. For example, 3 sparks give 18 indices, of which 16 are
        // drawn.
        indexCount = totalParticles * 6 - 2;

        vertices = new float[vertexCount * stride];
        // Indices above 32767 wrap negative in Java but are read correctly as GL_UNSIGNED_SHORT.
        // Above 65535 they wrap for real, so totalParticles must stay below 16384.
        indices = new short[totalParticles * 6];

        // Each quad is followed by its last vertex repeated and the next quad's first vertex.
        // These form degenerate triangles, so separate quads can share one triangle strip.
        short[] singlePattern = {0, 1, 2, 3, 3, 4};
        for (int i = 0; i < totalParticles; i++) {
            for (int b = 0; b < 6; b++) {
                indices[i * 6 + b] = (short) (singlePattern[b] + (i * 4));
            }
        }
        sampleTrail(fireworkSystem, true);
        setupBuffers();

        // A particle is removed once its age passes this value. The age excludes its launch delay.
        this.lifeSpan = fireworkSystem.durationMin + durationMax;
    }

    @Override
    public void advance(float deltaTime) {
        super.advance(deltaTime);

        // Active particles are aged before pending ones are promoted, so a particle promoted this
        // frame is not aged twice. Both loops run backwards so that removing index i leaves the
        // unvisited lower indices in place.
        // Remove non-active particles
        for (int i = activeParticles.size() - 1; i >= 0; i--) {
            Particle p = activeParticles.get(i);
            if (!p.ageParticle(deltaTime)) {
                activeParticles.remove(i);
                freeParticles.add(p);
            }
        }

        // Add particles to active
        for (int i = pendingParticles.size() - 1; i >= 0; i--) {
            // The elapsed time keeps counting from launch, so a promoted particle starts with an
            // age of elapsed - delay, which is at least zero.
            Particle p = pendingParticles.get(i);
            if (!p.ageSpark(deltaTime)) {
                pendingParticles.remove(i);
                activeParticles.add(p);
            }
        }
    }

    /**
     * Writes the four vertices of one sampled spark of a trail.
     *
     * @param time        Time of the sample on the trail
     * @param vertexIndex Index of the spark in the vertex buffer
     * @param offset      The position of the source of the trail
     * @param speed       Initial speed of the trail
     * @param direction   A normalized vector
     * @param drag        Drag decay at the sample time
     * @param gravity     Gravity of the firework system
     * @param ratio       Travelled share of the velocity at the sample time
     */
    void writeParticleVertices(float time, int vertexIndex, float[] offset, float speed, float[] direction,
                               float drag, float gravity, float ratio) {

        float velocity[] = new float[3];

        for (int i = 0; i < 3; i++) {
            velocity[i] = direction[i] * speed;
        }

        // The position of the spark on the trail at the sample time is relative to the source and
        // then moved to it.
        float position[] = {
                velocity[0] * ratio,
                (gravity + velocity[1]) * ratio - gravity * time,
                velocity[2] * ratio
        };
        for (int i = 0; i < 3; i++) {
            position[i] += offset[i];
        }

        // This is the trail velocity at the sample time. Its length and direction seed the spark
        // direction.
        float[] velocityEnd = new float[]{
                velocity[0] * drag,
                (gravity + velocity[1]) * drag - gravity,
                velocity[2] * drag
        };
        float velocityEndScalar = MathUtil.length(velocityEnd);
        MathUtil.normalize(velocityEnd);

        float sparkSpeed = MathUtil.randomRange(speedMin, speedMax); // random spark speed
        vertices[stride * vertexIndex * 4 + 0] = sparkSpeed;
        // This is the polar angle from +Z. The next line gives the angle in the XY plane.
        double polar = (float) Math.acos(velocityEnd[2]);
        float azimuth = (float) Math.atan2(velocityEnd[1], velocityEnd[0]);
        float cone = (float) Math.toRadians(coneAngle);
        // The direction is jittered by up to coneAngle around Z and by asin(r·sin(cone/2)) in the
        // polar angle.
        azimuth += cone * MathUtil.randomRange(1.0f, -1.0f);
        polar += Math.asin(MathUtil.randomRange(1.0f, -1.0f) * (float) Math.sin(cone / 2));

        float inclination = (float) polar;
        // This keeps the polar angle within 0 to π before it is converted back to a vector: past a
        // pole it is reflected back and the angle in the XY plane turns half a circle.
        if (inclination < 0) {
            inclination = -inclination;
            azimuth += Math.PI;
        } else if (inclination > Math.PI) {
            inclination = (float) (2 * Math.PI) - inclination;
            azimuth += Math.PI;
        }

        float velXYZ[] = new float[3];
        velXYZ[0] = (float) (Math.sin(inclination) * Math.cos(azimuth));
        velXYZ[1] = (float) (Math.sin(inclination) * Math.sin(azimuth));
        velXYZ[2] = (float) Math.cos(inclination);

        // The random radial speed is added to velocityScale times the trail's end velocity.
        for (int i = 0; i < 3; i++) {
            velXYZ[i] = velXYZ[i] * sparkSpeed;
            velXYZ[i] = velXYZ[i] + velocityScale * velocityEndScalar * velocityEnd[i];
        }

        velocityEndScalar = MathUtil.length(velXYZ);
        MathUtil.normalize(velXYZ);

        // Speed and normalized velocity direction
        vertices[stride * vertexIndex * 4 + 0] = velocityEndScalar;
        vertices[stride * vertexIndex * 4 + 1] = velXYZ[0];
        vertices[stride * vertexIndex * 4 + 2] = velXYZ[1];
        vertices[stride * vertexIndex * 4 + 3] = velXYZ[2];

        // Because cos(offsetPolar) = -r with r uniform in [-1, 1], the offset lies on the surface
        // of a sphere of radius offsetRadius with uniformly spread directions.
        float offsetAzimuth = MathUtil.randomRange(1.0f, -1.0f) * (float) Math.PI;
        float offsetPolar = (float) (Math.asin(MathUtil.randomRange(1.0f, -1.0f)) + (Math.PI / 2));
        float particleOffsetScale[] = new float[3];
        particleOffsetScale[0] = this.offsetRadius * (float) (Math.cos(offsetAzimuth) * Math.sin(offsetPolar));
        particleOffsetScale[1] = this.offsetRadius * (float) (Math.sin(offsetAzimuth) * Math.sin(offsetPolar));
        particleOffsetScale[2] = this.offsetRadius * (float) (Math.cos(offsetPolar));

        // Position X, Y and Z with a random offset
        vertices[stride * vertexIndex * 4 + 4] = position[0] + particleOffsetScale[0];
        vertices[stride * vertexIndex * 4 + 5] = position[1] + particleOffsetScale[1];
        vertices[stride * vertexIndex * 4 + 6] = position[2] + particleOffsetScale[2];

        // Vertex offset, vertically scaled by a random factor
        float stretch = MathUtil.randomRange(this.stretchMin, this.stretchMax);
        // The corner offsets follow triangle strip order: bottom right, bottom left, top right,
        // top left. Only Y is scaled by stretch.
        vertices[stride * vertexIndex * 4 + 7] = spriteOffsets[0];
        vertices[stride * vertexIndex * 4 + 8] = spriteOffsets[1] * stretch;

        // Texture coordinates
        vertices[stride * vertexIndex * 4 + 9] = texCoords[0];
        vertices[stride * vertexIndex * 4 + 10] = texCoords[1];

        // Spark start time, duration and color base ratio
        vertices[stride * vertexIndex * 4 + 11] = time;
        vertices[stride * vertexIndex * 4 + 12] = MathUtil.randomRange(durationMin, durationMax); // Relative duration
        float ratio_random = (float) Math.random();
        vertices[stride * vertexIndex * 4 + 13] = ratio_random; // Base color ratio

        // Duplicate 3 times
        for (int vertId = 1; vertId < 4; vertId++) {
            // All 14 attributes are copied to the other three corners. Only the offset and the
            // texture coordinates differ between them.
            for (int attribId = 0; attribId < stride; attribId++) {
                vertices[stride * vertexIndex * 4 + stride * vertId + attribId] = vertices[stride * vertexIndex * 4 + attribId];
            }

            // Vertex offset of this corner of the quad
            vertices[stride * vertexIndex * 4 + stride * vertId + 7] = spriteOffsets[vertId * 2];
            vertices[stride * vertexIndex * 4 + stride * vertId + 8] = spriteOffsets[vertId * 2 + 1] * stretch;

            // Texture coordinates of this corner of the quad
            vertices[stride * vertexIndex * 4 + stride * vertId + 9] = texCoords[vertId * 2];
            vertices[stride * vertexIndex * 4 + stride * vertId + 10] = texCoords[vertId * 2 + 1];
        }
    }

    /**
     * Queues a particle that becomes active after the given delay.
     *
     * @param index    The segment of the trails to draw
     * @param offset   The delay before the particle becomes active
     * @param position The position of the particle
     * @param velDir   The 3x3 model matrix of the particle
     */
    public void launchParticle(int index, float offset, float[] position, float[] velDir) {
        Particle p = null;
        // Released particles are reused. A new one is created only when the pool is empty.
        if (freeParticles.size() > 0) {
            p = freeParticles.remove(0);
        } else {
            p = new Particle();
        }

        p.reset(index, offset, position, velDir);
        pendingParticles.add(p);
    }

    void countSegments(FireworkSystem fireworkSystem) {
        // Counts the samples without writing vertices
        sampleTrail(fireworkSystem, false);
    }

    void sampleTrail(FireworkSystem fireworkSystem, boolean write) {
        // Positions are measured relative to the source, so the first step of each source is
        // measured from the origin.
        float previousPosition[] = {0.0f, 0.0f, 0.0f};
        float drag = fireworkSystem.getTimeStep();
        float inverseDrag = fireworkSystem.getInverseTimeStep();
        float gravity = fireworkSystem.getVelocityScale();

        int segment = 0;    // index of the next segment start
        int writeIndex = 0; // index to write the vertices
        int readIndex = 0;  // Index to read the info to construct the vertices

        for (readIndex = 0; readIndex < fireworkSystem.getTotalVertices(); readIndex++) {

            // A new segment starts every sourceCount / (randomRange + 1) sources. For example, 60
            // sources with randomRange 2 give starts at 0, 20 and 40, and the end marker fills the
            // fourth entry; with 62 sources the two left over join the last segment. sourceCount
            // must be at least randomRange + 1, or the integer divisor is zero and the modulo throws.
            if (!write && readIndex % (fireworkSystem.getTotalVertices() / (fireworkSystem.randomRange + 1)) == 0
                    && segment <= fireworkSystem.randomRange) {
                segmentStarts[segment] = writeIndex;
                segment++;
            }

            for (int j = 0; j < 3; j++) previousPosition[j] = 0.f;
            float duration = fireworkSystem.getDuration(readIndex);

            float speed = fireworkSystem.getSpeed(readIndex);
            float[] direction = fireworkSystem.getVelocityDirection(readIndex);
            float length = 0.0f;
            float times = 0.0f;

            // The trail is stepped in fixed 0.1 second steps. A source whose duration is 0.1 or
            // less yields no samples.
            for (float seconds = 0.1f; seconds < duration; seconds += 0.1f) {
                float ratio = (1.0f - (float) Math.exp(-drag * seconds)) * inverseDrag;
                float[] velocity = new float[]{
                        direction[0] * speed,
                        direction[1] * speed,
                        direction[2] * speed
                };
                float[] position = new float[]{
                        velocity[0] * ratio,
                        (velocity[1] + gravity) * ratio - gravity * seconds,
                        velocity[2] * ratio
                };

                float diff = 0.0f;
                for (int j = 0; j < 3; j++) {
                    diff += (float) Math.pow(position[j] - previousPosition[j], 2);
                }
                length += (float) Math.sqrt(diff);
                for (int j = 0; j < 3; j++) {
                    previousPosition[j] = position[j];
                }

                // Samples are emitted every sampleStep of travelled path length. For example, with
                // sampleStep 0.1 and a length of 0.35, sparks are placed at 0.1, 0.2 and 0.3, and
                // 0.05 is carried over.
                if (length >= sampleStep) {
                    float fCurrentSample = sampleStep;
                    float fCurrentStep = times;
                    while (fCurrentSample < length) {
                        // The sample time is interpolated linearly between the last sample time
                        // and the current step, by the share of the path length covered.
                        fCurrentStep = times + (seconds - times) * (fCurrentSample / length);
                        float fAlpha = sampleStep;

                        if (write) {
                            // Write the vertices of this sample
                            float drag_drag = (float) Math.exp(-drag * fCurrentStep);
                            float sampleDrag = inverseDrag * (1.0f - drag_drag);
                            writeParticleVertices(
                                    fCurrentStep,
                                    writeIndex,
                                    fireworkSystem.getPosition(readIndex),
                                    fireworkSystem.getSpeed(readIndex),
                                    fireworkSystem.getVelocityDirection(readIndex),
                                    drag_drag,
                                    gravity,
                                    sampleDrag);
                        }
                        // The counting pass and the writing pass must advance writeIndex
                        // identically. Randomness therefore appears only in writeParticleVertices,
                        // never in this loop.
                        writeIndex++;
                        fCurrentSample += fAlpha;
                    }
                    // This keeps only the remainder below sampleStep, so spacing stays even across
                    // the 0.1 second steps.
                    length -= fCurrentSample - sampleStep;
                    times = fCurrentStep;
                }
            }
        }

        if (!write) {
            segmentStarts[segment] = writeIndex;
            totalParticles = writeIndex;
        }
    }

    /**
     * Draw the objects onto the GL surface.
     *
     * @param modelViewMatrix The combined model view projection matrix.
     * @param cameraPosition  The location of the camera in 3D space.
     */
    public void draw(float[] modelViewMatrix, float[] cameraPosition) {

        // With no active particles, nothing is bound or drawn.
        int particleCount = activeParticles.size();

        if (particleCount == 0) {
            if (lastFrameIndex != (int) time)
                lastFrameIndex = (int) time;
            return;
        }

        // Tell the renderer to use this specific program.
        GLES20.glUseProgram(programId);

        // Bind the texture:
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // Bind the VBO's:
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);

        // Pass in the proper attributes:
        enableAttributes();

        // Pass in the combined matrix:
        GLES20.glUniformMatrix4fv(uniformHandles[0], 1, false, modelViewMatrix, 0);

        // Pass in the camera position.
        GLES20.glUniform3fv(uniformHandles[1], 1, cameraPosition, 0);

        // Air friction
        GLES20.glUniform3f(uniformHandles[3], dragCoefficient, inverseDrag, terminalScale);
        GLES20.glUniform1f(uniformHandles[4], speedScale);

        // Color over time
        GLES20.glUniformMatrix4fv(uniformHandles[5], 1, false, colorMatrix, 0);
        GLES20.glUniform4fv(uniformHandles[6], 1, initTimes, 0);

        // Base color ratios
        GLES20.glUniform4fv(uniformHandles[9], 1, colorBase1, 0);
        GLES20.glUniform4fv(uniformHandles[10], 1, colorBase2, 0);

        // Texture unit 0
        GLES20.glUniform1i(uniformHandles[11], 0);

        // Use VBO index buffer
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);

        // Using VBO drawing
        for (int trailId = 0; trailId < particleCount; trailId++) {
            Particle p = activeParticles.get(trailId);

            if (lastFrameIndex != (int) time)
                lastFrameIndex = (int) time;

            // Seconds offset for calculation over time
            GLES20.glUniform1f(uniformHandles[2], p.getAge());
            // Position offset and mat 3x3
            GLES20.glUniform3fv(uniformHandles[7], 1, p.position, 0);
            GLES20.glUniformMatrix3fv(uniformHandles[8], 1, false, p.normalMatrix, 0);

            // Each particle draws only its own segments of the shared buffer, placed by its own
            // position and matrix.
            GLES20.glDrawElements(
                    GLES20.GL_TRIANGLE_STRIP, p.getIndexCount(), GLES20.GL_UNSIGNED_SHORT, p.getIndexOffset());
        }

        // Disable the vertex attributes.
        disableAttributes();
    }


    /**
     * Uniforms are uploaded on every draw, so new colors take effect on the next frame. Arrays
     * need at least 4 and 16 elements.
     */
    public void setColors(float[] colorBase1, float[] colorBase2, float[] colorMatrix) {
        for (int i = 0; i < 4; i++) {
            this.colorBase1[i] = colorBase1[i];
            this.colorBase2[i] = colorBase2[i];
        }
        for (int i = 0; i < 16; i++) {
            this.colorMatrix[i] = colorMatrix[i];
        }
    }

    /**
     * A launched explosion, drawn from one segment of the sampled trails.
     */
    private class Particle {
        float[] position = new float[3];
        float[] normalMatrix = new float[9];
        int segmentIndex;
        float delay;
        float elapsed;

        public int getIndexOffset() {
            // This is a byte offset: 6 indices per spark times 2 bytes per short.
            return segmentStarts[segmentIndex] * 6 * 2;
        }

        /**
         * Resets the spark with the given values, this is so the object does
         * not have to be reallocated every time anew.
         */
        public void reset(int newIndex, float startTime, float[] newPosition, float[] normalMatrix) {
            this.segmentIndex = newIndex;
            this.delay = startTime;
            this.elapsed = 0.0f;
            for (int i = 0; i < 3; i++) {
                this.position[i] = newPosition[i];
            }
            for (int i = 0; i < 9; i++) {
                this.normalMatrix[i] = normalMatrix[i];
            }
        }

        public boolean ageParticle(float s) {
            elapsed += s;
            // The particle stays alive while elapsed is below delay + lifeSpan, because elapsed
            // also counts the delay.
            return !(elapsed >= lifeSpan + delay);
        }

        public int getIndexCount() {
            // This spans segments segmentIndex and segmentIndex + 1, so segmentIndex must be at
            // most segmentStarts.length - 3. For example, starts {0, 40, 85} with index 0 draw 85
            // sparks, which is 508 indices.
            return (segmentStarts[segmentIndex + 2] - segmentStarts[segmentIndex]) * 6 - 2;
        }

        public boolean ageSpark(float secondsElapsed) {
            elapsed += secondsElapsed;
            // This returns true while the launch delay is still running.
            return !(elapsed >= delay);
        }

        public float getAge() {
            // Age is zero at activation and is passed to the shader as u_Time.
            return elapsed - delay;
        }
    }
}
