package com.torlelin.device.ios.profile.devportal.cli.commands;

/**
 * Runs a command's act() on the thread of an executor, so that its time can be limited.
 */
class ActTask implements Runnable {
   private final Command command;

   ActTask( Command command ) {
      this.command = command;
   }

   @Override
   public void run() {
      command.act();
   }
}
