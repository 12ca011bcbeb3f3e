package com.torlelin.image;

/**
 * The name and size of the element a report image refers to.
 */
public interface ImageReference {

	String getName();

	int getWidth();

	int getHeight();

	static Builder builder() {
		return new Builder();
	}

	/**
	 * Builds a plain reference holding a copy of the given values.
	 */
	class Builder {
		private String name;
		private int width;
		private int height;

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder width(int width) {
			this.width = width;
			return this;
		}

		public Builder height(int height) {
			this.height = height;
			return this;
		}

		public ImageReference build() {
			final String n = name;
			final int w = width, h = height;
			return new ImageReference() {
				public String getName() {
					return n;
				}

				public int getWidth() {
					return w;
				}

				public int getHeight() {
					return h;
				}
			};
		}
	}
}
