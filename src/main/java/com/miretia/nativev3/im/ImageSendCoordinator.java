/*
 * Specializes SelectedMediaSendCoordinator for images by passing every constructor argument
 * through unchanged.
 */
package com.miretia.nativev3.im;

import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.storage.AccountOutbox;

import java.util.concurrent.Executor;

public final class ImageSendCoordinator extends SelectedMediaSendCoordinator{
    public ImageSendCoordinator(SessionManager sessions,ChatMediaDraftStore drafts,
                                ChatMediaSendJournal journal,ChatMediaUploadClient upload,
                                NewImRepository messages,OriginalMessageReadRepository receipts,
                                AccountOutbox outbox,String accountKey,String drafts_,String diagnostics,
                                Runnable changed,Executor executor)throws Exception{
        // The trailing "image" argument fixes the media kind; all sending behaviour comes from the
        // superclass.
        super(sessions,drafts,journal,upload,messages,receipts,outbox,
                accountKey,drafts_,diagnostics,changed,executor,"image");
    }
}
