package imagestudio.scriptbuilder;

import java.util.ArrayList;
import java.util.Iterator;

import com.torlelin.imagestudio.commands.CommandManager;
import com.torlelin.imagestudio.commands.ScriptCommand;
import com.torlelin.recorder.RecordingController;
import com.torlelin.recorder.RecordingStatus;
import com.torlelin.recorder.RecordingStatusHolder;

/**
 * The script being built: the current scenario's commands, which the recorder, the object spy
 * and the capabilities panel add to. The scenario always ends with one empty command, the row
 * where the next command goes; addCommand fills it and addEndEmptyCommand appends a new one.
 */
public class ScriptBuilder
{
   private static final String DEFAULT_CONTEXT = "NATIVE_APP";
   private static ScriptBuilder instance;

   private final Scenario currentScenario = new Scenario();
   private volatile String shortDescription;

   public static synchronized ScriptBuilder getInstance()
   {
      if ( instance == null )
      {
         instance = new ScriptBuilder();
      }
      return instance;
   }

   /** The commands of the script being built, in order. */
   public static class Scenario
   {
      private final ArrayList<ScriptCommand> commands = new ArrayList<ScriptCommand>();

      public ArrayList<ScriptCommand> getCommands()
      {
         return commands;
      }
   }

   public Scenario getCurrentScenario()
   {
      return currentScenario;
   }

   private static boolean isEmpty( ScriptCommand command )
   {
      return command.getMethod() == null || command.getMethod().isEmpty();
   }

   /**
    * Adds the command in place of the trailing empty command, or at the end when there is none.
    */
   public synchronized void addCommand( ScriptCommand command )
   {
      ArrayList<ScriptCommand> commands = currentScenario.getCommands();
      int last = commands.size() - 1;
      if ( last >= 0 && isEmpty( commands.get( last ) ) )
      {
         commands.set( last, command );
      }
      else
      {
         commands.add( command );
      }
      CommandManager.getInstance().fireCommandTableChanged( null );
   }

   public synchronized void addCommand( ScriptCommand command, int index )
   {
      currentScenario.getCommands().add( index, command );
      CommandManager.getInstance().fireCommandTableChanged( null );
   }

   /** Appends an empty command, unless the scenario already ends with one. */
   public synchronized void addEndEmptyCommand()
   {
      ArrayList<ScriptCommand> commands = currentScenario.getCommands();
      if ( commands.isEmpty() || !isEmpty( commands.get( commands.size() - 1 ) ) )
      {
         commands.add( new ScriptCommand() );
         CommandManager.getInstance().fireCommandTableChanged( null );
      }
   }

   /**
    * Removes the capability commands (the read-only ones the capabilities panel put at the top),
    * so that a new set can replace them.
    */
   public synchronized void resetAppiumCapabilitiesCommands()
   {
      for ( Iterator<ScriptCommand> it = currentScenario.getCommands().iterator(); it.hasNext(); )
      {
         if ( it.next().isReadOnly() )
         {
            it.remove();
         }
      }
      CommandManager.getInstance().fireCommandTableChanged( null );
   }

   /** The context set by the scenario's last setContext command; the native app before any. */
   public synchronized String checkCurrentScenarioContext()
   {
      String value = lastValueOf( "setContext" );
      return value == null ? DEFAULT_CONTEXT : value;
   }

   /** The application title set by the scenario's last setApplicationTitle command, or "". */
   public synchronized String getScriptTitle()
   {
      String value = lastValueOf( "setApplicationTitle" );
      return value == null ? "" : value;
   }

   private String lastValueOf( String method )
   {
      ArrayList<ScriptCommand> commands = currentScenario.getCommands();
      for ( int i = commands.size() - 1; i >= 0; i-- )
      {
         ScriptCommand command = commands.get( i );
         if ( method.equals( command.getMethod() ) && !command.getParameters().isEmpty() )
         {
            return command.getParameters().get( 0 ).getValue();
         }
      }
      return null;
   }

   public boolean isRecording()
   {
      RecordingStatus status = RecordingStatusHolder.getInstance();
      return status != null && status.isRecording();
   }

   public void stopRecording()
   {
      RecordingController.getInstance().stopRecording();
   }

   /** The index of the scenario being built; this builder holds one scenario. */
   public int getScriptIndex()
   {
      return 0;
   }

   /** A run of the script ended: the command table shows the run's results. */
   public void executionEnded()
   {
      CommandManager.getInstance().fireCommandTableChanged( null );
   }

   /** The record control's tooltip, which tells whether pressing it starts or stops recording. */
   public void setShortDescription( String description )
   {
      this.shortDescription = description;
   }
}
