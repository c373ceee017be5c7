/*
 * One-method callback interface; implementers answer onNativeBack with a boolean.
 */
package com.miretia.nativev3.ui;

public interface NativeBackGuard {
    boolean onNativeBack();
}
