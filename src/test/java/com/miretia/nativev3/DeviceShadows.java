package com.miretia.nativev3;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** Device behaviour Robolectric's default shadows lack, for tests whose code relies on it (name them in @Config shadows). */
public final class DeviceShadows {
	private DeviceShadows() {}

	/** A real PNG of the given size. */
	public static byte[] png(int width, int height) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", out);
		return out.toByteArray();
	}

	/** Decoding a byte array reports the image's MIME type, as on a device (the legacy shadow only does so for streams). */
	@Implements(BitmapFactory.class)
	public static class ImageBytes extends ShadowBitmapFactory {
		@Implementation
		protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options options) {
			return decodeStream(new ByteArrayInputStream(data, offset, length), null, options);
		}
	}

	/**
	 * A directory can be opened read-only and fstat-ed, as code does to fsync it (Robolectric opens files only).
	 * Shadows the static Os calls, so no shadow instance outlives the test class.
	 */
	@Implements(Os.class)
	public static class Directories {
		private static final Map<FileDescriptor, String> OPEN = Collections.synchronizedMap(new WeakHashMap<>());

		@Implementation
		protected static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
			if (!new File(path).isDirectory()) return reflector(Real.class).open(path, flags, mode);
			FileDescriptor directory = new FileDescriptor();
			OPEN.put(directory, path);
			return directory;
		}

		@Implementation
		protected static StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
			String directory = OPEN.get(descriptor);
			return directory != null ? Os.stat(directory) : reflector(Real.class).fstat(descriptor);
		}

		@ForType(Os.class)
		interface Real {
			@Static @Direct FileDescriptor open(String path, int flags, int mode);
			@Static @Direct StructStat fstat(FileDescriptor descriptor);
		}
	}
}
