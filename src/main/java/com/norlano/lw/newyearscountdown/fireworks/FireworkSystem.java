/*
 * Runs a pooled set of firework bursts drawn as GL points from one shared vertex buffer of
 * precomputed particle data. The constructor fills that buffer from a raw resource or from random
 * sphere samples, then uploads it. emit takes a pooled Particle, launches it and notifies the
 * explosion and trail listeners. advance moves each Particle from pending to active once its
 * launch time has passed, and back to the free pool after maxAge more seconds. draw renders only
 * active particles, each as a window of the shared buffer with its own time, position and rotation
 * uniforms.
 */
package com.norlano.lw.newyearscountdown.fireworks;

import static android.opengl.GLES20.GL_ARRAY_BUFFER;
import static android.opengl.GLES20.GL_POINTS;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.glBindBuffer;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glDrawArrays;
import static android.opengl.GLES20.glUniform1f;
import static android.opengl.GLES20.glUniform1i;
import static android.opengl.GLES20.glUniform3f;
import static android.opengl.GLES20.glUniform3fv;
import static android.opengl.GLES20.glUniform4f;
import static android.opengl.GLES20.glUniform4fv;
import static android.opengl.GLES20.glUniformMatrix3fv;
import static android.opengl.GLES20.glUniformMatrix4fv;
import static android.opengl.GLES20.glUseProgram;

import android.content.Context;
import android.opengl.Matrix;

import com.norlano.lw.newyearscountdown.full.R;
import com.norlano.lw.newyearscountdown.graphics.MathUtil;

import java.util.ArrayList;

public class FireworkSystem extends GlShape {
    /**
     * With randomRange 4, launch picks a window offset of 0 to 3, and the constructor sizes the
     * buffer for randomRange + 1 burst slots.
     */
    int randomRange = 4;
    float durationMax = 0.15f;
    float durationMin = 0.15f;
    float[] colorBase1 = new float[4];
    float[] colorBase2 = new float[4];
    /**
     * Five size keys: the first four go to u_SizeOverLifeTime and the fifth is packed with the
     * three times into u_SizeOverLifeTimeLastAndInitTimes.
     */
    float[] sizeOverLife = {0, 0.2f, 0.8f, 1, 1};
    float[] sizeOverLifeTimes = {0.2f, 0.4f, 0.6f};
    /**
     * Four RGBA keys, one per row, timed by colorOverLifeTimes; with transpose false each group of
     * four floats becomes one column of the shader's mat4.
     */
    float[] colorOverLifeMatrix = {
            1, 1, 1, 0,
            1, 0.9f, 0.3f, 1,
            1, 0.2f, 0.2f, 1,
            1, 0, 0, 0
    };
    float[] colorOverLifeTimes = {0.0f, 0.2f, 0.8f, 1};
    FireworkEffect explosionListener;
    FireworkParticles trailListener;
    float sizeMin;
    float sizeMax;
    float speedMin;
    float speedMax;
    float radius;
    int verticesPerParticle;
    int totalVertices;
    int verticesPerBurst;
    /**
     * Length of the active phase: a particle stays active until its age reaches lifeSpan + maxAge.
     */
    float maxAge;

    float[] scratchVector = new float[3];

    /**
     * With timeStep 0.1 and factor 1, inverseTimeStep and velocityScale are both 10; all three go
     * to u_Physics.
     */
    float velocityFactor = 1.0f;
    float timeStep = 0.1f;
    float inverseTimeStep = 1.0f / timeStep;
    float velocityScale = inverseTimeStep * velocityFactor;

    /**
     * A Particle is in exactly one list: pending while launching, active while exploding and
     * drawn, free while waiting for reuse.
     */
    ArrayList<Particle> activeParticles = new ArrayList<Particle>(5);
    ArrayList<Particle> pendingParticles = new ArrayList<Particle>(5);
    ArrayList<Particle> freeParticles = new ArrayList<Particle>(5);
    int lastTimeSecond = -1;


