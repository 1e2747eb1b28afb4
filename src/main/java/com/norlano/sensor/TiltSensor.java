/*
 * Turns rotation-rate sensor events into two clamped, slowly decaying tilt angles. onSensorChanged
 * turns each event into a pooled SensorSample that holds its duration and per-axis angle change.
 * getAngles then uses up samples whose durations fit the frame time times an adaptive gain,
 * splitting the last one if needed. It passes the summed deltas to accumulate, which maps them by
 * display rotation, clamps them to the active Bounds and decays them. queueLock guards the sample
 * lists and the angles, and reset clears everything on a rotation change or NaN.
 */
package com.norlano.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.norlano.math.Quaternion;

import java.util.ArrayList;

/**
 * Integrates events of the given sensor type into clamped tilt angles.
 * 
 */
public class TiltSensor {
	/**
	 * Size of the sample pool; when all samples are active, the oldest one is recycled.
	 */
	private final int capacity = 25;

	private Display display;

	private final float epsilon = 1.0E-9F;

	/**
	 * computeDelta normalises the rate axis only when the rate magnitude is above this threshold.
	 */
	private double noiseThreshold = 0.2E-3f;

	private Context context;
  
	Object queueLock = new Object();
	/**
	 * The last display rotation seen; accumulate maps axes by it.
	 */
	int rotation = 0;

	/**
	 * Per-axis angle limits; boundsIndex selects the active set, index 2 by default.
	 */
	ArrayList<Bounds> bounds = new ArrayList<Bounds>(3);
	int boundsIndex = 2;

	/**
	 * startRealtime is the base for millisecond offsets and startTimestamp is the first event's
	 * nanosecond stamp. A prevTimestamp of 0 means no event has arrived since reset.
	 */
	long startRealtime = 0;
	long startTimestamp = 0;
	long prevTimestamp = 0;
	long lastDelta = 0;
	/**
	 * Smoothed milliseconds of queued and requested time; together they set gain.
	 */
	float queuedTime;
	float requestedTime;

	float[] angles = new float[3];
	float[] velocity = new float[3];
	
	int sensorType = Sensor.TYPE_GYROSCOPE;

	ArrayList<SensorSample> activeSamples = new ArrayList<SensorSample>(capacity);
	ArrayList<SensorSample> freeSamples = new ArrayList<SensorSample>(capacity);

	boolean initialized = false;
	int stillCount = 0;

	boolean windowFilled = false;
	/**
	 * Target backlog in ms that getAngles keeps queued; the gain logic moves it in steps of 1/8.
	 */
	float windowSize = 10.0f;
	/**
	 * Multiplier on the requested frame time; a value above 1 drains the backlog faster.
	 */
	float gain = 1.0f;
	int gainUpCount = 0;
	int gainDownCount = 0;

	class Bounds {
		float[] upper = new float[3];
		float[] lower = new float[3];

		public Bounds(float[] upper, float[] lower) {
			set(upper, lower);
		}

		public void set(float[] upper, float[] lower) {
			for (int i = 0; i < this.upper.length; i++) {
				this.upper[i] = upper[i];
				this.lower[i] = lower[i];
			}
		}
	}

	/**
	 * Fills the pool, gets the default display to read its rotation, and installs three preset
	 * bounds; the third has a lower limit on axis 2.
	 */
	public TiltSensor(Context context, int sensorType) {
		this.sensorType =sensorType;
		
		for (int i = 0; i < capacity; i++) {
			freeSamples.add(new SensorSample());
		}

		this.context = context;
		display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		this.bounds.add(new Bounds(new float[] { 1.0995574f, 0, 0.62831855f }, new float[] { -1.0995574f, 0, -0.09424778f }));
		this.bounds.add(new Bounds(new float[] { 1.0995574f, 0, 0.62831855f }, new float[] { -1.0995574f, 0, -0.09424778f }));
		this.bounds.add(new Bounds(new float[] { 1.0995574f, 0, 0.62831855f }, new float[] { -1.0995574f, 0, -0.31415927f }));
	}

	public int getSensorType() {
		return sensorType;
	}
	
	/**
	 * Called from getAngles with the consumed axis 0 and axis 2 deltas.
	 */
	void accumulate(double x, double y) {
		synchronized (queueLock) {
			// map the deltas to the current display rotation
			double deltaX;
			double deltaZ;
			// Any other rotation value gives no movement.
			switch (rotation) {
			case Surface.ROTATION_0:
				deltaX = -x;
				deltaZ = -y;
				break;
			case Surface.ROTATION_90:
				deltaX = -y;
				deltaZ = x;
				break;
			case Surface.ROTATION_180:
				deltaX = x;
				deltaZ = y;
				break;
			case Surface.ROTATION_270:
				deltaZ = -x;
				deltaX = y;
				break;
			default:
				deltaX = 0;
				deltaZ = 0;
				break;
			}

			// reset clears the queue and the angles; zeroing the deltas keeps NaN out of the sums.
			if (Double.isNaN(deltaZ) || Double.isNaN(deltaX))

			{
				System.out.println("Detectado NaN:" + x + " " + y);
				reset();
				deltaX = deltaZ = 0;
			}

			angles[2] += deltaZ;
			angles[0] += deltaX;

			Bounds b = bounds.get(boundsIndex);

			// All three axes are clamped; with the preset bounds axis 1 stays at 0.
			for (int i = 0; i < 3; i++) {
				if (angles[i] > b.upper[i])
					angles[i] = b.upper[i];
				if (angles[i] < b.lower[i])
					angles[i] = b.lower[i];
			}
			
			if (Float.isNaN(angles[0]) || Float.isNaN(angles[2]))
			{
				System.out.println("Detectado NaN:" + x + " " + y);
				reset();
				for (int i = 0; i < 3; i++)
					angles[i] = 0;
			}			
			
			// Pulls both angles toward 0 by 0.7% per call, so with no input 1.0 falls to about 0.5
			// after 99 calls.
			float decay = 0.993f;
			angles[0] *= decay;
			angles[2] *= decay;
		}
	}

