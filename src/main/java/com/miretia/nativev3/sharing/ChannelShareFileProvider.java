/*
 * An unchanged FileProvider subclass, registrable as its own provider.
 */
package com.miretia.nativev3.sharing;

import androidx.core.content.FileProvider;

public final class ChannelShareFileProvider extends FileProvider {}
