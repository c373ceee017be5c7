/*
 * Declares an empty final class with no members or behavior.
 */
package com.miretia.nativev3.advisor;

public final /* synthetic */ class AdvisorOperation$Intent$$ExternalSyntheticBackportWithForwarding0 {
}