	/**
	 * Not range-checked; accumulate passes this index straight to bounds.get.
	 */
	public void setBoundsIndex(int boundsIndex) {
		this.boundsIndex = boundsIndex;
	}

	/**
	 * An index past the end fills every missing slot up to it with the same limits, e.g. size 3
	 * and index 5 adds slots 3, 4 and 5.
	 */
	public void setBounds(int index, float[] upper, float[] lower) {
		Bounds b = index < bounds.size() ? bounds.get(index) : null;
		if (b == null) {
			for (int i = bounds.size(); i < index + 1; i++)
				bounds.add(new Bounds(upper, lower));
		} else {
			b.set(upper, lower);
		}
	}

	public void onSensorChanged(SensorEvent event) {
		long realtime = (SystemClock.elapsedRealtime() - startRealtime);		

		if (event.sensor.getType() == sensorType) {
			// A rotation change resets the angles and queue, so the next event sets a fresh
			// baseline.
			if (this.rotation != display.getRotation()) {
				this.rotation = display.getOrientation();
				reset();
			}
						

			// The first event after reset only records baselines, since there is no interval to
			// measure yet.
			if (prevTimestamp != 0) {
				SensorSample sample;
				synchronized (queueLock) {
					if (freeSamples.size() == 0) {
						freeSamples.add(activeSamples.remove(0));
					}
					sample = freeSamples.remove(0);
					// Must run before prevTimestamp is updated, because computeDelta measures from
					// the previous event.
					sample.computeDelta(realtime, event);
					activeSamples.add(sample);
				}
				lastDelta=sample.timestamp;
			} else {
				startTimestamp = event.timestamp;
				startRealtime = SystemClock.elapsedRealtime();
				lastDelta = 0;
			}
			prevTimestamp = event.timestamp;
		}
	}


	/**
	 * realtime is the frame time in ms. The live angles array is returned, so callers see later
	 * updates.
	 */
	public float[] getAngles(float realtime) {
		float[] result = new float[] { 0, 0, 0 };
		
		// The first call after reset keeps only the newest samples that cover windowSize +
		// realtime, e.g. 5 ms samples with 10 + 16 keep six. It frees the rest and seeds
		// queuedTime and requestedTime.
		if (!windowFilled) {
			synchronized (queueLock) {
				// With fewer than 4 samples it returns zeros instead of the angles.
				if (activeSamples.size() < 4)
					return result;

				int count = 0;
				float duration = windowSize + realtime;
				for(int i=activeSamples.size()-1;i>=0;i--)
				{	
					duration -= activeSamples.get(i).durationMs;
					queuedTime += activeSamples.get(i).durationMs;
					count++;
					if(duration <= 0)
						break;
				}

				// discard the older samples outside the window
				count = activeSamples.size() - count;
				for(int i=0;i<count;i++)
				{
					freeSamples.add(activeSamples.remove(0));								
				}					
				requestedTime=realtime;
							
				windowFilled=true;
			}
		}
		
		// The samples are read and recycled under the lock, so sensor events arriving meanwhile
		// cannot recycle or overwrite the sample in use.
		synchronized (queueLock) {
			int count=activeSamples.size();
			float budget = realtime * gain;

			int discarded = 0;
			int i = 0;
			float deltaT=0;
			for (i = 0; i < count; i++) {
				SensorSample sample = activeSamples.get(0);
				// The whole sample fits the budget, so its deltas are added and the sample is
				// recycled.
				if (budget >= sample.durationMs) {
					budget -= sample.durationMs;
					deltaT+=sample.durationMs;

					for (int j = 0; j < 3; j++)
						result[j] += sample.deltaAngles[j];

					// now recycle
					synchronized (queueLock) {
						freeSamples.add(activeSamples.remove(0));
						discarded++;
					}
				} else {
					// Only part of the sample fits. E.g. a budget of 2 against 5 ms takes 40% of
					// the angles and leaves 3 ms holding the other 60%.
					float amount = budget / sample.durationMs;
					sample.durationMs -= budget;
					deltaT+=budget;
					for (int j = 0; j < 3; j++) {
						result[j] += sample.deltaAngles[j] * amount;
						sample.deltaAngles[j] *= (1.0f - amount);
					}
					budget = 0;
					break;
				}
			}
		
			// Adds what remains queued, so deltaT becomes the total queued time at entry.
			for(int j=0;j<count-discarded;j++)
			{
				if(j<activeSamples.size())
					deltaT+=activeSamples.get(j).durationMs;			
			}

			// Leftover budget means the queue ran dry, and five such frames grow the window by 1/8
			// ms. Every 50 frames that used the full budget cancel one pending up-count, or shrink
			// the window when none is pending.
			if (budget > 0) {
				gainUpCount++;
				if (gainUpCount >= 5) {
					windowSize += 1.0f/8.0f;
					gainUpCount = 0;
				}
			} else {
				gainDownCount++;
				if (gainDownCount >= 50) {
					gainUpCount--;
					if (gainUpCount < 0) {
						gainUpCount = 0;
						windowSize -= 1.0f/8.0f;
					}
					gainDownCount = 0;
				}
			}
		
			float k1 = 0.35f;
			// Smoothed with factor 0.35. With queued 26, requested 16 and window 10, gain is
			// 1+(10/10-1)*0.1 = 1.
			queuedTime = queuedTime + k1*(deltaT-queuedTime);
			requestedTime = requestedTime+k1*(realtime * gain-requestedTime);
			gain = queuedTime-requestedTime;
			// When queued minus requested is 20 with a window of 10, gain becomes 1.1.
			gain = 1.0f+((gain/windowSize)-1.0f)*0.1f;
		
		
			accumulate(result[0], result[2]);
		}

		return angles;
	}

