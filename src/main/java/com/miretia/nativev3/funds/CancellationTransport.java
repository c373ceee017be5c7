/*
 * Declares the backend operations that the cancellation flow calls; prepare, submit, query and
 * recover report back through the callback interfaces at the end, while pending, neverDispatched
 * and abandonUnsent work directly.
 */
package com.miretia.nativev3.funds;

/** Seam between the cancellation controller and its backend. */
public interface CancellationTransport {

    CancellationContract.Owner owner();

    boolean writesAvailable();

    /**
     * Returns false unless an implementation overrides it.
     */
    default boolean retirementAvailable() {
        return false;
    }

    CancellationContract.Intent pending() throws Exception;

    void prepare(String code, Prepared callback);

    void submit(CancellationContract.Intent intent,
                boolean afterSafeTransportFailure,
                Result callback) throws Exception;

    void query(CancellationContract.Intent intent,
               Result callback);

    default void recover(CancellationContract.Intent intent,
                         boolean offline,
                         Recovery callback) {
        // When offline, the default recovery reports a fixed message and no receipt; online, it
        // delegates to query and always passes offline as false.
        if (offline) {
            callback.done(null, false,
                    "原编号关闭服务尚未接通");
            return;
        }
        query(intent, (receipt, hidden) -> callback.done(
                receipt, false, hidden));
    }

    boolean neverDispatched(
            CancellationContract.Intent intent) throws Exception;

    void abandonUnsent(
            CancellationContract.Intent intent) throws Exception;

    interface Prepared {
        void done(CancellationContract.Intent intent, String error);
    }

    interface Result {
        void done(CancellationContract.Receipt receipt, String retry);
    }

    interface Recovery {
        void done(CancellationContract.Receipt receipt,
                  boolean offline, String retry);
    }

}
