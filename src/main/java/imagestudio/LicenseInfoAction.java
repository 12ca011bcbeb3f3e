package imagestudio;

import java.awt.event.ActionEvent;

import com.torlelin.License.LicenseDialogs;
import com.torlelin.licenseutil.LicenseUtils;
import com.torlelin.utils.MessageBundle;

import imagestudio.actions.ActionTracker;

/**
 * Shows the information of the licence in use. It only shows it: nothing here changes the
 * licence or its checks.
 */
public class LicenseInfoAction extends ActionTracker
{
   private static final long serialVersionUID = 1L;

   private static LicenseInfoAction instance;

   private LicenseInfoAction()
   {
      super( MessageBundle.getString( "license.Information.Action.text" ), null );
   }

   public static synchronized LicenseInfoAction getInstance()
   {
      if ( instance == null )
         instance = new LicenseInfoAction();
      return instance;
   }

   @Override
   public void act( ActionEvent evt )
   {
      LicenseDialogs.showLicenseDialog( LicenseUtils.getLicenseHolder(), false, null );
   }
}
