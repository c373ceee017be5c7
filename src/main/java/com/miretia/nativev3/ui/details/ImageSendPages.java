/*
 * Builds the chat-image-send page as a Send fragment, a ChatMediaPages.Image subclass, with a copy
 * of the input bundle or an empty one; any other id returns null.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;

public final class ImageSendPages{ private ImageSendPages(){}
    public static Fragment create(String id,Bundle input){if(!"chat-image-send".equals(id))return null; Send page=new Send(); page.setArguments(input==null?new Bundle():new Bundle(input)); return page;}
    public static final class Send extends ChatMediaPages.Image{}
}
