/*
 * Builds three chat attachment pages (source picker, image preview and voice recorder) that share
 * one base bound to the signed-in owner and a single conversation's local draft store. Picked,
 * captured or recorded media is read and probed on one background thread, stored as a draft, and
 * the resulting draft key is passed in a bundle to the matching preview page. Each background task
 * is tagged with a generation number; stopping or reloading a page bumps it, so late results are
 * dropped and their bytes wiped. Byte arrays holding media are zero-filled once used, and each
 * page checks that the captured owner is still current before storing or sending.
 */
package com.miretia.nativev3.ui.details;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.miretia.nativev3.im.ChatAlbumSelection;
import com.miretia.nativev3.im.ChatImagePreparation;
import com.miretia.nativev3.im.ChatMediaDraftStore;
import com.miretia.nativev3.im.ChatMediaSendJournal;
import com.miretia.nativev3.im.ChatVideoPreparation;
import com.miretia.nativev3.im.LocalChatMediaProbe;
import com.miretia.nativev3.im.LocalVoiceRecorder;
import com.miretia.nativev3.im.MemoryMediaSource;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.ChatAttachmentMimeTypes;
import com.miretia.nativev3.ui.PageTheme;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** IM image and voice attachment surfaces.
 * @implNote Scoped media list, source selection, image viewing, and voice recording.
 */
public final class ChatMediaPages {
	private ChatMediaPages() {
	}

	/**
	 * Maps a route name to a new page and hands it the caller's arguments; an unknown route
	 * returns null without touching the arguments.
	 */
	public static Fragment create(String route, Bundle args) {
		Fragment p = null;
		if (route.equals("image-viewer")) p = new Image();
		else if (route.equals("voice-record")) p = new Voice();
		else if (route.equals("chat-attachment")) p = new Select();
		if (p != null) p.setArguments(args);
		return p;
	}

	/** Attachment source selection and the list of local drafts. */
	public static final class Select extends Scoped {
		/**
		 * Request codes for the activity results and the camera permission request; PHOTO_CAPTURE
		 * is also stored in pendingCameraAction to record which capture to resume once permission
		 * is granted.
		 */
		private static final int PHOTO = 361;
		private static final int FILE = 362;
		private static final int VIDEO = 363;
		private static final int CAPTURE = 364;
		private static final int CAMERA_PERMISSION = 365;
		private static final int PHOTO_CAPTURE = 366;
		/**
		 * Set once the "_open_action" from the arguments has been dispatched, so a later resume
		 * does not open the picker or camera again.
		 */
		private boolean dispatched;
		private int pendingCameraAction;
		private File cameraOutput;
		private AlertDialog captureDialog;
		private AlertDialog pendingConfirm;
		/**
		 * Counter bumped by load and onStop; a pending-draft check records it on the UI thread and
		 * compares it on the worker thread, and a mismatch aborts the check.
		 */
		private volatile long pendingLifecycle;
		/**
		 * Optional hooks run just before and just after resumePendingLocal on the worker thread,
		 * when set.
		 */
		private Runnable fixtureBeforePendingResume;
		private Runnable fixtureAfterPendingResume;

		@Override
		protected String title() {
			return "聊天附件选择";
		}

