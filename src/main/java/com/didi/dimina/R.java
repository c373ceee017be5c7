package com.didi.dimina;

public final class R {

	private R() {
	}

	public static final class drawable {
		public static int ic_error = 0x7f0800fd;
		public static int ic_success = 0x7f08010c;

		private drawable() {
		}
	}

	public static final class style {
		public static int Theme_DiminaAndroid = 0x7f12022e;

		private style() {
		}
	}

	public static final class xml {
		public static int file_paths = 0x7f140002;

		private xml() {
		}
	}
}
