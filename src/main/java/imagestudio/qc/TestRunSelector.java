package imagestudio.qc;

import com.torlelin.lcmt.qcrest.Entity;
import com.torlelin.lcmt.qcrest.QCRestClient;

import imagestudio.dialogs.RunSelectionDialog;

/**
 * Fetches the test runs of the connected project and lets the user pick one.
 */
public class TestRunSelector
{
   private final QCRestClient client;

   public TestRunSelector( QCRestClient client )
   {
      this.client = client;
   }

   /** The chosen run, or null when the user cancels. */
   public Entity selectTestRun()
   {
      return new RunSelectionDialog( client.getAvailableRuns(), client ).selectRun();
   }
}
