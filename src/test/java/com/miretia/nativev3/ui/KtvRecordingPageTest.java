/*
 * Checks a saved KTV take: its review page shows and edits the voice and backing levels and the
 * backing key, persists them in the take's mix.json, and tries to render the take when it is
 * published. openTake writes a take folder laid out the way the page reads it, with track.json and
 * voice-dry.wav, then navigates to that take through "我的作品". The final test drives KtvRecordingMix
 * directly, covering the master gain and how read clamps or rejects stored values.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.rtc.KtvSoundSettings;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A saved KTV take's mix (voice and backing levels, backing key), edited on its review page and rendered to publish it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class KtvRecordingPageTest {
	private static void write(File file, String text) throws Exception { Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8)); }

	/** Saves a take of 月亮代表我的心 with the given dry voice and opens it from 我的作品; the take's folder. */
	private static File openTake(MainActivity activity, byte[] voice) throws Exception {
		// A take lives under files/ktv-takes/<uid>/<take id>. mkdirs must succeed, which requires
		// a fresh folder for each test.
		File take = new File(activity.getFilesDir(), "ktv-takes/1001/0f0e0d0c-0b0a-0908-0706-050403020100");
		assertTrue(take.mkdirs());
		// track.json holds only the fields this page reads for the take.
		write(new File(take, "track.json"), "{\"id\":\"moon-heart\",\"title\":\"月亮代表我的心\",\"duration_ms\":200000,\"audio_url\":\"/ktv-media/moon.mp3\"}");
		Files.write(new File(take, "voice-dry.wav").toPath(), voice);
		View root = activity.getWindow().getDecorView();
		tap(root, "发现");
		tap(root, "热爱KTV");
		tap(root, "我的作品");
		tap(root, "月亮代表我的心 · 继续试听");
		return take;
	}

	@Test
	public void aDraftsMixLevelsAreSavedAndComeBackWithIt() throws Exception {
		MainActivity activity = start("1001");
		File take = openTake(activity, new byte[4044]);
		View root = activity.getWindow().getDecorView();
		// An untouched take shows the default levels: voice 85 % and backing 60 %.
		assertTrue(text(root).contains("人声 · 85%\n伴奏 · 60%\n"));
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, "人声音量", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		SeekBar voice = (SeekBar) found.get(0);
		voice.setProgress(40);
		// setProgress alone does not fire the listener's end-of-drag callback. The test calls
		// onStopTrackingTouch itself, and mix.json is checked only after that call.
		shadowOf(voice).getOnSeekBarChangeListener().onStopTrackingTouch(voice);
		tap(root, "伴奏调号 · 原调");
		// Item index 9 is the +3 semitone choice, as the saved backing_semitones value of 3
		// confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9);
		// The whole file is compared as one string, so the field order and the STUDIO ambience
		// default are pinned as well.
		assertEquals("{\"voice\":40,\"backing\":60,\"voice_offset_ms\":0,\"backing_semitones\":3,\"ambience\":\"STUDIO\"}",
				new String(Files.readAllBytes(new File(take, "mix.json").toPath()), StandardCharsets.UTF_8));
		// Backing out and reopening the take proves the levels are reloaded from mix.json rather
		// than kept in memory.
		activity.onBackPressed();
		settle();
		tap(root, "月亮代表我的心 · 继续试听");
		assertTrue(text(root).contains("人声 · 40%\n伴奏 · 60%\n"));
		assertTrue(text(root).contains("伴奏调号 · +3 半音\n"));
	}

	/** A second of silence as the take's recorder writes it: 48 kHz mono 16-bit PCM. */
	private static byte[] silence() {
		// A 44-byte WAV header followed by 96 000 zero bytes, which is 48 000 mono samples of 2
		// bytes each. The RIFF size is 36 plus the data size, the byte rate is 48 000 × 1 channel
		// × 2 bytes = 96 000, and the block align is 2.
		return ByteBuffer.allocate(44 + 96_000).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(36 + 96_000).put("WAVEfmt ".getBytes())
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(48_000).putInt(96_000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(96_000).array();
	}

	@Test
	public void aPublicPublicationMixesTheTakeWithTheTransformer() throws Exception {
		MainActivity activity = start("1001");
		// The backing as the page caches it, under the SHA-256 of its URL.
		StringBuilder key = new StringBuilder();
		// Each hash byte is masked with 255 before formatting, so a negative byte prints as two
		// hex digits rather than a sign-extended int.
		for (byte b : MessageDigest.getInstance("SHA-256").digest(KtvTrack.mediaUrl("/ktv-media/moon.mp3", false).getBytes(StandardCharsets.UTF_8)))
			key.append(String.format("%02x", b & 255));
		File backing = new File(activity.getFilesDir(), "ktv-takes/1001/_backing/" + key + ".mp3");
		assertTrue(backing.getParentFile().mkdirs());
		Files.write(backing.toPath(), silence());
		// Every media source the shadow player opens reports a 1000 ms duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		File take = openTake(activity, silence());
		View root = activity.getWindow().getDecorView();
		untilShown(activity, "试听 · 已保存在本机");
		tap(root, "发布到热爱KTV");
		((RadioButton) find(dialog(), "公开给热爱用户", false)).setChecked(true);
		answer("确认发布");
		// Robolectric has no AAC encoder: the mix gets as far as the encoder and the page keeps the draft.
		assertTrue(untilLater(() -> text(root).contains("作品导出失败，草稿已保留\n")));
		// A failed render leaves no publication file behind and keeps the dry voice.
		assertFalse(new File(take, "publication-render.m4a").exists());
		assertTrue(new File(take, "voice-dry.wav").isFile());
	}

	@Test
	public void theMixKeepsLevelsInRangeAndTheSummedGainUnderOne() throws Exception {
		// The sum 0.85 + 0.6 = 1.45 is scaled to 0.98 / 1.45 ≈ 0.676. A sum of exactly 0.98 gives
		// 1, and a zero sum gives 1 rather than dividing by zero.
		assertEquals(0.98f / 1.45f, KtvRecordingMix.masterGain(0.85f, 0.6f), 1e-6f);
		assertEquals(1f, KtvRecordingMix.masterGain(0.5f, 0.48f), 0f);
		assertEquals(1f, KtvRecordingMix.masterGain(0f, 0f), 0f);
		File folder = RuntimeEnvironment.getApplication().getCacheDir();
		write(new File(folder, "mix.json"), "{\"voice\":150,\"backing\":-5,\"voice_offset_ms\":5000,\"backing_semitones\":-9,\"ambience\":\"STAGE\"}");
		KtvRecordingMix clamped = KtvRecordingMix.read(folder);
		// Out-of-range values are clamped: voice 150 becomes 100, backing -5 becomes 0, offset
		// 5000 becomes 1000, and -9 semitones becomes -6.
		assertArrayEquals(new int[] {100, 0, 1000, -6}, new int[] {clamped.vocalPercent, clamped.backingPercent, clamped.offsetMs, clamped.semitones});
		assertEquals(KtvSoundSettings.Ambience.STAGE, clamped.ambience);
		write(new File(folder, "mix.json"), "{\"voice\":20,\"ambience\":\"HALL\"}");
		// A file that lacks the other fields and names HALL yields the default voice of 85, not
		// the stored 20.
		assertEquals(85, KtvRecordingMix.read(folder).vocalPercent);
	}
}
