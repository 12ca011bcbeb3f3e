// Stand-in for the jsystem terminal prompt (library not served): a text that marks the end of a
// command's output when the terminal's output ends with it.
package systemobject.terminal;

public class Prompt {
   private String prompt;
   private boolean commandEnd;

   public String getPrompt() {
      return prompt;
   }

   public void setPrompt( String prompt ) {
      this.prompt = prompt;
   }

   /** Whether seeing this prompt ends the output of the command that was sent. */
   public boolean isCommandEnd() {
      return commandEnd;
   }

   public void setCommandEnd( boolean commandEnd ) {
      this.commandEnd = commandEnd;
   }
}
