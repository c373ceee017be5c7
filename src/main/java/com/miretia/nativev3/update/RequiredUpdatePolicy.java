package com.miretia.nativev3.update;

/** A release is accepted when it is newer than the installed build and reaches the required minimum. */
public final class RequiredUpdatePolicy {
    private RequiredUpdatePolicy() {}

    public static boolean accepts(long installed, long minimum, long version) {
        return version > installed && version >= minimum;
    }
}
