package com.didi.dimina.api.media

/**
 * Runs decoder-sensitive work on the decoder thread and always settles the caller.
 * If the record disappears before work runs, or the decoder stops before executing
 * the Runnable, the caller receives an explicit failure instead of waiting forever.
 */
internal fun <T : Any> postVideoDecoderControl(
    isRemoved: () -> Boolean,
    post: (Runnable) -> Boolean,
    settle: (Result<T>) -> Unit,
    action: () -> T
) {
    // A removal that happens before posting fails at once, so the decoder thread is never asked to
    // run the work.
    if (isRemoved()) {
        settle(Result.failure(IllegalStateException("decoder removed")))
        return
    }
    val accepted = post(Runnable {
        settle(runCatching {
            // Checked again because the record can be removed between posting and running.
            if (isRemoved()) throw IllegalStateException("decoder removed")
            action()
        })
    })
    // A rejected post means the Runnable never runs, so the caller is settled here.
    if (!accepted) {
        settle(Result.failure(IllegalStateException("decoder removed or decoder thread stopped")))
    }
}
