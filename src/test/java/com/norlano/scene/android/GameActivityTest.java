/*
 * Drives a GameActivity subclass through Robolectric's lifecycle and hand-called GL callbacks,
 * then checks that only one scene was made and that its calls came in the expected order. The test
 * scene records each call by name in a shared list, which the final assertion compares as a
 * string.
 */
package com.norlano.scene.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import com.norlano.scene.Scene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/** A game whose scene writes down each call it gets. */
	public static class TestGame extends GameActivity {
		/**
		 * Filled by the scene; its toString gives the bracketed, comma-separated form the final
		 * assertion expects.
		 */
		final List<String> calls = new ArrayList<String>();
		int scenesMade;

		@Override
		public Scene createScene() {
			// Counted so the test can show that pausing and resuming keeps the one scene instead
			// of making another.
			scenesMade++;
			return new Scene(viewport) {
				@Override public void update(float deltaTime) { calls.add("update"); }
				@Override public void draw(float deltaTime, float unused) { calls.add("draw"); }
				@Override public void pause() { calls.add("pause"); }
				@Override public void resume() { calls.add("resume"); }
				@Override public void finish() { calls.add("finish"); }
			};
		}
	}

	/**
	 * The activity's lifecycle comes from Robolectric; this thread plays the GL thread's part
	 * (surface created, frames), which GLSurfaceView would call between them.
	 */
	@Test
	public void runsSceneThroughLifecycle() {
		ActivityController<TestGame> controller = Robolectric.buildActivity(TestGame.class).setup();
		TestGame game = controller.get();
		// The game's surface view must be the content view's first child.
		assertSame(game.surfaceView, ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));

		game.onSurfaceCreated(null, null);
		game.onDrawFrame(null);
		controller.pause();
		// Frames drawn while paused must add nothing to the list.
		game.onDrawFrame(null);
		game.onDrawFrame(null);
		controller.resume();
		game.onSurfaceCreated(null, null);
		game.onDrawFrame(null);
		// After finish, the next pause records pause then finish, and the frames after it record
		// nothing.
		game.finish();
		controller.pause();
		game.onDrawFrame(null);
		game.onDrawFrame(null);

		assertEquals(1, game.scenesMade);
		assertEquals("[resume, update, draw, pause, resume, update, draw, pause, finish]", game.calls.toString());
	}
}
