/*
 * Fetches the callable methods of one UI element off the event thread and then opens a dialog for
 * them. doInBackground builds a unique XPath for the node, locates the element on the device, asks
 * it for a "reflect:" property and parses the JSON reply into methods. done() then runs on the
 * event thread, closes the loading window handed in by ApiCallAction, and either opens
 * ElementUiApiCallDialog or reports that nothing was found. The two phases share methods,
 * elementIdentification and errorShown.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.OperationResult;
import com.torlelin.image.OperationType;
import com.torlelin.image.agent.PositionController;
import com.torlelin.image.agent.wp.WPDevice;
import com.torlelin.image.xpath.UniqueXPathGenerator;
import com.torlelin.image.xpath.XPathService;
import com.torlelin.nativeuiapi.UiElementMethod;
import com.torlelin.utils.ReporterFacade;

import imagestudio.ElementUiApiCallDialog;
import imagestudio.MainWindow;

import javax.swing.SwingWorker;

class ApiMethodLoader extends SwingWorker<Void, Void>
{
    private final UiNode element;
    UiElementMethod methods[] = null;
    String elementIdentification;
    private MainWindow dialog;
    /**
     * Starts true and is cleared when doInBackground fails; done() reads it so that a failure,
     * which is already reported, is not followed by a second "no available methods" message.
     */
    private boolean errorShown = true;
    final PropertiesDialog propertiesDialog;

    public ApiMethodLoader( PropertiesDialog propertiesDialog, UiNode element, MainWindow dialog )
    {
        super();
        this.propertiesDialog = propertiesDialog;
        this.element = element;
        this.dialog = dialog;
    }

    @Override
    protected Void doInBackground()
    {
        try
        {
            // Only Android, iOS and WPDevice devices are queried; for any other device methods
            // stays null and done() reports that no methods are available.
            if(propertiesDialog.device instanceof AbstractAndroidDevice || propertiesDialog.device instanceof AbstractIosDevice ||
                propertiesDialog.device instanceof WPDevice)
            {
                UniqueXPathGenerator generator = XPathService.getInstance().newGenerator
                    (element,1000);
                // The same string is later handed to ElementUiApiCallDialog, so it keeps the
                // "xpath=" prefix.
                elementIdentification = "xpath=" + generator.getXPath();
                PositionController controller = new PositionController( "clientID:General:UI" );

                controller.setDevice(propertiesDialog.device.getDeviceInfo().toString());

                controller.findElementPosition("NATIVE", elementIdentification, 0, 2000);

                ElementPosition position = controller.findElementPosition("NATIVE", elementIdentification, 0, 2000);
                
                // When the element is not found, methods stays null and the outcome is the same as
                // for an unsupported device.
                if(position != null)
                {
                    OperationResult res = propertiesDialog.device.performOperation(position.getSearchElement(), OperationType.GET_PROPERTY, "reflect:");
    
                    // WPDevice replies go through their own JSON parser, while Android and iOS
                    // replies share initFromJSon.
                    if(propertiesDialog.device instanceof WPDevice)
                    {
                        methods = UiElementMethod.initFromJSonWP(res.getResult());
                    }
                    else
                    {
                        methods = UiElementMethod.initFromJSon(res.getResult());
                    }
                }
            }
        }
        catch( Throwable ex )
        {
            propertiesDialog._log.error( "Unexpected Error", ex );
            ReporterFacade.logInfo("Couldn't retrieve method list. Please re-instrument the application and try again.", "API Call");
            errorShown = false;
            // Exceptions are dropped after being reported; any other Throwable, such as an Error,
            // is rethrown, and SwingWorker still calls done() afterwards.
            if(ex instanceof Exception)
            {
            	
            }
            else
            {
            	throw ex;
            }
        }        
        
        return null;
    }

    @Override
    protected void done()
    {
        // The loading window is disposed first, whatever the outcome.
        dialog.dispose();
        if(methods == null)
        {
        	if(errorShown)
        	{
        		ReporterFacade.logInfo("There are no available methods for this element.", "API Call");
        	}
        }
        else
        {
        	new ElementUiApiCallDialog( propertiesDialog.device, elementIdentification, methods).setVisible(true);
        }
        super.done();
    }
}
