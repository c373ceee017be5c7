/*
 * Video variant of SelectedMediaSendCoordinator: it passes the kind "video" to the base
 * constructor and, as its check on selected bytes, opens a LocalVideoFd over them with the
 * selected duration and closes it at once.
 */
package com.miretia.nativev3.im;

import android.content.Context;

import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountOutbox;

import java.io.IOException;
import java.util.concurrent.Executor;

public final class VideoSendCoordinator extends SelectedMediaSendCoordinator {

	private final Context context;

	public VideoSendCoordinator(
		Context context,
		SessionManager sessions,
		ChatMediaDraftStore drafts,
		ChatMediaSendJournal journal,
		ChatMediaUploadClient uploads,
		NewImRepository rest,
		OriginalMessageReadRepository originals,
		AccountOutbox outbox,
		String accountId,
		String token,
		String sessionId,
		Runnable changed,
		Executor worker
	) throws Exception {
		super(sessions, drafts, journal, uploads, rest, originals, outbox, accountId, token, sessionId, changed, worker, "video");
		this.context = context.getApplicationContext();
	}

	@Override
	protected void validateSelectedBytes(byte[] bytes) throws Exception {
		// Any exception from inspect propagates out of this check, and a descriptor that is
		// already closed is treated as a failure too.
		try (LocalVideoFd local = LocalVideoFd.inspect(context, bytes, selectedDurationMillis())) {
			if (local.closed()) throw new IOException("Original video FD unavailable");
		}
	}
}
