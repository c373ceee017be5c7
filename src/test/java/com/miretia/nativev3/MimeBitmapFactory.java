package com.miretia.nativev3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Robolectric's legacy graphics read an image's bounds but leave outMimeType unset; this shadow
 * fills it from the bytes' signature (PNG or JPEG), as the platform decoder does. Tests that
 * check image types name it in @Config(shadows).
 */
@Implements(BitmapFactory.class)
public class MimeBitmapFactory extends ShadowBitmapFactory {
	@Implementation
	protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options options) {
		Bitmap bitmap = ShadowBitmapFactory.decodeByteArray(data, offset, length, options);
		if (options != null && options.outWidth > 0 && length > 3) {
			options.outMimeType = data[offset] == (byte) 0x89 && data[offset + 1] == 'P' ? "image/png"
					: data[offset] == (byte) 0xff && data[offset + 1] == (byte) 0xd8 ? "image/jpeg" : null;
		}
		return bitmap;
	}

	/** A real PNG of the given size. */
	public static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
		return out.toByteArray();
	}
}
