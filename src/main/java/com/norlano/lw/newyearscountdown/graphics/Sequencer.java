/*
 * Plays keyframed camera-style transforms: each track holds keyframes of position, rotation and
 * extra float channels, and is sampled at its own clock into a caller-supplied matrix and extras
 * array. The Sequencer keeps a current track and a chosen next track. It either walks a fixed
 * order set by setOrder or picks the next track at random, weighted by groups of track types and
 * avoiding recently played tracks in history. Near a switch it raises a blend flag and a progress
 * value the caller can use to cross-fade. While stopped, computeTransform samples the separate
 * overlay track instead of current. The expected call order is addTrack/addKeyframe, then
 * endKeyframes per track, then initGroups and setOrder before setRunning(true) and advance.
 */
package com.norlano.lw.newyearscountdown.graphics;

import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.Hashtable;

public class Sequencer {

	/**
	 * One key of a track; constructors that take raw input mirror its axes so that stored pos and
	 * rot are already in the sequencer's convention.
	 */
	private class Keyframe {
		float[] pos = new float[3];
		float[] startPos = new float[3];
		float[] rot = new float[3];
		float scale = 1.0f;

		float[] extras;
		float time;
		float bias,tension;
		boolean smooth;

		/**
		 * Smooth key: pos x and y are negated and z kept, while rot x and y are kept and z
		 * negated, so pos (1,2,3) with rot (10,20,30) becomes (-1,-2,3) with (10,20,-30); extras
		 * are copied into a new array, and null becomes an empty array.
		 */
		Keyframe(float[] pos, float[] rot, float[] extras, float time, float bias, float tension)
		{
			float sign[] = {-1, -1, 1};
			for (int i = 0; i < 3; i++)
			{
				this.pos[i] = sign[i] * pos[i];
				this.startPos[i] = sign[i] * pos[i];
				this.rot[i] = -sign[i] * rot[i];
			}
			if (extras != null)
			{
				this.extras = new float[extras.length];
				for (int i = 0; i < extras.length; i++)
					this.extras[i] = extras[i];
			} else {
				this.extras = new float[0];
			}
			this.time = time;
			this.bias = bias;
			this.tension = tension;
			this.smooth = true;
		}

		/**
		 * Linear key with zero bias and tension; simple=true stores pos and rot unchanged, which
		 * extendEnds relies on because it passes values already mirrored.
		 */
		Keyframe(float[] pos, float[] rot, float[] extras, float time, boolean simple)
		{
			float sign[] = {-1, -1, 1};
			for (int i = 0; i < 3; i++)
			{
				if (simple)
				{
					this.pos[i] = pos[i];
					this.rot[i] = rot[i];
				} else {
					this.pos[i] = sign[i] * pos[i];
					this.rot[i] = -sign[i] * rot[i];
				}
				// startPos keeps the unscaled position so that setScale can be applied repeatedly
				// without compounding.
				this.startPos[i] = this.pos[i];
			}
			if (extras != null)
			{
				this.extras = new float[extras.length];
				for (int i = 0; i < extras.length; i++)
					this.extras[i] = extras[i];
			} else {
				this.extras = new float[0];
			}
			this.time = time;
			this.bias = 0.0f;
			this.tension = 0.0f;
			this.smooth = false;
		}

		/**
		 * Rebuilds pos from startPos, so scale 2 turns a start of (-1,-2,3) into (-2,-4,6) no
		 * matter what scale was set before.
		 */
		public void setScale(float scale)
		{
			this.scale = scale;
			for (int i = 0; i < 3; i++)
				pos[i] = this.scale * startPos[i];
		}

	}

	/**
	 * Sequencer methods taking an int index use list positions, not key ordinals.
	 */
	private class Track {
		ArrayList<Keyframe> keyframes = new ArrayList<Keyframe>(4);
		/**
		 * List position of the key that closes the segment being played; the searches below only
		 * move it forward from here, so after the clock goes back it must be reset.
		 */
		int segment = 1;
		float[] baseMatrix = new float[16];
		float[] extrasState = null;
		boolean active = true,loop;
		float time = 0.0f;
		/**
		 * Enum ordinal the track was registered under, which is also the value stored in history.
		 */
		int keyOrdinal;
		/**
		 * Upper bound of the key search; extendEnds sets it to size-1 so the trailing pad key can
		 * serve as the i+1 neighbour but never as a target.
		 */
		int keyCount;
		/**
		 * Longest extras array added so far, which sets the size of extrasState.
		 */
		int maxExtras;
		boolean fixed;
		int type;

		Track(int keyOrdinal, int type, boolean fixed)
		{
			this.keyOrdinal = keyOrdinal;
			this.fixed = fixed;
			this.type = type;
		}

		/**
		 * Type 4 always reports 10 seconds left; other types report the time until endTime, which
		 * is negative once the clock has passed it.
		 */
		float remainingTime()
		{
			float t;
			t = endTime() - time;
			if (type == 4)
				t = 10.0f;
			return t;
		}

		void setActive(boolean val)
		{
			active = val;
		}

		void scaleKeyframes(float scale)
		{
			for (int i = 0; i < keyframes.size(); i++)
			{
				keyframes.get(i).setScale(scale);
			}
		}

