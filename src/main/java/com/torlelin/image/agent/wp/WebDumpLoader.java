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

  WebDumpLoader(HierarchyLoader loader, List paramList, DumpTreeOverlay dumptreeoverlay)
  {
    this.loader = loader;
    this.elements = paramList;
    this.dumpView = dumptreeoverlay;
  }

  public void run()
  {
    Object localObject1 = null;

    if (this.loader.listener.dialog.device.getAppType().equals("APPX"))
      localObject1 = this.loader.listener.dialog.device.findElementsByProperty("baseClass", "WebView", this.elements);
    else {
      localObject1 = this.loader.listener.dialog.device.findElementsByProperty("baseClass", "WebBrowser", this.elements);
    }
    if ((localObject1 != null) && (((List)localObject1).size() > 0))
    {
      HybridWebElement.initScripts();

      for (Object localObject2 = ((List)localObject1).iterator(); ((Iterator)localObject2).hasNext(); ) { WebElement localWebElement = (WebElement)((Iterator)localObject2).next();
        WebDumpHost localWebDumpHost = new WebDumpHost(this.loader.listener.dialog);
        try
        {
          WebDumpFetcher localWebDumpFetcher = HybridWebElement.createWebDump(this.loader.listener.dialog.device, localWebElement, localWebDumpHost);

          this.dumpView.refresh(localWebDumpFetcher, this.loader.listener.dialog.device.getDeviceRectangle());
          this.loader.listener.dialog.repaint();
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
        }
        finally {
          ((DisposableWindow) localWebDumpHost).dispose();
        }
      }
    }
  }
}