    /**
     * Arrays are copied element by element, so callers must pass at least 4 entries for the
     * colours and colour times, 5 for sizeOverLife, 3 for sizeOverLifeTimes and 16 for the matrix.
     */
    public FireworkSystem(Context context, int vboId, int maxVertices, float speedMin, float speedMax, float durationMin, float durationMax, float[] sizeOverLife, float[] sizeOverLifeTimes, float[] colorBase1, float[] colorBase2, float[] colorOverLifeMatrix, float[] colorOverLifeTimes, float sizeMin, float sizeMax, float radius) {
        super(context);
        // Five particles are preallocated; emit allocates more only when this pool is empty.
        for (int i = 0; i < 5; i++) {
            freeParticles.add(new Particle());
        }
        this.durationMin = durationMin;
        this.durationMax = durationMax;
        for (int i = 0; i < 4; i++) {
            this.colorBase1[i] = colorBase1[i];
            this.colorBase2[i] = colorBase2[i];
            this.colorOverLifeTimes[i] = colorOverLifeTimes[i];
            this.sizeOverLife[i] = sizeOverLife[i];
        }
        this.sizeOverLife[4] = sizeOverLife[4];
        for (int i = 0; i < 16; i++) {
            this.colorOverLifeMatrix[i] = colorOverLifeMatrix[i];
        }
        for (int i = 0; i < 3; i++) {
            this.sizeOverLifeTimes[i] = sizeOverLifeTimes[i];
        }
        this.sizeMin = sizeMin;
        this.sizeMax = sizeMax;
        this.speedMin = speedMin;
        this.speedMax = speedMax;
        this.radius = radius;
        this.verticesPerParticle = maxVertices;

        // Windows of verticesPerParticle vertices start every verticesPerBurst vertices. For
        // maxVertices 100: totalVertices is 250 and verticesPerBurst is 50, so offsets 0 to 3
        // start at 0, 50, 100 or 150, and the last window ends at vertex 249.
        this.totalVertices = (int) (this.verticesPerParticle * ((randomRange + 1) / 2f));
        this.verticesPerBurst = this.totalVertices / (this.randomRange + 1);

        // Every explosion lasts durationMin seconds after launch, even when per-vertex durations
        // reach durationMax.
        this.maxAge = durationMin;

        this.vboId = vboId;

        this.vertexShaderRes = R.raw.e_fireworkpredefinedexplosion_v;
        this.fragmentShaderRes = R.raw.e_fireworklaunch_f;

        this.attribNames = new String[5];
        this.attribNames[0] = "a_Position";
        this.attribNames[1] = "a_Size";
        this.attribNames[2] = "a_Duration";
        this.attribNames[3] = "a_VelocityDirection"; // A random vector for initial velocity direction
        this.attribNames[4] = "a_ColorBaseRatio";



        // Sizes match the vertex layout written by initParticle: position 3, size 1, duration 1,
        // velocity 3, ratio 1.
        this.setAttributeSizes(new int[]{3, 1, 1, 3, 1});
        this.attribHandles = new int[this.attribNames.length];

        this.uniformNames = new String[]{"u_MVPMatrix", "u_HeightOfNearPlane", "u_Time", "u_Physics", "u_ColorOverLifeTime", "u_ColorOverLifeTimeInitTimes", "u_SizeOverLifeTime", "u_SizeOverLifeTimeLastAndInitTimes", "u_ParentPosition", "u_MMatrix", "u_ColorBase1", "u_ColorBase2","u_Texture"};
        this.uniformHandles = new int[this.uniformNames.length];



        this.vertexCount = this.totalVertices;
        this.vertices = new float[vertexCount * stride];

        // Use the precomputed explosion data if available, otherwise generate it
        if (!loadFloats(R.raw.predefinedexp0, vertices)) {
            // Each generated vertex gets its own random start point, size, duration and velocity.
            for (int i = 0; i < this.vertexCount; i++) {
                initParticle(i);
            }
        }

        setupBuffers();
    }

    public float getVelocityScale() {
        return this.velocityScale;
    }

    /**
     * Active particles are handled before pending ones, so a particle promoted in this call is not
     * also advanced a second time as active.
     */
    @Override
    public void advance(float seconds) {
        super.advance(seconds);
        // Walking backwards keeps the indices still to be visited valid after remove(i).
        for (int i = activeParticles.size() - 1; i >= 0; i--) {
            Particle buf = activeParticles.get(i);
            if (!buf.advance(seconds)) {
                activeParticles.remove(i);
                freeParticles.add(buf);
            }
        }
        for (int i = pendingParticles.size() - 1; i >= 0; i--) {
            Particle buf = pendingParticles.get(i);
            if (!buf.advanceLaunch(seconds)) {
                pendingParticles.remove(i);
                activeParticles.add(buf);
            }
        }
    }

    /**
     * The origin is copied into the particle, so the caller may reuse its array.
     */
    public void emit(float duration, float[] origin) {
        Particle p = null;
        if (freeParticles.size() > 0) {
            p = freeParticles.remove(0);
        } else {
            p = new Particle();
        }
        p.launch(duration, origin);
        pendingParticles.add(p);
    }