		/**
		 * Cubic Hermite between y1 at p=0 and y2 at p=1, with y0 and y3 shaping the tangents; for
		 * example p=0.5 gives basis weights a=0.5, b=0.125, c=-0.125 and d=0.5.
		 */
		float hermite(float y0, float y1, float y2, float y3, float x0, float x1, float x2, float x3, float p, float bias, float tension)
		{
			float value;

			float span, m0, m1;
			float p2, p3;
			float a, b, c, d;

			// After this flip, an input bias of 0 scales both tangents by 1 and an input bias of 1
			// flattens them to 0.
			bias = (1.0f - bias);

			// tangents at y1 and y2, weighted by tension and bias
			span = (x2 - x1) * 2 / (x2 - x1);
			// With evenly spaced key times both divisors equal 2, so m0 = bias*((y1-y0)(1+tension)
			// + (y2-y1)(1-tension))/2, and m1 is built the same way one key later.
			m0 = (y1 - y0) * (1.0f + tension) * bias / ((x1 - x0) * 2 / (x2 - x1)) + (y2 - y1) * (1.0f - tension) * bias / span;
			m1 = (y2 - y1) * (1.0f + tension) * bias / span + (y3 - y2) * (1.0f - tension) * bias / ((x3 - x2) * 2 / (x2 - x1));

			p2 = p * p;
			p3 = p2 * p;

			a = p3 * 2 - 3 * p2 + 1;
			b = p3 - 2 * p2 + p;
			c = p3 - p2;
			d = p3 * -2 + 3 * p2;

			value = a * y1 + b * m0 + c * m1 + d * y2;

			return value;
		}

		/**
		 * Writes the sampled pose into matrix by post-multiplying whatever the caller already put
		 * there, and writes extras into extraValues. It returns false once the clock is past the
		 * last target key, and in that case the last key is held.
		 */
		boolean evaluate(float[] matrix, float[] extraValues)
		{
			float[] pos = new float[3];
			float[] rot = new float[3];
			boolean success = false;
			float[] extras = null;

			// Smooth keys read neighbours i-2 and i+1, so this search needs the padding keys and
			// the segment of 2 that extendEnds sets.
			for (int i = segment; i < keyCount; i++)
			{
				if (keyframes.get(i).time > time)
				{
					float p = (time - keyframes.get(i-1).time) / (keyframes.get(i).time - keyframes.get(i-1).time);
					boolean smooth = keyframes.get(i-1).smooth;

					// Extras are blended only over the length that keys i-2, i-1 and i all have.
					int extrasLen = keyframes.get(i-2).extras.length;
					if (extrasLen > keyframes.get(i-1).extras.length) extrasLen = keyframes.get(i-1).extras.length;
					if (extrasLen > keyframes.get(i).extras.length) extrasLen = keyframes.get(i).extras.length;
					extras = new float[extrasLen];

					for (int j = 0; j < extrasLen; j++)
					{
						extras[j] = keyframes.get(i-1).extras[j] * (1.0f-p) + keyframes.get(i).extras[j] * p;
					}

					for (int j = 0; j < 3; j++)
					{
						if (keyframes.get(i).smooth)
						{
							pos[j] = hermite(keyframes.get(i-2).pos[j], keyframes.get(i-1).pos[j], keyframes.get(i).pos[j], keyframes.get(i+1).pos[j],
											 keyframes.get(i-2).time,   keyframes.get(i-1).time,   keyframes.get(i).time,   keyframes.get(i+1).time, p, keyframes.get(i).bias, keyframes.get(i).tension);
							rot[j] = hermite(keyframes.get(i-2).rot[j], keyframes.get(i-1).rot[j], keyframes.get(i).rot[j], keyframes.get(i+1).rot[j],
									 		 keyframes.get(i-2).time,   keyframes.get(i-1).time,   keyframes.get(i).time,   keyframes.get(i+1).time, p, keyframes.get(i).bias, keyframes.get(i).tension);
						} else {
							pos[j] = keyframes.get(i-1).pos[j] * (1.0f-p) + keyframes.get(i).pos[j] * p;
							rot[j] = keyframes.get(i-1).rot[j] * (1.0f-p) + keyframes.get(i).rot[j] * p;
						}
					}
					segment = i;
					success = true;
					break;
				}
			}
			// Past the end, segment is parked at keyCount so later searches skip straight to this
			// hold branch.
			if (!success)
			{
				segment = keyCount;
				int i = keyCount - 1;
				for (int j = 0; j < 3; j++)
				{
					pos[j] = keyframes.get(i).pos[j];
					rot[j] = keyframes.get(i).rot[j];
				}
				int len = keyframes.get(i).extras.length;
				if (len > extraValues.length) len = extraValues.length;
				for (int j = 0; j < len; j++)
					extraValues[j] = keyframes.get(i).extras[j];
			}


			// With no keys, or a single key on a fixed track, the stored baseMatrix and
			// extrasState are replayed instead of the sampled pose.
			if (keyframes.size() <= 1 && (keyframes.size() != 1 || fixed))
			{
				for (int i = 0; i < 16; i++)
					matrix[i] = baseMatrix[i];
				if (extrasState == null)
					extrasState = new float[maxExtras];
				if (extras != null)
				{
					int len = extras.length;
					if (len > extrasState.length) len = extrasState.length;
					for (int i = 0; i < len; i++)
					{
						extraValues[i] = extrasState[i];
					}
				}
			} else {
				// Rotation is applied as X, then Z, then Y before translation; a zero angle skips
				// its multiply.
				if (rot[0] != 0.0f) Matrix.rotateM(matrix, 0, rot[0], 1, 0, 0);
				if (rot[2] != 0.0f) Matrix.rotateM(matrix, 0, rot[2], 0, 0, 1);
				if (rot[1] != 0.0f) Matrix.rotateM(matrix, 0, rot[1], 0, 1, 0);
				Matrix.translateM(matrix, 0, pos[0], pos[1], pos[2]);

				if (extrasState == null)
					extrasState = new float[maxExtras];
				if (extras != null)
				{
					int len = extras.length;
					if (len > extrasState.length) len = extrasState.length;
					for (int i = 0; i < len; i++)
					{
						extrasState[i] = extras[i];
						extraValues[i] = extrasState[i];
					}
				}

				// A single-key track keeps a copy of the result so that, if it is later marked
				// fixed, the same matrix is replayed.
				if (keyframes.size() == 1)
					for (int i = 0; i < 16; i++)
						baseMatrix[i] = matrix[i];
			}

			return success;
		}

