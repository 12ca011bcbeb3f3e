/*
 * Fetches a hybrid page's web dump for one web view element and flattens it into a list of
 * interesting nodes. The constructor does all the work and blocks its caller: it binds the element
 * to the device settings object, submits a WebDumpCallable to the TaskExecutor and waits for the
 * JSON. It then deserializes the JSON, sets the viewport from the root and walks the tree. On
 * failure it logs a warning, and the root stays an empty WebDumpElement with no collected
 * elements.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.ElementCoordinates;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.dump.UiNode;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.ProgressListener;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public class WebDumpFetcher
{
    private static Logger _log = Log4jConfig.getLogger(WebDumpFetcher.class);
    WebDumpElement rootElement = new WebDumpElement();
    List<WebDumpElement> elements = new LinkedList<WebDumpElement>(); 
    private ElementCoordinates hybridDriver;
    DeviceType type = null;
    public String source; 
    
    public WebDumpFetcher(Device device, WebElement element, UiNode dump,ProgressListener options)
    {
        this.type = device.getDeviceType();
        this.hybridDriver = device.getDeviceSettings();
        this.hybridDriver.setElement(element);
        HybridWebElement.initScripts();
        WebDumpCallable task = new WebDumpCallable(this,device,element,dump,options);
        Future<String> future = TaskExecutor.getInstance().submit("FetchWebDumpSubmit",task);
        try
        {
           // get() waits with no timeout, so the constructor returns only once the fetch ends or
           // fails.
           source = future.get();
        }
       catch (InterruptedException | ExecutionException e)
        {
           _log.warn("Failed to fetch web dump ",e);
        }
       if(source != null)
       {
          rootElement = WebDumpElement.deserialize(source);
          // The root's double coordinates are cast to int, so fractions are dropped, while
          // devicePixelRatio is passed unchanged.
          hybridDriver.setViewport((int)rootElement.x, (int)rootElement.y, (int)rootElement.w, (int)rootElement.h, false,0,rootElement.devicePixelRatio);
          collectInteresting(rootElement.getChildren(),null);
        }
       }

   /**
    * Walks the tree depth first, adding interesting nodes in document order, and shifts each node
    * by the nearest enclosing iframe's position minus its scroll offset. For example, a child at x
    * 30 inside an iframe at x 100 with scrollLeft 20 ends at 110. An iframe is shifted before its
    * children are visited, so offsets add up through nested iframes, and a skipped node's whole
    * subtree is skipped.
    */
   private void collectInteresting(WebDumpElement[] children, WebDumpElement parent)
   {
      for(WebDumpElement current : children)
      {
         // only elements without a non-negative __s4un__ value are collected
         if(!(current.__s4un__ >= 0))
         {
             if(parent != null)
             {
                current.x = current.x + parent.x - parent.scrollLeft;
                current.y = current.y + parent.y - parent.scrollTop;
             }
             
            if(current.isInteresting())
            {
               elements.add(current);
            }
            try
            {
               // A null nN throws here; the error is logged and that node's children are not
               // visited, but its siblings still are.
               if(current.nN.equalsIgnoreCase("iframe"))
                  collectInteresting(current.getChildren(),current);
               else
                  collectInteresting(current.getChildren(),parent);
            }
            catch(Exception e)
            {
               _log.error("Null-reference while processing an iframe element",e);
            }
         }
      }
   
   }
   
   public WebDumpElement getWebDump()
   {
      return rootElement;
   }

   public List<WebDumpElement> getElements()
   {
      return elements;
   }

   public WebElement getWebViewElement() {
       return this.hybridDriver.getWebViewElement();
   }

   public ElementCoordinates getHybridDriver() {
       return this.hybridDriver;
   }
}