    /**
     * theta covers a full turn and phi = asin(u) + PI/2 gives cos(phi) = -u, so the z coordinate
     * varies linearly with u and the point lies on a sphere of the given radius.
     */
    void initParticle(int i) {
        float theta = MathUtil.randomRange(1, -1) * (float) Math.PI;
        float phi = (float) (Math.asin(MathUtil.randomRange(1, -1)) + Math.PI / 2);
        float condition = radius;
        float[] startPos = new float[]{
                condition * (float) (Math.sin(phi) * Math.cos(theta)),
                condition * (float) (Math.sin(phi) * Math.sin(theta)),
                condition * (float) (Math.cos(phi))
        };
        // Each vertex holds position at 0-2, size at 3, duration at 4, velocity at 5-7 and
        // a random value at 8.
        vertices[i * stride + 0] = startPos[0];
        vertices[i * stride + 1] = startPos[1];
        vertices[i * stride + 2] = startPos[2];

        float size = MathUtil.randomRange(sizeMin, sizeMax);
        vertices[i * stride + 3] = size;

        float duration = MathUtil.randomRange(durationMin, durationMax);
        vertices[i * stride + 4] = duration;

        // The velocity reuses the same sphere sampling with a fresh direction, scaled by a speed
        // between speedMin and speedMax.
        float speed = MathUtil.randomRange(speedMin, speedMax);
        theta = MathUtil.randomRange(1, -1) * (float) Math.PI;
        phi = (float) (Math.asin(MathUtil.randomRange(1, -1)) + Math.PI / 2);
        condition = speed;

        float[] velocity = new float[]{
                condition * (float) (Math.sin(phi) * Math.cos(theta)),
                condition * (float) (Math.sin(phi) * Math.sin(theta)),
                condition * (float) (Math.cos(phi))
        };
        vertices[i * stride + 5] = velocity[0];
        vertices[i * stride + 6] = velocity[1];
        vertices[i * stride + 7] = velocity[2];
        // A value in [0, 1) fed to a_ColorBaseRatio alongside u_ColorBase1 and u_ColorBase2.
        vertices[i * stride + 8] = (float) Math.random();
    }

    public void setExplosionListener(FireworkEffect listener) {
        this.explosionListener = listener;
    }

    public void setTrailListener(FireworkParticles listener) {
        this.trailListener = listener;
    }

    /**
     * Uniforms shared by every burst are set once, then each active particle issues its own
     * glDrawArrays over its buffer window; pending particles are not drawn.
     */
    @Override
    public void draw(float[] mvpMatrix) {
        int activeCount = this.activeParticles.size();

        if (activeCount == 0) {
            if (lastTimeSecond != (int) time)
                lastTimeSecond = (int) time;
            return;
        }
        glUseProgram(programId);
        glBindBuffer(GL_ARRAY_BUFFER, vboId);
        glBindTexture(GL_TEXTURE_2D, textureId);

        this.enableAttributes();


        glUniformMatrix4fv(uniformHandles[0], 1, false, mvpMatrix, 0);
        glUniform1f(uniformHandles[1], this.nearPlaneHeight);
        // u_Physics packs timeStep, inverseTimeStep and velocityScale into one vec3.
        glUniform3f(uniformHandles[3], this.timeStep, this.inverseTimeStep, this.velocityScale);
        glUniformMatrix4fv(uniformHandles[4], 1, false, colorOverLifeMatrix, 0);
        glUniform4fv(uniformHandles[5], 1, colorOverLifeTimes, 0);
        glUniform4fv(uniformHandles[6], 1, sizeOverLife, 0);
        glUniform4f(uniformHandles[7], sizeOverLife[4], sizeOverLifeTimes[0], sizeOverLifeTimes[1], sizeOverLifeTimes[2]);
        glUniform4fv(uniformHandles[10], 1, colorBase1, 0);
        glUniform4fv(uniformHandles[11], 1, colorBase2, 0);
        // The sampler reads texture unit 0.
        glUniform1i(uniformHandles[12], 0);


        for (int i = 0; i < activeCount; i++) {
            Particle particle = activeParticles.get(i);
            if(lastTimeSecond != (int)time)
                lastTimeSecond = (int)time;


            // During the active phase this is the time since launch ended, rising from 0 to
            // maxAge.
            glUniform1f(uniformHandles[2], particle.getRemainingTime());
            glUniform3fv(uniformHandles[8], 1, particle.position, 0);
            glUniformMatrix3fv(uniformHandles[9], 1, false, particle.normalMatrix, 0);
            glDrawArrays(GL_POINTS, particle.firstVertex, particle.vertexCount);
        }
        this.disableAttributes();
    }