		/**
		 * Envelope weight for type 3 while running: 1 at time 0, falling to 0 by 4 s, 0 in the
		 * middle, and rising back to 1 over the last 4 s before endTime, shaped by the
		 * smootherstep curve 6x^5-15x^4+10x^3. At time 2, x=0.5 gives 0.5; at time 1, x=0.75 gives
		 * about 0.896.
		 */
		float weight()
		{
			float value = 1.0f;
			float a;

			if (type == 3 && !stopped)
			{
				a = 4.0f;

				if (time <= a)
					value = a - time;
				else if (time >= endTime() - 4)
					value = time + a - endTime();
				else
					value = 0.0f;

				value /= a;

				value = (float)Math.pow(value, 3.0) * (value * (6*value - 15) + 10);
			}

			return value;
		}

		/**
		 * Returns false when the clock has just wrapped or restarted, which advance treats as the
		 * track having finished a pass.
		 */
		boolean step(float dt)
		{
			boolean running = false;
			time += dt;
			// Looping types keep the overshoot, so with endTime 4 and time 4.3 the clock restarts
			// at 0.3 rather than 0.
			if ((type == 0 || type == 3 || type == 4) &&
				time > endTime())
			{
				time = time - endTime();
				reset();
			} else if (type == 4 && keyframes.get(segment).time <= time && time < endTime()) {
				// still inside the running segment; not done
			} else if (type == 2 && time > endTime()) {
				time = 0;
				reset();
			} else {
				running = true;
			}

			return running;
		}

		/**
		 * Position in groups of the first group listing this track's type, or 0 when none does.
		 */
		int groupIndex()
		{
			int g = 0;
			for (int i = 0; i < groups.size(); i++)
				if (groups.get(i).containsType(type))
				{
					g = i;
					break;
				}
			return g;
		}

		/**
		 * Adds one padding key before the first key and one after the last, so every real segment
		 * has the four neighbours hermite needs. Looping types 0, 3 and 4 wrap around, so their
		 * last key is expected to close the loop. The other types extrapolate linearly, for
		 * example 2*first - second.
		 */
		void extendEnds()
		{
			float[] pos = new float[3];
			float[] rot = new float[3];
			for (int i = 0; i < keyframes.size() - 1; i++)
			{
				for (int j = 0; j < 3; j++)
					pos[j] = keyframes.get(i).pos[j] - keyframes.get(i+1).pos[j];
				MathUtil.length(pos);
			}

			for (int i = 0; i < 3; i++)
			{
				if (type == 0 || type == 3
							|| type == 4)
				{
					pos[i] = keyframes.get(keyframes.size()-2).pos[i];
					rot[i] = keyframes.get(keyframes.size()-2).rot[i];
					// Rotation is shifted by 360 when it differs from the first key by 300 or
					// more, so a 350 pad beside a 0 key becomes -10 and the blend does not spin
					// the long way round.
					if (rot[i] - keyframes.get(0).rot[i] >= 300.0f)
						rot[i] -= 360.0f;
					else if (rot[i] - keyframes.get(0).rot[i] <= -300.0f)
						rot[i] += 360.0f;
				} else {
					pos[i] = keyframes.get(0).pos[i] * 2 - keyframes.get(1).pos[i];
					rot[i] = keyframes.get(0).rot[i] * 2 - keyframes.get(1).rot[i];
				}
			}
			int len;
			if (type == 0 || type == 3
						|| type == 4)
				len = keyframes.get(keyframes.size()-2).extras.length;
			else if (keyframes.get(0).extras.length < keyframes.get(1).extras.length)
				len = keyframes.get(0).extras.length;
			else
				len = keyframes.get(1).extras.length;

			float[] extras = new float[len];

			for (int i = 0; i < extras.length; i++)
			{
				if (type == 0 || type == 3
							|| type == 4)
					extras[i] = keyframes.get(keyframes.size()-2).extras[i];
				else
					extras[i] = keyframes.get(0).extras[i] * 2 - keyframes.get(1).extras[i];
			}

			// For a loop with keys at 0, 2 and 4, this pad copies the key at 2 and is placed at
			// 2-4 = -2.
			Keyframe kf0 = new Keyframe(pos,rot,extras,keyframes.get(keyframes.size()-2).time - keyframes.get(keyframes.size()-1).time,true);

			keyframes.add(0,kf0);
			int end = keyframes.size() - 1;

			for (int i = 0; i < 3; i++)
			{
				if (type == 0 || type == 3
							|| type == 4)
				{
					// After the insert at index 0, index 2 is the original second key; with keys
					// at -2, 0, 2 and 4 this pad copies the key at 2 and is placed at 4+2 = 6.
					pos[i] =  keyframes.get(2).pos[i];
					rot[i] =  keyframes.get(2).rot[i];
					if (rot[i] - keyframes.get(keyframes.size()-1).rot[i] >= 300.0f)
						rot[i] -= 360.0f;
					else if (rot[i] - keyframes.get(keyframes.size()-1).rot[i] <= -300.0f)
						rot[i] += 360.0f;
				} else {
					pos[i] = keyframes.get(end).pos[i] * 2 - keyframes.get(end-1).pos[i];
					rot[i] = keyframes.get(end).rot[i] * 2 - keyframes.get(end-1).rot[i];
				}
			}

			if (type == 0 || type == 3
						|| type == 4)
				len = keyframes.get(2).extras.length;
			else if (keyframes.get(end).extras.length < keyframes.get(end-1).extras.length)
				len = keyframes.get(end).extras.length;
			else
				len = keyframes.get(end-1).extras.length;

			extras =  new float[len];

			for (int i = 0; i < extras.length; i++)
			{
				if (type == 0 || type == 3
						|| type == 4)
					extras[i] = keyframes.get(2).extras[i];
				else
					extras[i] = keyframes.get(end).extras[i] * 2 - keyframes.get(end-1).extras[i];
			}

			Keyframe kfn = new Keyframe(pos,rot,extras,keyframes.get(end).time + keyframes.get(2).time,true);

			keyframes.add(end+1,kfn);

			// Playback starts on the segment ending at the original second key.
			segment = 2;
			keyCount = keyframes.size()-1;
		}

