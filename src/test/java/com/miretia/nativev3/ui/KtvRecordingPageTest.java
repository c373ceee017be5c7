package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.rtc.KtvSoundSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** A saved KTV take's mix (voice and backing levels, backing key), edited on its review page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class KtvRecordingPageTest {
	private static void write(File file, String text) throws Exception { Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8)); }

	@Test
	public void aDraftsMixLevelsAreSavedAndComeBackWithIt() throws Exception {
		MainActivity activity = start("1001");
		File take = new File(activity.getFilesDir(), "ktv-takes/1001/0f0e0d0c-0b0a-0908-0706-050403020100");
		assertTrue(take.mkdirs());
		write(new File(take, "track.json"), "{\"id\":\"moon-heart\",\"title\":\"月亮代表我的心\",\"duration_ms\":200000,\"audio_url\":\"/ktv-media/moon.mp3\"}");
		Files.write(new File(take, "voice-dry.wav").toPath(), new byte[4044]);
		View root = activity.getWindow().getDecorView();
		tap(root, "发现");
		tap(root, "热爱KTV");
		tap(root, "我的作品");
		tap(root, "月亮代表我的心 · 继续试听");
		assertTrue(text(root).contains("人声 · 85%\n伴奏 · 60%\n"));
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, "人声音量", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		SeekBar voice = (SeekBar) found.get(0);
		voice.setProgress(40);
		shadowOf(voice).getOnSeekBarChangeListener().onStopTrackingTouch(voice);
		tap(root, "伴奏调号 · 原调");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9);
		assertEquals("{\"voice\":40,\"backing\":60,\"voice_offset_ms\":0,\"backing_semitones\":3,\"ambience\":\"STUDIO\"}",
				new String(Files.readAllBytes(new File(take, "mix.json").toPath()), StandardCharsets.UTF_8));
		activity.onBackPressed();
		settle();
		tap(root, "月亮代表我的心 · 继续试听");
		assertTrue(text(root).contains("人声 · 40%\n伴奏 · 60%\n"));
		assertTrue(text(root).contains("伴奏调号 · +3 半音\n"));
	}

	@Test
	public void theMixKeepsLevelsInRangeAndTheSummedGainUnderOne() throws Exception {
		assertEquals(0.98f / 1.45f, KtvRecordingMix.masterGain(0.85f, 0.6f), 1e-6f);
		assertEquals(1f, KtvRecordingMix.masterGain(0.5f, 0.48f), 0f);
		assertEquals(1f, KtvRecordingMix.masterGain(0f, 0f), 0f);
		File folder = RuntimeEnvironment.getApplication().getCacheDir();
		write(new File(folder, "mix.json"), "{\"voice\":150,\"backing\":-5,\"voice_offset_ms\":5000,\"backing_semitones\":-9,\"ambience\":\"STAGE\"}");
		KtvRecordingMix clamped = KtvRecordingMix.read(folder);
		assertArrayEquals(new int[] {100, 0, 1000, -6}, new int[] {clamped.vocalPercent, clamped.backingPercent, clamped.offsetMs, clamped.semitones});
		assertEquals(KtvSoundSettings.Ambience.STAGE, clamped.ambience);
		write(new File(folder, "mix.json"), "{\"voice\":20,\"ambience\":\"HALL\"}");
		assertEquals(85, KtvRecordingMix.read(folder).vocalPercent);
	}
}