    /**
     * New colours are copied into the existing arrays and take effect at the next draw; sizes must
     * be at least 4, 4 and 16.
     */
    public void setColorParams(float[] base1, float[] base2, float[] matrix) {
        for (int i = 0; i < 4; i++) {
            this.colorBase1[i] = base1[i];
            this.colorBase2[i] = base2[i];
        }
        for (int i = 0; i < 16; i++) {
            this.colorOverLifeMatrix[i] = matrix[i];
        }
    }

    public float getInverseTimeStep() {
        return this.inverseTimeStep;
    }

    /**
     * index is a vertex index and must be below totalVertices.
     */
    public float getDuration(int index) {
        return vertices[index * stride + 4];
    }

    public float getTimeStep() {
        return this.timeStep;
    }

    /**
     * Returns a fresh array, so the caller may change it without touching the buffer data.
     */
    public float[] getPosition(int index) {
        return new float[]{vertices[index * stride + 0], vertices[index * stride + 1], vertices[index * stride + 2]};
    }

    public float getSpeed(int index) {
        return MathUtil.length(new float[]{vertices[index * stride + 5], vertices[index * stride + 6], vertices[index * stride + 7]});
    }

    public int getTotalVertices() {
        return this.totalVertices;
    }

    /**
     * Returns a normalized copy of the stored velocity; its length is given by getSpeed.
     */
    public float[] getVelocityDirection(int index) {
        float[] temp = new float[]{vertices[index * stride + 5], vertices[index * stride + 6], vertices[index * stride + 7]};
        MathUtil.normalize(temp);
        return temp;
    }

    /**
     * Tracks one burst: its timing, world position and a random rotation about the Y axis, plus
     * which window of the shared buffer it draws.
     */
    private class Particle {
        int firstVertex;
        int randomOffset;
        int vertexCount;
        float age;
        float lifeSpan;
        float[] position = new float[3];
        float[] rotationMatrix = new float[16];
        float[] normalMatrix = new float[9];

        public Particle() {
        }

        public float getRemainingTime() {
            return age - lifeSpan;
        }

        /**
         * Resets all state, so a pooled particle carries nothing over from its last use.
         */
        public void launch(float duration, float[] origin) {
            this.vertexCount = verticesPerParticle;
            // randomOffset is in 0 to randomRange - 1, so the window never runs past
            // totalVertices; see the example in the constructor.
            this.randomOffset = (int) (randomRange * Math.random());
            this.firstVertex = randomOffset * verticesPerBurst;
            this.lifeSpan = duration;
            this.age = 0;
            for (int i = 0; i < 3; i++) {
                this.position[i] = origin[i];
            }
            // The random angle in degrees turns each burst about the Y axis so bursts from the
            // same window look different.
            Matrix.setIdentityM(rotationMatrix, 0);
            float rotateAmt = (float) (360f * Math.random());
            Matrix.rotateM(rotationMatrix, 0, rotateAmt, 0, 1, 0);
            for (int i = 0; i < 16; i++) {
            }
            // Copies the upper-left 3x3 of the column-major 4x4 matrix, keeping column-major
            // order, for u_MMatrix.
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    normalMatrix[i * 3 + j] = rotationMatrix[i * 4 + j];
                }
            }
            // Both listeners receive the same offset, lifeSpan, position and rotation; they must
            // be set before the first emit, since these calls are unconditional.
            explosionListener.launchParticle(this.randomOffset, this.lifeSpan, this.position, this.normalMatrix);
            trailListener.launchParticle(this.randomOffset, this.lifeSpan, this.position, this.normalMatrix);
        }

        /**
         * Returns false once age reaches lifeSpan + maxAge; age keeps counting from the launch
         * phase. Example: lifeSpan 1 and maxAge 0.15 end the particle at age 1.15.
         */
        public boolean advance(float elapsedTime) {
            this.age += elapsedTime;
            return !(this.age >= (maxAge + this.lifeSpan));
        }

        /**
         * Returns false once the launch duration has passed; age is kept, so the active phase
         * starts at age lifeSpan.
         */
        public boolean advanceLaunch(float elapsedTime) {
            this.age += elapsedTime;
            return !(this.age >= this.lifeSpan);
        }
    }
}
