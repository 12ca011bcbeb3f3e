/*
 * Searches an element list for embedded web views: baseClass "WebView" when the device app type is
 * "APPX", "WebBrowser" otherwise. For each match it fetches a web dump through a temporary
 * WebDumpHost window, refreshes the dump overlay with it against the device rectangle and repaints
 * the dialog. A failure on one web view is printed, and the loop moves on to the next.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.HybridWebElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.image.xpath.DumpTreeOverlay;

import imagestudio.DisposableWindow;
import imagestudio.WebDumpHost;

import java.util.Iterator;
import java.util.List;

import org.openqa.selenium.WebElement;

class WebDumpLoader extends java.lang.Thread
{
  final List elements;
  final DumpTreeOverlay dumpView;
  final HierarchyLoader loader;

  WebDumpLoader(HierarchyLoader loader, List elementList, DumpTreeOverlay dumptreeoverlay)
  {
    this.loader = loader;
    this.elements = elementList;
    this.dumpView = dumptreeoverlay;
  }

  public void run()
  {
    Object webViews = null;

    if (this.loader.listener.dialog.device.getAppType().equals("APPX"))
      webViews = this.loader.listener.dialog.device.findElementsByProperty("baseClass", "WebView", this.elements);
    else {
      webViews = this.loader.listener.dialog.device.findElementsByProperty("baseClass", "WebBrowser", this.elements);
    }
    if ((webViews != null) && (((List)webViews).size() > 0))
    {
      // Scripts are initialised once, and only when at least one web view was found.
      HybridWebElement.initScripts();

      for (Object it = ((List)webViews).iterator(); ((Iterator)it).hasNext(); ) { WebElement webView = (WebElement)((Iterator)it).next();
        // A host window is created for each web view and disposed in the finally block, whether or
        // not the dump succeeded.
        WebDumpHost dumpHost = new WebDumpHost(this.loader.listener.dialog);
        try
        {
          WebDumpFetcher fetcher = HybridWebElement.createWebDump(this.loader.listener.dialog.device, webView, dumpHost);

          this.dumpView.refresh(fetcher, this.loader.listener.dialog.device.getDeviceRectangle());
          this.loader.listener.dialog.repaint();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        finally {
          ((DisposableWindow) dumpHost).dispose();
        }
      }
    }
  }
}
