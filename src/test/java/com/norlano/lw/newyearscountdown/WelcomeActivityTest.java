/*
 * Opens the welcome screen under Robolectric and checks which cards it shows and which intent each
 * tap starts. Every test builds the activity with open(), clicks a view by id and reads the
 * started intent back from the activity's shadow. CountingWelcome counts interstitial closings,
 * and FullWelcome extends it with a flavor config that reports a full build. One class therefore
 * covers both builds: the default screen hides the colours and shape cards and counts
 * interstitials, while the full one shows every card and links to full apps.
 */
package com.norlano.lw.newyearscountdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norlano.lw.newyearscountdown.full.R;
import com.norlano.ui.flavor.FlavorConfigBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	/** Counts the interstitials shown: the ads stand-in tells closed as soon as one is shown. */
	public static class CountingWelcome extends WelcomeActivity {
		/**
		 * Starts at 0 in each opened activity, so the counts asserted are per test.
		 */
		int interstitials;

		@Override
		public void onInterstitialClosed() {
			interstitials++;
		}
	}

	/** The same screen in a build whose flavor is the full version. */
	public static class FullWelcome extends CountingWelcome {
		@Override
		protected FlavorConfigBase getFlavorConfig() {
			// The anonymous AdMobHelper keeps that helper's behaviour and changes only
			// isFreeVersion, the flag these tests see hiding cards, choosing store links and
			// gating interstitials.
			return new AdMobHelper(this) {
				@Override
				public boolean isFreeVersion() {
					return false;
				}
			};
		}
	}

	static <T extends Activity> T open(Class<T> activityClass) {
		// setup() runs the lifecycle through resume and makes the window visible, so isShown()
		// reflects the laid-out screen and not just a view's own flag.
		return Robolectric.buildActivity(activityClass).setup().get();
	}

	@Test
	public void screenOpens() {
		WelcomeActivity activity = open(WelcomeActivity.class);

		assertTrue(activity.findViewById(R.id.cardContainerCountdown).isShown());
		assertTrue(activity.findViewById(R.id.actionSettings).isShown());
		assertTrue(activity.findViewById(R.id.actionPreview).isShown());
	}

	@Test
	public void freeBuildHidesColorsAndShapeCards() {
		WelcomeActivity activity = open(WelcomeActivity.class);

		assertFalse(activity.findViewById(R.id.cardContainerColors).isShown());
		assertFalse(activity.findViewById(R.id.cardContainerShape).isShown());
	}

	@Test
	public void eachCardOpensSettingsScrolledToItsItem() {
		WelcomeActivity activity = open(WelcomeActivity.class);
		// Parallel arrays: index i pairs a card's button with the boolean extra it must set and
		// the list position Settings scrolls to, e.g. the colours button, INTENT_EXTRA_COLORS and
		// 10.
		int[] buttons = {R.id.actionCountdown, R.id.actionColors, R.id.actionShape};
		Settings.ExtraKey[] extras = {Settings.ExtraKey.INTENT_EXTRA_COUNTDOWN,
			Settings.ExtraKey.INTENT_EXTRA_COLORS, Settings.ExtraKey.INTENT_EXTRA_SHAPE};
		int[] scrollIndexes = {20, 10, 16};

		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();

			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
			assertTrue(intent.getBooleanExtra(extras[i].name(), false));

			// create() alone is enough, because the scroll fields are already set from the
			// intent's extra by then.
			Settings settings = Robolectric.buildActivity(Settings.class, intent).create().get();
			assertTrue(settings.mAutoScroll);
			assertEquals(scrollIndexes[i], settings.mAutoScrollIndex);
		}
	}

	@Test
	public void settingsButtonOpensSettings() {
		WelcomeActivity activity = open(WelcomeActivity.class);

		activity.findViewById(R.id.actionSettings).performClick();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName(activity, Settings.class), intent.getComponent());
		// Unlike the card buttons, this one adds no extras at all.
		assertNull(intent.getExtras());
	}

	@Test
	public void previewButtonAsksToPreviewThisWallpaper() {
		WelcomeActivity activity = open(WelcomeActivity.class);

		activity.findViewById(R.id.actionPreview).performClick();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		assertEquals(new ComponentName("com.norlano.lw.newyearscountdown",
				"com.norlano.lw.newyearscountdown.lw.WS"),
			intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
	}

	@Test
	public void interstitialShownOnSettingsTapAndBackFromPreview() {
		CountingWelcome activity = open(CountingWelcome.class);
		ShadowActivity shadow = shadowOf(activity);

		activity.findViewById(R.id.actionSettings).performClick();
		assertEquals(1, activity.interstitials);
		// Removes the settings intent so the next read returns the preview's.
		shadow.getNextStartedActivity();

		activity.findViewById(R.id.actionPreview).performClick();
		// Still 1: the preview tap alone shows nothing, and the second interstitial comes only
		// when its result returns, here RESULT_CANCELED.
		assertEquals(1, activity.interstitials);

		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals(2, activity.interstitials);
	}

	@Test
	public void featuredAppOpensItsStorePage() {
		WelcomeActivity activity = open(WelcomeActivity.class);
		LinearLayout featured = activity.findViewById(R.id.featuredAppsLayout);

		assertEquals(4, featured.getChildCount());
		assertEquals("Christmas Time", ((Button) featured.getChildAt(0)).getText().toString());

		featured.getChildAt(0).performClick();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Only the prefix is compared, since more query parameters follow the ampersand.
		assertTrue(intent.getDataString().startsWith("market://details?id=com.norlano.lw.christmastime&"));
	}

	@Test
	public void fullBuildKeepsEveryCardShowsFullAppsAndNoInterstitial() {
		FullWelcome activity = open(FullWelcome.class);

		assertTrue(activity.findViewById(R.id.cardContainerColors).isShown());
		assertTrue(activity.findViewById(R.id.cardContainerShape).isShown());

		LinearLayout featured = activity.findViewById(R.id.featuredAppsLayout);
		featured.getChildAt(0).performClick();
		// The same first button in the full build links to the full variant's package.
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
			.startsWith("market://details?id=com.norlano.lw.christmastime.full&"));

		activity.findViewById(R.id.actionSettings).performClick();
		// This is 0, where the default build counts 1 for the same tap.
		assertEquals(0, activity.interstitials);
	}

}