		@Override
		protected void load() {
			// Bumping both counters first makes any open pending check and any in-flight task from
			// the previous layout stale before the views are rebuilt.
			pendingLifecycle++;
			generation++;
			if (pendingConfirm != null) {
				pendingConfirm.dismiss();
				pendingConfirm = null;
			}
			clear();
			if (!bind()) return;
			state.setText("");
			if (host().runtime().rtc.keepsLiveInBackground()) hint("直播正在继续，可选择相册图片、视频或文件。拍摄和录音暂不可用。");
			var actions = card();
			// Cell index picks the action in the click listener: 0 image picker, 1 photo capture,
			// 2 new voice recording, 3 video picker; labels and icons must keep the same order.
			var labels = new String[]{"图片", "拍摄", "语音消息", "视频消息"};
			var icons = new String[]{"image", "camera", "mic", "videocam"};
			var grid = ui.row();
			for (int index = 0; index < labels.length; index++) {
				var cell = ui.col();
				cell.setGravity(Gravity.CENTER);
				var icon = ui.icon(icons[index], 27, 0xFFD6D6D6);
				icon.setBackground(ui.bg(0xFF242424, 12, false));
				cell.addView(icon, new LinearLayout.LayoutParams(ui.d(52), ui.d(52)));
				var label = ui.text(labels[index], 12, 0xFF909090, false);
				label.setGravity(Gravity.CENTER);
				ui.add(cell, label, 32);
				cell.setContentDescription(labels[index]);
				// Copied into a final local so each lambda keeps its own index.
				int action = index;
				cell.setOnClickListener(view -> {
					if (action == 0)
						select(false);
					else if (action == 1)
						capturePhoto();
					else if (action == 2)
						voice(null);
					else
						selectVideo();
				});
				grid.addView(cell, new LinearLayout.LayoutParams(0, ui.d(100), 1));
			}
			ui.add(actions, grid, 100);
			ui.line(actions);
			ui.add(actions, ui.item("拍摄视频", null, "videocam", this::captureVideo), LinearLayout.LayoutParams.WRAP_CONTENT);
			ui.line(actions);
			ui.add(actions, ui.item("文件", "图片、视频或音频", "folder-add", () -> select(true)), LinearLayout.LayoutParams.WRAP_CONTENT);
			try {
				// Pending drafts are listed first and their keys collected, so the same draft is
				// not shown a second time in the unsent list below.
				var pending = store.pendingDraftsForRecovery();
				var pendingKeys = new HashSet<String>();
				if (!pending.isEmpty()) {
					hint("本机保存待核对");
					hint("原附件已加密保留，可按原编号核对保存。此操作不会发送消息。");
					var group = card();
					for (var draft : pending) {
						pendingKeys.add(draft.key);
						// The generation at build time is captured; a tap after a reload or stop
						// fails selectedEntry and does nothing.
						int taskGeneration = generation;
						ui.add(group, ui.item(draft.type.equals("voice") ? "待核录音" : draft.type.equals("video") ? "待核视频" : "待核图片",
								"核对本机原附件", null, () -> askPending(draft, taskGeneration)), LinearLayout.LayoutParams.WRAP_CONTENT);
					}
				}
				var drafts = store.drafts();
				var unsent = new ArrayList<ChatMediaDraftStore.Draft>();
				for (var draft : drafts) if (!pendingKeys.contains(draft.key)) unsent.add(draft);
				if (!unsent.isEmpty()) {
					hint("本机待发附件");
					var group = card();
					for (var item : unsent) {
						int taskGeneration = generation;
						// Voice drafts show their length with one decimal, e.g. 2500 ms gives 2.5
						// seconds; other types show a saved-locally note.
						ui.add(group, ui.item(item.type.equals("image") ? "待发图片" : item.type.equals("video") ? "待发视频" : "待发语音",
								item.type.equals("voice") ? String.format(Locale.ROOT, "%.1f秒", item.durationMillis / 1000.0) : "已保存在本机", null,
								() -> {
									if (!selectedEntry(taskGeneration)) return;
									if (item.type.equals("image")) image(item.key);
									else if (item.type.equals("video")) video(item.key);
									else voice(item.key);
								}), LinearLayout.LayoutParams.WRAP_CONTENT);
					}
				}
			} catch (Exception failure) {
				// Any failure while reading either draft index leaves the action buttons usable
				// and only reports the message.
				state.setText("本机附件索引暂不能读取，请保留应用资料后重试。");
			}
		}
		private boolean selectedEntry(int taskGeneration) {
			// Shared guard for user actions: the page must be attached, resumed, bound to the
			// current owner, idle, and still on the generation the caller captured.
			return isAdded() && getActivity() != null && isResumed() && current() && !requesting && taskGeneration == generation;
		}
		/**
		 * Asks for confirmation, then re-saves a pending draft under its original key through the
		 * send journal; it never uploads or sends.
		 */
		private void askPending(ChatMediaDraftStore.Draft draft, int taskGeneration) {
			if (!selectedEntry(taskGeneration)) return;
			// Only one confirmation is kept open at a time.
			if (pendingConfirm != null) pendingConfirm.dismiss();
			pendingConfirm = new AlertDialog.Builder(getActivity())
				.setTitle("核对本机原附件")
				.setMessage("使用原编号和本机加密附件核对保存。不会重新录音、上传或发送。 ")
				.setNegativeButton("保留", null)
				.setPositiveButton("核对保存", (dialog, which) -> {
					pendingConfirm = null;
					if (!selectedEntry(taskGeneration)) return;
					ChatMediaSendJournal authoritativeJournal;
					try {
						// The journal is built on the UI thread, so a changed session is reported
						// at once instead of from the worker.
						authoritativeJournal = new ChatMediaSendJournal(appContext, ownerSessions, conv, target);
					} catch (Exception failure) {
						state.setText("当前本人会话已变化，请重新打开附件列表。");
						return;
					}
					long accountGeneration = pendingLifecycle;
					task(() -> {
						try {
							// Rejects the work if the page reloaded or stopped, or the owner
							// changed, after the button was pressed.
							if (accountGeneration != pendingLifecycle || !current()) throw new IOException("当前页面或登录已变化。");
							var before = fixtureBeforePendingResume;
							if (before != null) before.run();
							return authoritativeJournal.resumePendingLocal(store, draft);
						} finally {
							var after = fixtureAfterPendingResume;
							if (after != null) after.run();
						}
					}, result -> { load(); state.setText("原附件已核对保存在本机。"); });
				}).create();
			pendingConfirm.show();
			PageTheme.dialog(pendingConfirm);
		}

		@Override
		public void onStop() {
			// Bumping the counter here makes any queued pending check fail its lifecycle test; the
			// dialogs are closed so their callbacks cannot fire on a stopped page.
			pendingLifecycle++;
			if (captureDialog != null) {
				captureDialog.dismiss();
				captureDialog = null;
			}
			if (pendingConfirm != null) {
				pendingConfirm.dismiss();
				pendingConfirm = null;
			}
			super.onStop();
		}

		/**
		 * Opens the system document picker; true offers the general attachment types, false offers
		 * only JPEG, PNG, WebP images and MP4 video.
		 */
		private void select(boolean files) {
			if (!isAdded() || getActivity() == null || !isResumed() || !current() || requesting) return;
			var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, files ? ChatAttachmentMimeTypes.files() : new String[]{"image/jpeg", "image/png", "image/webp", "video/mp4"});
			int code = files ? FILE : PHOTO;
			try {
				startActivityForResult(intent, code);
			} catch (ActivityNotFoundException failure) {
				state.setText("系统文件选择器暂不能打开。");
			}
		}