		/**
		 * Same search as evaluate for position alone; it also moves segment, so calling it changes
		 * where later searches start.
		 */
		float[] positionAt()
		{
			float[] pos = new float[3];
			boolean loaded = false;
			for (int i = segment; i < keyCount; i++)
			{
				if (keyframes.get(i).time > time)
				{
					float p = (time - keyframes.get(i-1).time) / (keyframes.get(i).time - keyframes.get(i-1).time);

					for (int j = 0; j < 3; j++)
					{
						if (keyframes.get(i).smooth)
							pos[j] = hermite(keyframes.get(i-2).pos[j], keyframes.get(i-1).pos[j], keyframes.get(i).pos[j], keyframes.get(i+1).pos[j],
									 	 keyframes.get(i-2).time,   keyframes.get(i-1).time,   keyframes.get(i).time,   keyframes.get(i+1).time, p, keyframes.get(i).bias, keyframes.get(i).tension);
						else
							pos[j] = keyframes.get(i-1).pos[j] * (1.0f-p) + keyframes.get(i).pos[j] * p;
					}
					segment = i;
					loaded = true;
					break;
				}
			}
			if (!loaded)
			{
				segment = keyCount;
				int i = keyCount - 1;
				for (int j = 0; j < 3; j++)
				{
					pos[j] = keyframes.get(i).pos[j];
				}
			}

			return pos;
		}

		float[] rotationAt()
		{
			float[] rot = new float[3];
			boolean loaded = false;
			for (int i = segment; i < keyCount; i++)
			{
				if (keyframes.get(i).time > time)
				{
					float p = (time - keyframes.get(i-1).time) / (keyframes.get(i).time - keyframes.get(i-1).time);
					boolean smooth = keyframes.get(i-1).smooth;

					for (int j = 0; j < 3; j++)
					{
						if (keyframes.get(i).smooth)
							rot[j] = hermite(keyframes.get(i-2).rot[j], keyframes.get(i-1).rot[j], keyframes.get(i).rot[j], keyframes.get(i+1).rot[j],
									 		 keyframes.get(i-2).time,   keyframes.get(i-1).time,   keyframes.get(i).time,   keyframes.get(i+1).time, p, keyframes.get(i).bias, keyframes.get(i).tension);
						else
							rot[j] = keyframes.get(i-1).rot[j] * (1.0f-p) + keyframes.get(i).rot[j] * p;
					}
					segment = i;
					loaded = true;
					break;
				}
			}
			if (!loaded)
			{
				segment = keyCount;
				int i = keyCount - 1;
				for (int j = 0; j < 3; j++)
					rot[j] = keyframes.get(i).rot[j];
			}

			return rot;
		}

