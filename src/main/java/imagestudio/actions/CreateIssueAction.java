package imagestudio.actions;

import com.torlelin.lcmt.ToolRegistry;
import com.torlelin.lcmt.ToolType;
import com.torlelin.lcmt.jira.JiraConnector;
import com.torlelin.lcmt.jira.JiraIssueController;
import com.torlelin.lcmt.tools.ToolBase;
import com.torlelin.lcmt.ui.dialogs.ProcessingDialog;

import java.awt.event.ActionEvent;

import imagestudio.MessageDialog;

/**
 * Opens the form that creates an issue in the connected bug management tool, asking to connect
 * first when none is.
 */
public class CreateIssueAction extends ActionTracker
{
   private static final long serialVersionUID = 1L;

   public CreateIssueAction()
   {
      super( "Create Issue", null );
   }

   @Override
   public void act( ActionEvent evt )
   {
      ToolBase tool = ToolRegistry.getConnectedTool( ToolType.BUG );
      if ( tool == null ) {
         ToolRegistry.connectUsingDialog( false, ToolType.BUG );
         return;
      }
      if ( !( tool instanceof JiraConnector ) ) {
         MessageDialog.showError( "Issues can be created only in JIRA", "Create Issue" );
         return;
      }
      new JiraIssueController( (JiraConnector) tool, new ProcessingDialog() );
   }
}