	/**
	 * Returns all samples to the pool and zeroes the angles and velocity. Clearing prevTimestamp
	 * makes the next event re-baseline, and windowFilled=false makes getAngles trim again.
	 * windowSize goes back to 10 only if it passed 20.
	 */
	public void reset() {
		synchronized (queueLock) {
			for (int i = 0; i < velocity.length; i++)
				velocity[i] = 0;

			stillCount = 0;
			prevTimestamp = 0;
			lastDelta = 0;
			for (int i = 0; i < 3; i++) {
				angles[i] = 0;
			}

			int count = activeSamples.size();
			for (int i = 0; i < count; i++)
				freeSamples.add(activeSamples.remove(0));

			if (windowSize > 20.0f)
				windowSize = 10.0f;

			initialized = false;
			windowFilled = false;
		}
	}

	/**
	 * Pooled record of one event's interval and angle change; its fields are overwritten on each
	 * reuse.
	 */
	public class SensorSample {
		float deltaT;
		float durationMs;
		long deltaMs;
		long timestamp;
		private final Quaternion rotation = new Quaternion(0, 0, 0);
		float[] deltaAngles = new float[3];
		boolean hasPreviousEvent = false; 
		
		/**
		 * The new sample starts with hasPreviousEvent false, and all other fields are copied.
		 */
		public SensorSample copy() {
			SensorSample o = new SensorSample();
			o.deltaT = deltaT;
			o.durationMs = durationMs;
			o.deltaMs = deltaMs;
			o.timestamp = timestamp;
			o.rotation.set(rotation);
			for (int i = 0; i < 3; i++)
				o.deltaAngles[i] = deltaAngles[i];
			return o;
		}

		/**
		 * dt is nanoseconds since the previous event, e.g. 5,000,000 gives durationMs 5 and deltaT
		 * 0.005 s. timestamp takes the ms offset passed in.
		 */
		public float[] computeDelta(long realtime, SensorEvent event) {
			float dt = event.timestamp - prevTimestamp;
			timestamp = realtime;
			
			deltaMs = (long) ((event.timestamp - startTimestamp) / 1.0e6);

			this.deltaT = 1e-9f * dt;
			this.durationMs = dt / 1e6f;

			if (this.hasPreviousEvent) {
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				float omegaMagnitude = (float) Math.sqrt(x * x + y * y + z * z);

				if (omegaMagnitude > noiseThreshold) {
					x /= omegaMagnitude;
					y /= omegaMagnitude;
					z /= omegaMagnitude;
				}

				// The rotation over the interval is rate times seconds, halved for the quaternion.
				float thetaOverTwo = omegaMagnitude * this.deltaT / 2.0f;
				float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
				float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);
				rotation.w = sinThetaOverTwo * x;
				rotation.x = sinThetaOverTwo * y;
				rotation.y = sinThetaOverTwo * z;
				rotation.z = -cosThetaOverTwo;

				float[] angles = rotation.toEuler();
				for (int i = 0; i < 3; i++)
					deltaAngles[i] = angles[i];
			} else {
				// Small-angle path: rate times seconds, with sensor axis 1 driving angle 0 and
				// axis 0 driving angle 2, both negated.
				deltaAngles[0] = -event.values[1] * (this.deltaT);
				deltaAngles[2] = -event.values[0] * (this.deltaT);
			}

			return deltaAngles;
		}

		@Override
		public Object clone() {
			return copy();
		}
	}
}