		/**
		 * Extras alone, sampled linearly even on smooth keys; past the end it returns a copy of
		 * the last target key's extras.
		 */
		float[] extrasAt()
		{
			float[] extras = {};
			boolean loaded = false;
			for (int i = segment; i < keyCount; i++)
			{
				if (keyframes.get(i).time > time)
				{
					float p = (time - keyframes.get(i-1).time) / (keyframes.get(i).time - keyframes.get(i-1).time);
					boolean smooth = keyframes.get(i-1).smooth;

					int extrasLen = keyframes.get(i-2).extras.length;
					if (extrasLen > keyframes.get(i-1).extras.length) extrasLen = keyframes.get(i-1).extras.length;
					if (extrasLen > keyframes.get(i).extras.length) extrasLen = keyframes.get(i).extras.length;
					extras = new float[extrasLen];
					for (int j = 0; j < extras.length; j++)
					{
						extras[j] = keyframes.get(i-1).extras[j] * (1.0f-p) + keyframes.get(i).extras[j] * p;
					}

					segment = i;
					loaded = true;
					break;
				}
			}
			if (!loaded)
			{
				segment = keyCount;
				int i = keyCount - 1;
				extras = new float[keyframes.get(i).extras.length];
				for (int j = 0; j < extras.length; j++)
					extras[j] = keyframes.get(i).extras[j];
			}

			return extras;
		}

		/**
		 * Must follow any move of the clock back to the start, because the searches never look
		 * before segment.
		 */
		public void reset()
		{
			segment = 2;
			loop = false;
		}

		/**
		 * Time of key size-2, which after extendEnds is the last real key; type 1 always reports
		 * 0.
		 */
		public float endTime()
		{
			float end = 0;
			if (type == 0 || type == 3
						|| type == 4 || type == 2)
			{
				int endKey = keyframes.size()-2;
				end = keyframes.get(endKey).time;
			}
			return end;
		}

		void addKeyframe(float[] pos, float[] rot, float[] extras, float time, float bias, float tension)
		{
			if (extras != null)
				if (maxExtras < extras.length) maxExtras = extras.length;
			keyframes.add(new Keyframe(pos, rot, extras, time, bias, tension));
			keyCount = keyframes.size();
		}
	}

	/**
	 * Set of track types sharing one pick probability; members is a snapshot of the active tracks
	 * of those types, taken when the group is built.
	 */
	private class Group {
		int[] types;
		ArrayList<Track> members = new ArrayList<Track>(10);

		Group(int aType)
		{
			types = new int[1];
			types[0] = aType;
			rebuild();
		}

		Group(int[] aTypes)
		{
			types = new int[aTypes.length];
			for (int i = 0; i < types.length; i++)
				types[i] = aTypes[i];
			rebuild();
		}

		/**
		 * Returns the key ordinal (Track.keyOrdinal, not a list position) of the index-th active member
		 * not in history; members in history leave k unchanged. Falls back to the first member,
		 * which must exist.
		 */
		int pickMember(int index)
		{
			int i,j,k;

			k = 0;
			int r = members.get(0).keyOrdinal;
			for (i = 0; i < members.size(); i++)
			{
				if (!members.get(i).active)
					continue;
				for (j = 0; j < history.size(); j++)
					if (history.get(j) == members.get(i).keyOrdinal)
					{
						k--;
						break;
					}
				if (k == index)
				{
					r = members.get(i).keyOrdinal;
					return r;
				}
				k++;
			}
			return r;
		}

		void rebuild()
		{
			members.clear();

			for (int i = 0; i < tracks.size(); i++)
			{
				if (!tracks.get(i).active)
					continue;
				for (int j = 0; j < types.length; j++)
					if (tracks.get(i).type == types[j])
					{
						members.add(tracks.get(i));
						break;
					}
			}
		}

		/**
		 * Members still active whose keyOrdinal is not in history.
		 */
		int countActive()
		{
			int n = members.size();

			for (int i = 0; i < members.size(); i++)
			{
				if (!members.get(i).active)
				{
					n--;
					continue;
				}
				for (int j = 0; j < history.size(); j++)
				{
					if (history.get(j) == members.get(i).keyOrdinal)
					{
						n--;
						break;
					}
				}
			}

			return n;
		}

		boolean containsType(int aType)
		{
			boolean r = false;
			for (int i = 0; i < types.length; i++)
				if (types[i] == aType)
				{
					r = true;
					break;
				}

			return r;
		}
	}

	/**
	 * Maps an enum ordinal to the track's position in tracks.
	 */
	Hashtable<Integer,Integer> indexByKey = new Hashtable<Integer,Integer>();

	/**
	 * Number of order entries not yet played; the next one is order[order.length-remaining].
	 */
	int remaining = 0;
	boolean chained = false;
	/**
	 * List positions into tracks, built from the keys given to setOrder; setRunning reads its
	 * length, so setOrder must be called first.
	 */
	int order[];

	ArrayList<Track> tracks = new ArrayList<Track>(10);

	Track current;
	Track next;
	Track overlay;
	/**
	 * Recent keyOrdinals, newest first, at most historySize long; tracks listed here are skipped
	 * by random picks.
	 */
	ArrayList<Integer> history = new ArrayList<Integer>(3);
	ArrayList<Group> groups = new ArrayList<Group>(3);
	int historySize = 1;
	float duration = 10.0f;
	float elapsed;
	/**
	 * While true, computeTransform samples overlay and advance only steps overlay, and only when
	 * finishing is set.
	 */
	boolean stopped = true;
	boolean finishing = false;
	boolean blending = false;
	/**
	 * Seconds before another blend may start; set to duration when a blend times out.
	 */
	float cooldown = 0.0f;
	/**
	 * 1 while the outgoing track runs out, 2 once the incoming track has started.
	 */
	int blendPhase = 0;
	float progress = 1.0f;
	float blendTime = 0.4f;
	float blendElapsed = 0;

