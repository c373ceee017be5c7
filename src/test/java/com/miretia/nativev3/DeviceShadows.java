package com.miretia.nativev3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.system.ErrnoException;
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
import org.robolectric.shadows.ShadowLinux;

/** Device behaviour Robolectric's default shadows lack, for tests whose code relies on it (name them in @Config shadows). */
public final class DeviceShadows {
	private DeviceShadows() {}

	/** Decoding a byte array reports the image's MIME type, as on a device (the legacy shadow only does so for streams). */
	@Implements(BitmapFactory.class)
	public static class ImageBytes extends ShadowBitmapFactory {
		@Implementation
		protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options options) {
			return decodeStream(new ByteArrayInputStream(data, offset, length), null, options);
		}
	}

	/** A directory can be opened read-only and fstat-ed, as code does to fsync it (the shadow opens files only). */
	@Implements(className = "libcore.io.Linux")
	public static class Directories extends ShadowLinux {
		private static final Map<FileDescriptor, String> OPEN = Collections.synchronizedMap(new WeakHashMap<>());

		@Implementation
		protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
			if (!new File(path).isDirectory()) return super.open(path, flags, mode);
			FileDescriptor directory = new FileDescriptor();
			OPEN.put(directory, path);
			return directory;
		}

		@Implementation
		protected StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
			String directory = OPEN.get(descriptor);
			return directory != null ? stat(directory) : super.fstat(descriptor);
		}
	}
}
