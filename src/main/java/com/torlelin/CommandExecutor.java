package com.torlelin;

/**
 * One step of a command, run by the controller, which records its success or failure.
 */
@FunctionalInterface
public interface CommandExecutor {
   void execute() throws Exception;
}