	/**
	 * Sum of the Euclidean lengths of the position, rotation and extras differences between two
	 * tracks at their own clocks. It moves both tracks' segment cursors.
	 */
	static float distance(Track B, Track C)
	{
		if (B == null || C == null) return 0.0f;

		float[] D = B.positionAt();
		float[] E = C.positionAt();
		for (int i = 0; i < 3; i++)
			D[i] = D[i] - E[i];
		float d = MathUtil.length(D);
		D = B.rotationAt();
		E = C.rotationAt();
		for (int i = 0; i < 3; i++)
			D[i] = D[i] - E[i];
		d += MathUtil.length(D);
		D = B.extrasAt();
		E = C.extrasAt();
		int c = D.length;
		if (c > E.length) c = E.length;
		for (int i = 0; i < c; i++)
			D[i] = D[i] - E[i];
		d += MathUtil.length(D);
		return d;
	}

	/**
	 * Uniform pick among active tracks, returning a list position; with no active track it returns
	 * 0.
	 */
	private int pickRandomActive()
	{
		int count = 0;
		for (int i = 0; i < tracks.size(); i++)
			if (tracks.get(i).active) count++;
		if (count == 0)
		{
			int r = 0;
			for (int i=0;i<tracks.size();i++)
			{
				if (tracks.get(i).active)
				{
					r = i;
					break;
				}
			}
			return r;
		}
		int target = (int)(Math.random() * count);
		for (int i = 0; i < tracks.size(); i++)
		{
			if (tracks.get(i).active)
			{
				if (target == 0)
				{
					return i;
				}
				target--;
			}
		}
		return 0;
	}

	int resolveIndex(int index, int n, Group g)
	{
		return index;
	}

	/**
	 * Sets each key position to scale times its authored position; overlay must already exist.
	 */
	public void scaleKeyframes(float scale)
	{
		for (int i = 0; i < tracks.size(); i++)
			tracks.get(i).scaleKeyframes(scale);
		overlay.scaleKeyframes(scale);
	}

	/**
	 * index is a list position; the track is rewound and its ordinal is pushed onto history.
	 */
	public void switchTo(int index)
	{
		current = tracks.get(index);
		current.reset();
		recordHistory(current.keyOrdinal);

	}

	public void endKeyframes(Enum key)
	{
		tracks.get(indexByKey.get(key.ordinal())).extendEnds();
	}

	public void addTrack(Enum key, int type, boolean fixed)
	{
		Track t = new Track(key.ordinal(),type,fixed);
		tracks.add(t);
		indexByKey.put(key.ordinal(), tracks.size()-1);
	}

	public void setTrackActive(Enum key, boolean value)
	{
		Integer i = indexByKey.get(key.ordinal());
		if (i != null) tracks.get(i).setActive(value);
	}

	public void addKeyframe(Enum key, float[] pos, float[] rot, float[] extras, float time, float bias, float tension)
	{
		tracks.get(indexByKey.get(key.ordinal())).addKeyframe(pos, rot, extras, time, bias, tension);
	}

	/**
	 * Starting replays order from the front when it has more than one entry and order[0] is
	 * active, and otherwise starts a random active track unchained. A type 1 start leaves only 8 s
	 * of duration, so with duration 10, elapsed becomes 2. Stopping rewinds overlay and current.
	 */
	public void setRunning(boolean running)
	{
		if (running && stopped)
		{
			int index = 0;
			remaining = order.length - 1;
			stopped = false;

			if (remaining > 0 && tracks.get(order[0]).active)
			{
				index = order[0];
				if (tracks.get(order[0]).type == 1)
					elapsed = duration - 8.0f;
			} else {
				index = pickRandomActive();
				remaining = 0;
				if (tracks.get(index).type == 1)
					elapsed = duration - 8.0f;
				else
					elapsed = 0.0f;
			}
			chained = remaining > 0;

			switchTo(index);
		} else if (!running && !stopped) {
			remaining = 0;
			overlay.time = 0.0f;
			overlay.reset();
			current.time = 0.0f;
			current.reset();
			chained = false;
			stopped = true;
		}
	}

	public void computeTransform(float[] matrix, float extrasDest[])
	{
		if (stopped)
			overlay.evaluate(matrix, extrasDest);
		else
			current.evaluate(matrix, extrasDest);
	}

	public void addOverlayKeyframe(float[] pos, float[] rot, float[] extras, float bias, float tension)
	{
		// Overlay keys are placed 3 s apart: 0, 3, 6 and so on.
		overlay.addKeyframe(pos, rot, extras, 3.0f * overlay.keyframes.size(), bias,tension);
	}

	/**
	 * Switches to the first entry at once, even while stopped; if it is inactive, the order is
	 * dropped and a random active track is used instead.
	 */
	public void setOrder(Enum[] keys)
	{
		remaining = keys.length - 1;
		order = new int[keys.length];
		for (int i=0;i<keys.length;i++)
			order[i] = indexByKey.get(keys[i].ordinal());
		int index;

		if (!tracks.get(order[0]).active)
		{
			remaining = 0;
			index = pickRandomActive();
			if (tracks.get(index).type != 1)
				elapsed = 0.0f;
			else
				elapsed = duration - 8.0f;
		} else {
			index = order[0];
			if (tracks.get(order[0]).type == 1)
				elapsed = duration - 8.0f;
		}
		chained = (remaining > 0)?(true):(false);

		switchTo(index);
	}