		private void capturePhoto() {
			// Without camera permission the action is remembered and retried from
			// onRequestPermissionsResult once it is granted.
			if (!selectedEntry(generation)) return;
			if (host().runtime().rtc.active()) {
				state.setText("请先结束当前通话，再拍摄图片。");
				return;
			}
			if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				pendingCameraAction = PHOTO_CAPTURE;
				requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
				return;
			}
			try {
				// The capture goes into a new temp file under the cache directory; the camera app
				// writes to it through a FileProvider URI with read and write grants.
				var directory = new File(getActivity().getCacheDir(), "chat_camera");
				if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
				cameraOutput = File.createTempFile("capture_", ".jpg", directory);
				// Share the temporary capture file with the camera app through FileProvider.
				Uri output = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".chatcapture", cameraOutput);
				var intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// Setting ClipData lets the URI grant flags reach the EXTRA_OUTPUT URI, which is
				// not covered by the intent data.
				intent.setClipData(ClipData.newRawUri("camera", output));
				startActivityForResult(intent, PHOTO_CAPTURE);
			} catch (Exception failure) {
				// Any failure removes the temp file and clears the field, so onActivityResult has
				// nothing stale to read.
				if (cameraOutput != null) cameraOutput.delete();
				cameraOutput = null;
				state.setText("相机暂不能打开，可选择本机图片。");
			}
		}

		private void selectVideo() {
			if (!selectedEntry(generation)) return;
			try {
				startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("video/*"), VIDEO);
			} catch (ActivityNotFoundException failure) {
				state.setText("系统文件选择器暂不能打开。");
			}
		}

		/**
		 * Asks the system camera for a video; a missing permission first shows an explanation
		 * dialog and only its positive button requests it.
		 */
		private void captureVideo() {
			if (!selectedEntry(generation)) return;
			if (host().runtime().rtc.active()) {
				state.setText("请先结束当前通话，再拍摄聊天视频。");
				return;
			}
			if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				int taskGeneration = generation;
				captureDialog = new AlertDialog.Builder(getActivity())
					.setTitle("拍摄视频").setMessage("使用已有相机权限打开系统相机；录好后先在本机预览，确认发送后才上传。")
					.setNegativeButton("取消", null)
					.setPositiveButton("继续", (dialog, which) -> {
						captureDialog = null;
						if (selectedEntry(taskGeneration)) {
							pendingCameraAction = CAPTURE;
							requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
						}
					}).create();
				captureDialog.show();
				PageTheme.dialog(captureDialog);
				return;
			}
			try {
				// Limits handed to the camera app: 120 seconds, 100 MiB (104,857,600 bytes), and
				// quality 1, the high-quality setting.
				var intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
					.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120)
					.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 100L * 1024 * 1024)
					.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				startActivityForResult(intent, CAPTURE);
			} catch (ActivityNotFoundException | SecurityException failure) {
				state.setText("系统相机暂不能拍摄，可使用“选择视频”读取本机原文件。");
			}
		}

		@Override
		public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
			super.onRequestPermissionsResult(code, permissions, results);
			// Ignores other request codes and results arriving after the page was unbound or its
			// views were cleared.
			if (code != CAMERA_PERMISSION || !current() || !isAdded() || state == null) return;
			int action = pendingCameraAction;
			pendingCameraAction = 0;
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				int taskGeneration = generation;
				// The retried capture is posted to run after this callback returns, and only if
				// the page is still resumed on the same generation.
				content.post(() -> {
					if (!selectedEntry(taskGeneration)) return;
					if (action == PHOTO_CAPTURE) capturePhoto();
					else if (action == CAPTURE) captureVideo();
					else state.setText("相机权限已允许，可以拍摄。");
				});
			} else {
				state.setText("未允许相机，仍可从相册选择图片或视频。");
			}
		}

		/**
		 * Stores the bytes as a draft; if the store cannot tell whether the add finished, a
		 * pending draft with the original key is resumed instead, otherwise the failure is
		 * rethrown.
		 */
		private ChatMediaDraftStore.Draft storeSelected(String type, String mime, int millis, byte[] bytes) throws Exception {
			try {
				return store.add(type, mime, millis, bytes);
			} catch (ChatMediaDraftStore.AddOutcomeUnknown unknown) {
				// The add may still have completed; recover it from the pending drafts by its original key.
				var recoveryJournal = new ChatMediaSendJournal(appContext, ownerSessions, conv, target);
				for (var pending : store.pendingDraftsForRecovery()) if (pending.key.equals(unknown.originalKey)) return recoveryJournal.resumePendingLocal(store, pending);
				throw unknown;
			}
		}

		@Override
		public void onActivityResult(int code, int result, Intent data) {
			super.onActivityResult(code, result, data);
			if (code == PHOTO_CAPTURE) {
				// The field is taken and cleared at once, so each capture file is handled once and
				// deleted on every path.
				var output = cameraOutput;
				cameraOutput = null;
				if (result != Activity.RESULT_OK || output == null || !current()) {
					if (output != null) output.delete();
					state.setText("已取消拍摄，没有发送。");
					return;
				}
				task(() -> {
					try {
						// Reads at most 32 MiB (33,554,432 bytes) of the capture, re-encodes it,
						// and stores the prepared bytes with the probed image MIME type.
						byte[] raw = ChatAlbumSelection.readSelected(new FileInputStream(output), 32 * 1024 * 1024), prepared = null;
						try {
							prepared = ChatImagePreparation.prepare(raw);
							return storeSelected("image", LocalChatMediaProbe.image(prepared), 0, prepared);
						} finally { if (raw != null) Arrays.fill(raw, (byte)0); if (prepared != null) Arrays.fill(prepared, (byte)0); output.delete(); }
					} catch (Throwable failure) { output.delete(); throw failure; }
				}, produced -> image(((ChatMediaDraftStore.Draft) produced).key));
				return;
			}
			// Only the four picker and capture codes are handled below; any other code is left to
			// the base class.
			if (code != PHOTO && code != FILE && code != VIDEO && code != CAPTURE) return;
			if (result != Activity.RESULT_OK) {
				if (current() && state != null) state.setText("已取消选择或拍摄，没有上传或发送。");
				return;
			}
			if (data == null || data.getData() == null || !bind()) {
				if (current() && state != null) state.setText("系统没有返回可读取的原文件，可重新选择视频。");
				return;
			}
			var source = data.getData();
			// Only content URIs from the system picker or camera are read; file or other schemes
			// are refused.
			if (!"content".equals(source.getScheme())) {
				state.setText("请选择系统文件选择器中的本机附件。");
				return;
			}
			// Video is prepared from the granted URI; other content is read as bytes.
			task(() -> {
				// A source counts as video when it came from the video picker or camera, or the
				// resolver reports a video/ type; String.valueOf turns a null type into "null",
				// which is never video. Non-video content is read up to 32 MiB for the photo
				// picker and 50 MiB for the file picker.
				byte[] raw = code == VIDEO || code == CAPTURE || String.valueOf(appContext.getContentResolver().getType(source)).startsWith("video/")
					? ChatVideoPreparation.prepare(appContext, source, this::current)
					: ChatAlbumSelection.readSelected(appContext.getContentResolver()
						.openInputStream(source), code == PHOTO ? 32 * 1024 * 1024 : 50 * 1024 * 1024);
				try {
					// A non-video item from the photo picker is passed through album preparation,
					// which supplies the draft type, MIME type and duration; the prepared result
					// is closed after storing.
					if (code == PHOTO && !String.valueOf(appContext.getContentResolver().getType(source)).startsWith("video/")) {
						try (var selected = ChatAlbumSelection.prepare(raw)) {
							if (!current()) throw new IOException("当前登录已变化，请重新选择。");
							return storeSelected(selected.type, selected.mime, selected.durationMillis, selected.bytes);
						}
					}
					String mime, type; int millis;
					if (code == VIDEO || code == CAPTURE || String.valueOf(appContext.getContentResolver().getType(source)).startsWith("video/")) {
						var video = LocalChatMediaProbe.video(raw);
						type = "video"; mime = "video/mp4"; millis = video.durationMillis;
					}
					else {
						// Otherwise the bytes are probed: images first; for the file picker a
						// failed image probe tries voice, then video, and the last probe's failure
						// ends the task; for other codes a non-image is rejected.
						try { mime = LocalChatMediaProbe.image(raw); type = "image"; millis = 0; }
						catch (Exception imageFailure) {
							// A chosen file may also be audio or video; try each probe in turn.
							if (code == FILE) {
								try { millis = LocalChatMediaProbe.voice(raw); mime = "audio/mp4"; type = "voice"; }
								catch (Exception voiceFailure) {
									var video = LocalChatMediaProbe.video(raw);
									type = "video"; mime = "video/mp4"; millis = video.durationMillis;
								}
							}
							else { throw new IOException("所选内容不是可读取的图片。"); }
						}
					}
					// The owner is checked again after the slow probing, right before the draft is
					// written.
					if (!current()) throw new IOException("当前登录已变化，请重新选择。");
					return storeSelected(type, mime, millis, raw);
				} finally { Arrays.fill(raw, (byte)0); }
			}, item -> { var draft = (ChatMediaDraftStore.Draft)item; if (draft.type.equals("image")) image(draft.key); else if (draft.type.equals("video")) video(draft.key); else voice(draft.key); });
		}

		@Override
		public void onResume() {
			super.onResume();
			// Resume reloads the list only when the views exist, the page is bound and no task is
			// running.
			if (content == null || store == null || !current() || requesting) return;
			load();
			// An "_open_action" argument of camera, video, file or photo opens that source once,
			// posted so it runs after the layout is rebuilt.
			String action = scope().getString("_open_action", "");
			if (dispatched || action.isEmpty()) return;
			dispatched = true;
			content.post(() -> {
				if (!selectedEntry(generation)) return;
				if (action.equals("camera")) capturePhoto();
				else if (action.equals("video")) selectVideo();
				else if (action.equals("file")) select(true);
				else if (action.equals("photo")) select(false);
			});
		}
	}

	/** Preview of a local image draft before sending. */
	public static class Image extends Scoped {
		/**
		 * Request code for the create-document result that writes the image to a chosen location.
		 */
		private static final int SAVE = 371;
		ImageView preview;
		Bitmap bitmap;
		String selected;

		@Override
		void taskFailure(String message) {
			AttachmentRecovery.pick(this, "image", "无法读取这张图片，可以从相册重新选择");
		}

		@Override
		protected String title() {
			return "图片";
		}

		@Override
		protected void load() {
			clear();
			if (!bind()) return;
			// The draft key comes from the arguments; an empty key means no image was passed in.
			selected = scope().getString("draft_key", "");
			if (selected.isEmpty()) {
				AttachmentRecovery.pick(this, "image", "尚未选择图片");
				return;
			}
			preview = new ImageView(getActivity());
			preview.setContentDescription("本人选中的原图片");
			preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ui.add(content, preview, 300);
			// Send only the image this page was opened with.
			String authenticatedTarget = selected;
			var send = ui.button("发送图片", true, () -> {
				if (!current() || !isAdded() || !isResumed() || !authenticatedTarget.equals(selected)) return;
				String peer = scope().getString("peer_name", "当前会话");
				if (!host().runtime().mediaSends.submit(conv, Long.parseLong(target), "image", authenticatedTarget, () -> {
					if (current() && isAdded() && isResumed()) host().returnFromAttachment(conv, Long.parseLong(target), peer);
				})) state.setText("图片暂未发送，请重新打开当前会话");
			});
			// Sending stays disabled until the preview has been decoded, so only a draft that was
			// read and probed can be sent.
			send.setEnabled(false);
			ui.add(content, send, 48);
			task(() -> {
				// A draft still pending recovery is resumed under its key before it is read.
				for (var pending : store.pendingDraftsForRecovery()) if (selected.equals(pending.key)) { new ChatMediaSendJournal(appContext, ownerSessions, conv, target).resumePendingLocal(store, pending); break; }
				byte[] raw = store.read(selected);
				try {
					LocalChatMediaProbe.image(raw);
					var bounds = new BitmapFactory.Options();
					// First pass reads only the dimensions, to choose a sample size before the
					// full decode.
					bounds.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
					var options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					while ((long) (bounds.outWidth / options.inSampleSize) * (bounds.outHeight / options.inSampleSize) > 2_000_000L) options.inSampleSize *= 2;
					var decoded = BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
					if (decoded == null) throw new IOException("图片暂不能显示");
					return decoded;
				} finally { Arrays.fill(raw, (byte) 0); }
			}, result -> {
				// Frees any earlier preview bitmap before the new one replaces it.
				if (bitmap != null) bitmap.recycle();
				bitmap = (Bitmap) result;
				preview.setImageBitmap(bitmap);
				send.setEnabled(true);
			});
		}

		/**
		 * Finds the current image draft, picks an extension from its MIME type (PNG, WebP,
		 * otherwise .jpg) and opens a create-document picker with a time-stamped file name.
		 */
		private void save() {
			if (!current()) return;
			try {
				ChatMediaDraftStore.Draft draft = null;
				for (var candidate : store.drafts()) if (candidate.key.equals(selected) && candidate.type.equals("image")) draft = candidate;
				// A draft that is missing or not an image goes to the same error message as a
				// failed picker launch.
				if (draft == null) throw new IOException();
				var extension = draft.mime.equals("image/png") ? ".png" : draft.mime.equals("image/webp") ? ".webp" : ".jpg";
				startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
					.addCategory(Intent.CATEGORY_OPENABLE)
					.setType(draft.mime)
					.putExtra(Intent.EXTRA_TITLE, "热爱图片_" + System.currentTimeMillis() + extension), SAVE);
			} catch (Exception failure) {
				state.setText("保存位置暂不能打开，请重试。");
			}
		}

		@Override
		public void onActivityResult(int code, int result, Intent data) {
			super.onActivityResult(code, result, data);
			// Cancellation, a missing URI or a changed owner ends here without a message.
			if (code != SAVE || result != Activity.RESULT_OK || data == null || data.getData() == null || !current()) return;
			var destination = data.getData();
			if (!"content".equals(destination.getScheme())) {
				state.setText("保存位置无效");
				return;
			}
			task(() -> {
				byte[] raw = store.read(selected);
				try {
					if (!current()) throw new IOException("当前登录已变化，没有保存图片。");
					// Mode "w" opens the chosen document for writing; the draft bytes are written
					// whole and then zero-filled.
					try (var output = appContext.getContentResolver().openOutputStream(destination, "w")) {
						if (output == null) throw new IOException("保存位置不能写入");
						output.write(raw);
						output.flush();
					}
				} finally { Arrays.fill(raw, (byte) 0); }
				return null;
			}, done -> {
				Toast.makeText(getActivity(), "图片已保存到所选位置。", Toast.LENGTH_SHORT).show();
				// Reloading rebuilds the page after the save.
				load();
			});
		}

		@Override
		public void onResume() {
			super.onResume();
			// Reloads only when no bitmap is held, such as after onStop freed it.
			if (content != null && store != null && current() && bitmap == null && !requesting) load();
		}

		@Override
		public void onStop() {
			// Clear the View's Bitmap reference before releasing its backing memory.
			if (preview != null) preview.setImageDrawable(null);
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			super.onStop();
		}
	}

	/** Local voice recording, preview and sending. */
	public static final class Voice extends Scoped {
		/**
		 * Main-thread handler that drives the elapsed-time display; its callbacks are cleared
		 * whenever recording finishes or is cancelled.
		 */
		private final Handler tick = new Handler(Looper.getMainLooper());
		LocalVoiceRecorder recorder;
		/**
		 * Playback source and player exist only while a preview plays; both are set together in
		 * play and cleared in stopPlayback.
		 */
		MemoryMediaSource playback;
		MediaPlayer player;
		String selected = "";
		Button listen, sendVoice;
		TextView hold, recordHint, elapsed;
		/**
		 * Set after a touch release already finished the recording, so the click that follows does
		 * not start a new one.
		 */
		boolean suppressTouchClick;

		private final Runnable update = new Runnable() {
			@Override
			public void run() {
				if (recorder == null || !recorder.active() || elapsed == null) return;
				int millis = recorder.elapsedMillis();
				elapsed.setText(time(millis));
				// Recording stops by itself at 119,500 ms, half a second before the 120 s mark;
				// until then the display refreshes every 100 ms.
				if (millis >= 119_500) finishRecording();
				else tick.postDelayed(this, 100);
			}
		};

		@Override
		protected String title() {
			return "语音消息";
		}

		@Override
		protected void load() {
			clear();
			if (!bind()) return;
			// The draft key is read from the arguments, where finishRecording stores a new
			// recording's key, so a rebuilt page keeps it.
			selected = scope().getString("draft_key", "");
			state.setText("");
			var body = ui.col();
			body.setGravity(Gravity.CENTER);
			ui.gap(body, 28);
			hold = ui.icon("mic", 36, 0xFFD6D6D6);
			hold.setGravity(Gravity.CENTER);
			hold.setBackground(ui.bg(0xFF242424, 28, false));
			hold.setContentDescription("按住录音松开保存");
			// The click path toggles start and stop for clicks not handled as a press and release;
			// after a release the touch listener has already finished, so the flag is consumed
			// instead.
			hold.setOnClickListener(view -> {
				if (suppressTouchClick) { suppressTouchClick = false; return; }
				if (recorder != null && recorder.active()) finishRecording(); else begin();
			});
			hold.setOnTouchListener((view, event) -> {
				// Press starts and release finishes; the release then calls performClick for
				// accessibility, and a cancelled gesture discards the recording. Returning true
				// consumes every event.
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { begin(); return true; }
				if (event.getActionMasked() == MotionEvent.ACTION_UP) { finishRecording(); suppressTouchClick = true; view.performClick(); return true; }
				if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) cancelRecording();
				return true;
			});
			LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(ui.d(88), ui.d(88));
			wrap.gravity = Gravity.CENTER_HORIZONTAL;
			body.addView(hold, wrap);
			ui.gap(body, 12);
			recordHint = ui.text("按住录音", 14, 0xFF909090, false);
			recordHint.setGravity(Gravity.CENTER);
			ui.add(body, recordHint, 32);
			ui.gap(body, 28);
			elapsed = ui.text("00:00", 32, 0xFFD6D6D6, false);
			elapsed.setGravity(Gravity.CENTER);
			ui.add(body, elapsed, 72);
			ui.add(content, body, LinearLayout.LayoutParams.WRAP_CONTENT);
			ui.gap(content, 28);
			listen = ui.button("试听录音", false, this::play);
			ui.add(content, listen, 48);
			ui.gap(content, 12);
			sendVoice = ui.button("发送这段语音", true, () -> {
				// Sending is ignored while recording, while a call is active, during a task, or
				// when no draft is selected.
				if (!isAdded() || getActivity() == null || !isResumed() || !current() || requesting || selected.isEmpty() || (recorder != null && recorder.active()) || host().runtime().rtc.active()) return;
				String expectedTarget = selected;
				// Stops any preview before the draft is sent.
				stopPlayback();
				try {
					boolean present = false;
					for (var item : store.drafts()) if (item.key.equals(expectedTarget) && item.type.equals("voice")) present = true;
					// Re-check that the draft still exists and belongs to the current session before sending.
					if (!present || !current() || !expectedTarget.equals(selected)) throw new IOException();
					String peerName = scope().getString("peer_name", "当前会话");
					// A missing draft, changed owner or refused submission all go to the recovery
					// page offering a new recording.
					if (!host().runtime().mediaSends.submit(conv, Long.parseLong(target), "voice", expectedTarget, () -> { if (current() && isAdded() && isResumed()) host().returnFromAttachment(conv, Long.parseLong(target), peerName); })) throw new IOException();
				} catch (Exception ignored) {
					AttachmentRecovery.pick(this, "voice", "无法读取这段录音，可以重新录制");
				}
			});
			// The send button is enabled only when a draft key was passed in or saved.
			sendVoice.setEnabled(!selected.isEmpty());
			ui.add(content, sendVoice, 48);
			ui.gap(content, 12);
			ui.add(content, ui.button("保留并返回", false, () -> getFragmentManager().popBackStack()), 48);
			if (!selected.isEmpty()) {
				try {
					// Shows the saved length of the selected voice draft; a draft of another type
					// leaves the 00:00 default.
					for (var draft : store.drafts()) if (draft.key.equals(selected) && draft.type.equals("voice")) { elapsed.setText(time(draft.durationMillis)); break; }
				} catch (Exception ignored) {
					state.setText("本机录音暂不能读取");
				}
			}
		}

		private static String time(int millis) {
			// Formats as minutes and seconds, e.g. 125,000 ms gives 02:05; minutes are not capped.
			return String.format(Locale.ROOT, "%02d:%02d", millis / 60000, (millis / 1000) % 60);
		}

		/**
		 * Starts a recording unless a task, another recording, a call or a preview is running;
		 * with no microphone permission it asks first, and the user must press again once it is
		 * granted.
		 */
		private void begin() {
			if (!current() || requesting) return;
			if (recorder != null && recorder.active()) return;
			if (host().runtime().rtc.active()) {
				state.setText("请先结束当前通话，再录制聊天语音。");
				return;
			}
			if (player != null) {
				state.setText("请先停止试听，再录制新语音。");
				return;
			}
			if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				new AlertDialog.Builder(getActivity())
					.setTitle("录音权限")
					.setMessage("允许麦克风后，仅在本人按住录音期间采集声音。")
					.setNegativeButton("暂不允许", null)
					.setPositiveButton("继续选择", (dialog, which) -> requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 381))
					.show();
				return;
			}
			stopPlayback();
			try {
				// The recorder works on a file named by the owner's uid under the app's files
				// directory.
				recorder = new LocalVoiceRecorder(new File(new File(getActivity().getFilesDir(), "native_voice_recording"), owner.stamp.uid));
				recorder.start();
				awake(true);
				recordHint.setText("松开保存录音");
				listen.setEnabled(false);
				state.setText("");
				// Starts the 100 ms elapsed-time loop.
				tick.post(update);
			} catch (Exception failure) {
				// Releases anything partly started and restores the idle controls.
				cancelRecording();
				state.setText("录音未能开始，请核对麦克风权限和设备状态。");
			}
		}

		private void finishRecording() {
			// Callbacks are cleared first so the timer loop cannot call this again; the recorder
			// field is cleared before the task starts, so a second call, such as a release after
			// the automatic stop, returns early.
			tick.removeCallbacksAndMessages(null);
			if (recorder == null || !recorder.active()) return;
			var active = recorder;
			recorder = null;
			awake(false);
			recordHint.setText("按住录音");
			// Encode and persist off the UI thread.
			task(() -> { try (var recording = active.finish()) {
				if (!current()) throw new IOException("当前登录已变化，录音没有加入新账号。");
				return store.add("voice", "audio/mp4", recording.durationMillis, recording.bytes);
			} finally { active.close(); } }, item -> {
					var draft = (ChatMediaDraftStore.Draft) item;
					selected = draft.key;
					// The new key is written back to the arguments so a reload shows this
					// recording.
					scope().putString("draft_key", selected);
					elapsed.setText(time(draft.durationMillis));
					idleVoice();
					if (sendVoice != null) sendVoice.setEnabled(true);
					state.setText("录音已保存在本机，可试听。");
				});
		}
		/**
		 * Keeps the screen on while recording; when recording ends the flag is cleared only if no
		 * call is active.
		 */
		private void awake(boolean recording) {
			if (getActivity() == null) return;
			if (recording) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Keep the screen on while a call is still active.
			else if (!host().runtime().rtc.active()) getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		/**
		 * Drops the recording without storing it and restores the idle controls.
		 */
		private void cancelRecording() {
			awake(false);
			tick.removeCallbacksAndMessages(null);
			if (recorder != null) { recorder.close(); recorder = null; }
			idleVoice();
		}

		/**
		 * Toggles the preview: a second press while a player exists stops it. Bytes are read on
		 * the worker and played from memory on the UI thread.
		 */
		private void play() {
			if (!current() || requesting) return;
			if (recorder != null && recorder.active()) {
				state.setText("请先松开录音，再试听。");
				return;
			}
			if (player != null) {
				stopPlayback();
				return;
			}
			if (selected.isEmpty()) {
				state.setText("请先录制一段语音。");
				return;
			}
			task(() -> store.read(selected), item -> {
				byte[] raw = (byte[])item;
				try {
					playback = new MemoryMediaSource(raw);
					player = new MediaPlayer();
					hold.setEnabled(false);
					hold.setAlpha(.6f);
					// Local playback is a listening state, distinct from the capture controls.
					hold.setText(ui.icon("headphones", 36, 0xFFD6D6D6).getText());
					hold.setContentDescription("试听期间暂停录音");
					recordHint.setText("准备试听…");
					player.setDataSource(playback);
					player.setOnPreparedListener(ready -> {
						// Each listener compares the player it was given with the current field,
						// so callbacks from a released player are ignored.
						if (player != ready) return;
						if (!current()) { stopPlayback(); return; }
						ready.start();
						recordHint.setText("正在试听");
						listen.setText("停止试听");
					});
					player.setOnCompletionListener(done -> { if (player == done) stopPlayback(); });
					player.setOnErrorListener((fault, what, extra) -> {
						if (player != fault) return true;
						stopPlayback();
						state.setText("录音暂不能播放，请重新核对本机文件。");
						return true;
					});
					player.prepareAsync();
				} catch (Exception failure) {
					stopPlayback();
					state.setText("录音暂不能播放。");
				} finally {
					// The read array is zero-filled whether setup succeeded or failed.
					Arrays.fill(raw, (byte)0);
				}
			});
		}

		private void stopPlayback() {
			if (player != null) {
				try {
					// stop can throw when the player was never prepared; it is ignored so release
					// always runs.
					player.stop();
				} catch (Exception ignored) {
				}
				player.release();
				player = null;
			}
			if (playback != null) {
				playback.close();
				playback = null;
			}
			if (listen != null) listen.setText("试听录音");
			idleVoice();
		}
		private void idleVoice() {
			if (hold != null) {
				hold.setEnabled(true);
				hold.setAlpha(1f);
				hold.setText(ui.icon("mic", 36, 0xFFD6D6D6).getText());
				hold.setContentDescription("按住录音松开保存");
			}
			// The hint says record again once a draft exists.
			if (recordHint != null) recordHint.setText(selected.isEmpty() ? "按住录音" : "按住重新录音");
			if (listen != null) listen.setEnabled(true);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
			super.onRequestPermissionsResult(requestCode, permissions, results);
			// Only reports the result; recording is not started automatically.
			if (requestCode == 381 && state != null) {
				state.setText(results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED ? "已允许麦克风，请重新按住录音。" : "未允许麦克风，没有录制声音。");
			}
		}

		@Override
		public void onStop() {
			// Stop recording and playback once the page leaves the screen.
			cancelRecording();
			stopPlayback();
			super.onStop();
		}
	}

	/** Binds a page to the signed-in owner and one conversation's local drafts. */
	private abstract static class Scoped extends DetailScreen {
		/**
		 * Set by bind on its first success and reused afterwards; store stays null until then.
		 */
		Context appContext;
		String conv;
		boolean invalid;
		SessionManager.Capture owner;
		SessionManager ownerSessions;
		ChatMediaDraftStore store;
		String target;
		/**
		 * One worker thread, so tasks run one at a time in submission order; it is shut down in
		 * onDestroy.
		 */
		final ExecutorService io = Executors.newSingleThreadExecutor();
		final Handler main = new Handler(Looper.getMainLooper());

		boolean bind() {
			// Returns false when the owner check fails; a page already bound only reports whether
			// its owner is still current.
			if (!AttachmentRecovery.owner(this)) return false;
			if (store != null) return current();
			try {
				ownerSessions = host().runtime().sessions;
				appContext = host().runtime().storageContext().getApplicationContext();
				owner = ownerSessions.capture();
				if (owner == null) throw new IOException();
				conv = scope().getString("conv_type", "");
				target = scope().getString("target_id", "");
				// The store is keyed by the owner's uid and the conversation type and target from
				// the arguments, so drafts never cross accounts or chats.
				store = new ChatMediaDraftStore(host().runtime().storageContext(), owner.stamp.uid, conv, target);
				return true;
			} catch (Exception failure) {
				AttachmentRecovery.list(this, "此会话无法打开，请重新选择会话");
				// Marks the page as unusable after sending the user back to the conversation list.
				invalid = true;
				return false;
			}
		}

		/**
		 * True only while the owner captured at bind time is still the current session.
		 */
		boolean current() {
			var captured = owner;
			if (captured == null) return false;
			var sessions = ownerSessions;
			return sessions != null && sessions.current(captured);
		}

		void task(Work work, Done done) {
			// Each new task bumps the generation, so only the latest task's result is applied and
			// earlier ones become stale.
			int taskGeneration = ++generation;
			requesting = true;
			state.setText("正在处理本机附件…");
			io.execute(() -> {
				Object result;
				String failure;
				try {
					// If the owner changed before the work starts, the task ends without posting a
					// result.
					if (!current()) return;
					result = work.run();
					failure = "";
				} catch (Exception error) {
					// Only an IOException's own message is shown; other failures get a generic
					// message.
					failure = error instanceof IOException && error.getMessage() != null ? error.getMessage() : "本机附件暂不能完整处理，请重试。";
					result = null;
				}
				Object produced = result;
				String message = failure;
				main.post(() -> {
					// The result is applied only if the page is attached, the owner is unchanged
					// and no newer task or stop has bumped the generation.
					if (isAdded() && current() && taskGeneration == generation) {
						requesting = false;
						if (!message.isEmpty()) { taskFailure(message); return; }
						state.setText("");
						done.accept(produced);
						return;
					}
					// A stale result is dropped: wipe its bytes and free its bitmap.
					if (produced instanceof byte[]) Arrays.fill((byte[]) produced, (byte) 0);
					if (produced instanceof Bitmap) ((Bitmap) produced).recycle();
				});
			});
		}

		void taskFailure(String message) {
			state.setText(message);
		}

		/**
		 * Scope for the next page: owner uid, conversation type, target and peer name, to which
		 * callers add a draft key.
		 */
		Bundle mediaScope() {
			Bundle bundle = new Bundle();
			bundle.putString("_media_owner", owner.stamp.uid);
			bundle.putString("conv_type", conv);
			bundle.putString("target_id", target);
			bundle.putString("peer_name", scope().getString("peer_name", "当前会话"));
			return bundle;
		}

		void image(String key) {
			Bundle bundle = mediaScope();
			bundle.putString("draft_key", key);
			host().openDetail("image-viewer", bundle);
		}

		void video(String key) {
			Bundle bundle = mediaScope();
			bundle.putString("draft_key", key);
			host().openDetail("chat-video-send", bundle);
		}

		void voice(String key) {
			Bundle bundle = mediaScope();
			if (key != null) bundle.putString("draft_key", key);
			host().openDetail("voice-record", bundle);
		}

		@Override
		public void onDestroy() {
			// Interrupts any running task; results that still arrive are dropped because the page
			// is no longer added.
			io.shutdownNow();
			super.onDestroy();
		}

		@Override
		public void onStop() {
			// Bumping the generation makes results of tasks still running be discarded, and
			// clearing requesting lets a resumed page act again.
			generation++;
			requesting = false;
			super.onStop();
		}

		interface Work {
			Object run() throws Exception;
		}

		interface Done {
			void accept(Object result);
		}
	}

}
