/*
 * Subclasses the AndroidX FileProvider without changes, so it gets its own class name.
 */
package com.miretia.nativev3.market;

import androidx.core.content.FileProvider;

public final class AiMarketFileProvider extends FileProvider { }