	public boolean isBlending()
	{
		return blending;
	}

	/**
	 * Maps progress 1 to 0, 0 to 1 and 0.5 to about 0.707.
	 */
	public float easedProgress()
	{
		float p = progress;
		p = (float)Math.cos(p * Math.PI/2);
		return p;
	}

	/**
	 * Each frame advances the current clock and elapsed, estimates the time left before a switch
	 * in dt2, drives the blend state, and then switches tracks when the current one is done.
	 */
	public void advance(float dt)
	{
		boolean running = false;
		if (!stopped)
		{
			elapsed += dt;

			running = current.step(dt);
			// Types 0 and 1 end by duration rather than by keys; an unchained type 2 longer than
			// duration ends when duration runs out.
			float dt2 = current.remainingTime();

			if (!chained && current.type == 2 && duration < current.endTime() && duration - elapsed < dt2)
				dt2 = duration - elapsed;
			if (current.type == 1 || current.type == 0)
			{
				dt2 = duration - elapsed;
			}

			if (cooldown > 0.0f)
				cooldown -=dt;

			// A blend starts when less than blendTime is left, no cooldown is pending, and either
			// next is more than 1 away in pose or next is this same type 2, 3 or 4 track about to
			// restart.
			if (!blending && dt2 < blendTime && cooldown <= 0.0f &&
				(distance(current, next) > 1.0f ||
				((current.remainingTime() < blendTime && current == next &&
					  next.type != 0 && next.type != 1))))
			{
				blending = true;
				blendPhase = 1;
				blendElapsed = 0.0f;
			}
			if (blending)
			{
				blendElapsed += dt;
				// After the switch elapsed restarts at 0, so elapsed < blendTime marks the
				// incoming side.
				if (blendPhase == 1 && elapsed < blendTime)
					blendPhase = 2;
				if (blendPhase == 2)
				{
					dt2 = elapsed;
					if (elapsed > blendTime)
					{
						dt2 = blendTime;
						blending = false;
					}
				}
				if (blendPhase == 1)
				{
					if (dt2 < 0) dt2 = 0;
					if (dt2 > blendTime) dt2 = 0;
				}
				// Phase 1 falls toward 0 as the end nears and phase 2 rises with elapsed; with
				// blendTime 0.4, dt2=0.2 gives progress 0.5.
				progress = dt2 / blendTime;

				// A blend still open after 2.1 blend times is closed, and cooldown blocks another
				// blend for one duration.
				if (blendElapsed > blendTime * 2.1)
				{
					blending = false;
					cooldown =  duration;
					progress = 1.0f;
				}
			}

			// Type 3 switches only when step reports a wrap. Other types switch when a type 2
			// track finishes, when a chained track finishes a pass, or when duration is used up
			// while unchained, and type 1 always uses duration.
			if (current.type != 3 && ((!running && current.type == 2) || (chained && !running) || ((!chained || current.type == 1) && (elapsed >= duration))) || (current.type == 3 && !running))
			{
				if (remaining > 0)
				{
					// With an order of length 3 and remaining 2, this plays order[1]; the entry
					// after it becomes next, or a random pick when the order is exhausted or that
					// entry is inactive.
					if (tracks.get(order[order.length-remaining]).active)
					{
						switchTo(order[order.length-remaining]);
						remaining--;
						if (remaining > 0 && tracks.get(order[order.length-remaining]).active)
							setNext(order[order.length-remaining]);
						else
							chooseNext();
					} else {
						chained = false;
						remaining = 0;
						transition();
					}
				} else {
					chained = false;
					transition();
				}
				elapsed = 0;
			}
		} else if (finishing) {
			// finishing stays true only while overlay.step keeps reporting running.
			finishing = overlay.step(dt);
		}
	}

	public float currentWeight()
	{
		return current.weight();
	}

	public void setNext(int index)
	{
		next = tracks.get(index);
	}

	/**
	 * The overlay is always built as a fixed type 4 track keyed by key's ordinal.
	 */
	public void setOverlay(Enum key, int type, boolean fixed)
	{
		overlay = new Track(key.ordinal(),4,true);
	}

	public void requestStop()
	{
		if (stopped && !finishing) finishing = true;
	}

	/**
	 * Keeps the time left unchanged: with duration 10 and elapsed 7, a new value of 20 sets
	 * elapsed to 17, and a new value of 2 clamps elapsed to 0.
	 */
	public void setDuration(float value)
	{
		float r = duration - elapsed;
		if (r < 0.0f) r = 0.0f;
		duration = value;
		elapsed = duration - r;
		if (elapsed < 0.0f) elapsed = 0.0f;
	}

	/**
	 * With historySize 2, [a,b] plus c becomes [c,a]; with historySize 0 the list is left empty.
	 */
	void recordHistory(int index)
	{
		history.add(0,index);
		int l = history.size();
		for (int i = l; i > historySize; i--)
		{
			history.remove(i-1);
		}
	}

