/*
 * Robolectric tests for the programme player activity, launched from a signed-in MainActivity
 * through NativeProgramPlayerActivity.open and then rebuilt from the intent that call started.
 * Each test finds the activity's VideoView by walking the view tree and fires its prepared
 * listener by hand, since no real media loads. One test checks that a reopened programme seeks to
 * the position held when the first player was torn down. The other checks that a programme paused
 * before the activity pauses keeps the same VideoView after resuming and a long idle.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class NativeProgramPlayerActivityTest {
	private static final String URL = "https://media.example.com/show/1.mp4";

	@Test
	public void reopenedProgrammeSeeksToSavedPosition() throws Exception {
		MainActivity host = Screens.start("1001");
		ActivityController<NativeProgramPlayerActivity> first = play(host);
		VideoView video = video(first.get().getWindow().getDecorView());
		// The shadow VideoView never prepares on its own, so the listener the player registered is
		// called directly with a fresh MediaPlayer.
		shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
		video.seekTo(42_000);
		// Running the first controller through pause, stop and destroy is the teardown after which
		// the 42 000 ms position must still be known for the same URL.
		first.pause().stop().destroy();
		ActivityController<NativeProgramPlayerActivity> again = play(host);
		VideoView next = video(again.get().getWindow().getDecorView());
		shadowOf(next).getOnPreparedListener().onPrepared(new MediaPlayer());
		// Polling instead of asserting at once lets a seek that lands some time after the prepared
		// callback still pass.
		Screens.until(() -> next.getCurrentPosition() == 42_000);
	}

	@Test
	public void aProgrammePausedBeforeLeavingIsKeptAfterReturning() throws Exception {
		MainActivity host = Screens.start("1001");
		ActivityController<NativeProgramPlayerActivity> player = play(host);
		View screen = player.get().getWindow().getDecorView();
		shadowOf(video(screen)).getOnPreparedListener().onPrepared(new MediaPlayer());
		Screens.tap(screen, "暂停");
		player.pause().resume();
		VideoView again = video(screen);
		shadowOf(again).getOnPreparedListener().onPrepared(new MediaPlayer());
		// Idling the main looper for 26 seconds lets any delayed work run. assertSame then shows
		// the VideoView was not replaced.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
		assertSame(again, video(screen));
	}

	/**
	 * Opens the player from host with the captured session, a fixed title and URL, and takes the
	 * intent Robolectric recorded as started. It builds and sets up the activity from that intent;
	 * every call uses the same URL, so both players address one saved position.
	 */
	private static ActivityController<NativeProgramPlayerActivity> play(MainActivity host) {
		NativeProgramPlayerActivity.open(host, host.runtime().sessions.capture(), "节目", URL);
		Intent started = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(NativeProgramPlayerActivity.class, started).setup();
	}

	/**
	 * Depth-first search that returns the first VideoView under view, or null when there is none.
	 */
	private static VideoView video(View view) {
		if (view instanceof VideoView) return (VideoView) view;
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			VideoView found = video(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}
}
