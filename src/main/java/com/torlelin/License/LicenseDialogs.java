/*
 * Chooses how to present a license state according to the license type. One type gets a status
 * dialog whose HTML is built from the license status; another gets a plain message shown through
 * LicenseDialog's queue.
 */
package com.torlelin.License;

import com.torlelin.config.ProductConfig;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.licenseutil.LicenseInfo;
import com.torlelin.licenseutil.LicenseType;

import imagestudio.LicenseStatusDialog;
import imagestudio.app.controller.ApplicationController;

import java.util.Properties;

import net.padlocksoftware.license.LicenseStatus;

public class LicenseDialogs {

	public static void showLicenseDialog(LicenseInfo licenseInfo, boolean exitOnClose,String message) {

		// The two type checks are independent. A type matching neither shows nothing, and message
		// is used only on the message-dialog path.
		if (licenseInfo.getConfig() == LicenseType.SEETEST)
			
			showStatusDialog(true, exitOnClose, licenseInfo.getProperties(), licenseInfo.getStatus(), licenseInfo.isExpiredToFree(), licenseInfo.isTemporary(), licenseInfo.getLicenseKey());
		
		if (licenseInfo.getConfig() == LicenseType.APPIUM)
			
			showMessageDialog(exitOnClose,message);
		
	
	}

	private static void showMessageDialog(boolean exitOnClose,String message) {

		LicenseDialog.showDialog(message, exitOnClose);

	}


	private static void showStatusDialog(boolean update, boolean exitOnClose, Properties properties, LicenseStatus status,
			boolean expiredToFree, boolean isTemporary, String invalidLicense) {

		String message = "";
		String html = "";
		// A null status leaves html empty, so the status dialog opens with no body text.
		if (status != null) {
			if (status.equals(LicenseStatus.Expired)) {
				// An expired license has three cases: downgraded to the limited free mode, a
				// temporary license in manual mode, or a plain expiry with purchase details.
				if (expiredToFree) {
					html = "<html><FONT FACE=\"Arial\">"
							+ "IMPORTANT NOTE:<br/>Your license has expired and you were downgraded to a very limited version of "
							+ ProductConfig.pname + ":<br> - Test created in the limited version cannot run on a licensed version"
							+ "<br> - No ability to run code exported to external frameworks"
							+ "<br> - No OCR<br>To buy new license <a href=\"" + ProjectModel.getInstance().getWebsiteUrl("support-2/seetest-pricing-mobile/") + "\">"
							+ ProjectModel.getInstance().getWebsiteUrl("support-2/seetest-pricing-mobile/") + "</a> or email " + ProjectModel.getSalesEmail() + "</FONT></html>";
				} else {

					if (ProductConfig.manualMode && isTemporary) {
						html = "<html><FONT FACE=\"Arial\">"
								+ "Your free SeeTestManual license should be renewed by downloading a new SeeTestManual version"
								+ " from our website <a href=\"" + ProjectModel.getInstance().getWebsiteUrl("download/seetestmanual/")
								+ "\">click here</a>.";
					} else {
						html = "<html><FONT FACE=\"Arial\">Your license has expired. To purchase a new license <a href=\""
								+ ProjectModel.getInstance().getWebsiteUrl("support-2/seetest-pricing-mobile/") + "\">click here</a> or email " + ProjectModel.getSalesEmail() + "</FONT></html>";
					}
				}

			} else if (status.equals(LicenseStatus.Valid)) {

				html = "<html><FONT FACE=\"Arial\">Your license is valid.</FONT></html>";
			} else {
				// Any status other than Expired or Valid shows the invalidLicense text passed by
				// the caller, followed by a support mailto link.
				String email = ProjectModel.getSupportEmail();
				html = "<html><FONT FACE=\"Arial\">" + invalidLicense + "<br></FONT><a href=mailto:" + email
						+ ">Please contact " + email + " </a>\t</html>";
			}
		}
		

		// message is always the empty string at this point, and update is true on the call from
		// showLicenseDialog.
		new LicenseStatusDialog(ApplicationController.getInstance().getFrame(), true, properties, html, message, update, exitOnClose)
				.setVisible(true);
		
		
	}

}