	/**
	 * Float division, so a group with no eligible members yields Infinity rather than throwing.
	 */
	float memberShare(int i)
	{
		return 1.0f / groups.get(i).countActive();
	}

	public void advanceToNext()
	{
		current = next;
		current.reset();
		recordHistory(current.keyOrdinal);
	}

	public void endOverlayKeyframes()
	{
		overlay.extendEnds();
	}

	/**
	 * Builds three groups on first call: type 1; types 0 and 3; and type 2. It then sizes history
	 * to half the eligible tracks, so 7 gives 3, and replaces next or current if either has been
	 * deactivated.
	 */
	public void initGroups()
	{
		int count;

		if (groups.size() == 0)
		{
			groups.add(new Group(1));
			groups.add(new Group((new int[] { 0, 3 })));
			groups.add(new Group(2));
		}

		count = 0;
		for (int i = 0; i < groups.size(); i++)
			count = count + groups.get(i).countActive();

		historySize = count / 2;
		history.clear();

		if (next != null && !next.active)
		{
			chooseNext();
		}
		if (current != null && !current.active)
		{
			if (chained)
			{
				chained = false;
				remaining = 0;
			}
			transition();
		}

		blending = false;
		blendPhase = 0;
	}

	void chooseNext()
	{
		int index = pickNextIndex();
		setNext(index);
	}

	void transition()
	{
		int i = 0;
		if (next != null)
			advanceToNext();
		else
		{
			i = pickNextIndex();
			switchTo(i);
		}
		chooseNext();
	}

	/**
	 * Returns a list position. With probability groupChance it stays in the current track's group;
	 * otherwise it picks another group by groupWeights and then a member within it.
	 */
	int pickNextIndex()
	{
		float n;
		float r;
		float r0;
		float[] weights;
		int j,k;
		float f;
		float prob;

		r = (float)Math.random();

		f = groupChance();
		if (r < f)
		{
			prob = memberShare(current.groupIndex());
			n = r / f;
			// Scales r/f into a member slot: with f=0.25 and 4 eligible members, r=0.1 gives n=0.4
			// and slot floor(1.6)=1.
			k = (int)Math.floor(n / prob);
			j = (int)Math.floor(1.0f / f / prob);
			n = groups.get(current.groupIndex()).pickMember(k);
			j = resolveIndex((int)n,j,groups.get(current.groupIndex()));
		} else {
			weights = groupWeights();
			r0 = 0;
			// Example: groups of 2 (current), 3 and 1 give f=1/6 and weights [0.75, 0.25]. Then
			// r=0.6 gives n=0.52, which lands in weight 0, shifts to group 1, rescales to 0.693
			// and picks slot 2.
			n = (r - f) / (1.0f - f);

			k = weights.length-1;
			float d;
			d = 0;
			for (int i = 0; i < weights.length; i++)
			{
				d += weights[i];
				if (n < d)
				{
					k = i;
					break;
				}
			}
			if (k > 0)
				r0 = d - weights[k];

			// skip the current track's own group
			if (k >= current.groupIndex())
				k++;

			n = (n - r0) / (d - r0);
			prob = memberShare(k);
			n = (float)Math.floor(n / prob);
			j = (int)n;
			if (j > groups.get(k).countActive()) j = groups.get(k).countActive();
			if (j < 0) j = 0;

			n = groups.get(k).pickMember(j);
			j = resolveIndex((int)n,(int)Math.floor(1.0f / prob),groups.get(k));
		}
		// pickMember returns a key ordinal, which is mapped back to a list position here.
		return indexByKey.get(j);
	}

	/**
	 * Fraction of eligible members that sit in the current track's group, halved when any other
	 * group has eligible members. For example, 2 of 6 gives 1/3, then 1/6; when no other group has
	 * eligible members the fraction is kept, which is 1 if the current group has any.
	 */
	float groupChance()
	{
		float f;
		int j,k,n;
		Group g;
		n = 0;
		g = groups.get(0);
		for (int i = 0; i < groups.size(); i++)
			if (groups.get(i).containsType(current.type))
			{
				g = groups.get(i);
				break;
			}

		n = g.countActive();
		k = g.countActive();
		j = 0;
		for (int i = 0; i < groups.size(); i++)
		{
			if (!groups.get(i).containsType(current.type))
			{
				j = j + groups.get(i).countActive();
				f = groups.get(i).countActive();
			}
		}
		n = n + j;
		if (n == 0) {
			f = 0;
		} else {
			f = (float)k / (float)n;
		}
		if (j==0) {
			f = f * 1.0f;
		} else {
			f = f * 0.5f;
		}

		return f;
	}

	/**
	 * Eligible-member counts of the groups not holding the current type, normalised to sum to 1;
	 * when all are zero, the first entry alone is 1.
	 */
	float[] groupWeights()
	{
		float[] weights = new float[groups.size()-1];

		int j = 0;
		int l = 0;
		for (int i = 0; i < groups.size(); i++)
		{
			if (!groups.get(i).containsType(current.type))
			{
				j = j + groups.get(i).countActive();
				weights[l] = groups.get(i).countActive();
				l++;
			}
		}
		if (j == 0)
		{
			weights[0] = 1.0f;
		} else {
			for (int i = 0; i < l; i++)
				weights[i] = weights[i] / j;
		}

		return weights;
	}
}
