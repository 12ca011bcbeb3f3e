package com.torlelin.device.wp;

/**
 * What the manifest of a Windows Phone package (XAP or APPX) tells of the application: its title,
 * product id (without braces) and version.
 */
public class AppManifest {

	private String title;
	private String productId;
	private String version;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
