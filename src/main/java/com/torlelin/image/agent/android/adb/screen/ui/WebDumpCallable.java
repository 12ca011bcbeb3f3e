/*
 * Wraps one web dump fetch as a Callable, so WebDumpFetcher can run it on the TaskExecutor and
 * wait for its String result.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.Device;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.dump.UiNode;
import com.torlelin.utils.ProgressListener;

import java.util.concurrent.Callable;

import org.openqa.selenium.WebElement;

class WebDumpCallable implements Callable<String>
{
   final Device device;
   final WebElement element;
   final WebDumpFetcher _owner;
   final UiNode dump;
   final ProgressListener options;

   WebDumpCallable(WebDumpFetcher webdumpfetcher, Device device, WebElement element, UiNode dump,
                   ProgressListener options)
   {
      _owner = webdumpfetcher;
      this.device = device;
      this.element = element;
      this.dump = dump;
      this.options = options;
   }

   /**
    * Runs on the executor thread rather than the caller's, and returns whatever fetchWebDump
    * returns; WebDumpFetcher skips parsing when that result is null.
    */
   @Override
   public String call()
   {
      // The device's Chrome mode is passed through to the fetch.
      return HybridWebElement.fetchWebDump(device,element,device.isChromeMode(),dump,options);
   }
}
