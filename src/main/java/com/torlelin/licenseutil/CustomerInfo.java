package com.torlelin.licenseutil;

/**
 * Customer details given when a licence key is activated online; the product key is the licence
 * key being activated.
 */
public class CustomerInfo {

	private final String email;
	private final String firstName;
	private final String lastName;
	private final String productKey;

	public CustomerInfo(String email, String firstName, String lastName, String productKey) {
		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
		this.productKey = productKey;
	}

	public String getEmail() {
		return email;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getProductKey() {
		return productKey;
	}

	public String getLicenseKey() {
		return productKey;
	}

	/**
	 * The customer record sent to the activation server.
	 */
	public String toXml() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><customer>" + element("email", email)
				+ element("firstName", firstName) + element("lastName", lastName) + "</customer>";
	}

	private static String element(String name, String value) {
		String text = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + text + "</" + name + ">";
	}
}
