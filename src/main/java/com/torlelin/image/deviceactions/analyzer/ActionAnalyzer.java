/*
 * Turns a recorded device action into an analyzer command and hands it to every registered
 * listener. analyze first collects parameters into a map keyed by ActionParameter: the device,
 * foreground activity info from the pre-action UI dump and the manual id. collectActionData then
 * adds data for the action's type, and the COMMAND_TYPE entry it sets names the command class.
 * createCommand instantiates that class by reflection, gives it the map and the before and after
 * screens, and after configure the command goes to each listener on its own thread. The static
 * actionCommandTypes table maps an action type and a widget class name to a command class. It
 * drives the search upward from the element under the touch point and the collection of scrollable
 * ancestors. Static helpers build XPath predicates and display names from a serialized web
 * element's name, id and text.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.Device;
import com.torlelin.device.ForegroundAppInfo;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.UiNode;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.image.deviceactions.actions.ActionData;
import com.torlelin.image.deviceactions.actions.ActionType;
import com.torlelin.image.deviceactions.actions.AggregatedAction;
import com.torlelin.image.deviceactions.actions.AtomicAction;
import com.torlelin.image.deviceactions.actions.ButtonAggregateAction;
import com.torlelin.image.deviceactions.actions.DeviceAction;
import com.torlelin.image.deviceactions.actions.InputAction;
import com.torlelin.image.deviceactions.actions.KeyAction;
import com.torlelin.image.deviceactions.actions.MouseClickAction;
import com.torlelin.image.deviceactions.actions.SendTextAction;
import com.torlelin.image.deviceactions.actions.SwipeAction;
import com.torlelin.image.deviceactions.analyzer.commands.ActionDelegate;
import com.torlelin.image.deviceactions.analyzer.commands.ButtonPress;
import com.torlelin.image.deviceactions.analyzer.commands.ClickOutsideFocus;
import com.torlelin.image.deviceactions.analyzer.commands.ClickWebElementAction;
import com.torlelin.image.deviceactions.analyzer.commands.DisabledClick;
import com.torlelin.image.deviceactions.analyzer.commands.ScrollToView;
import com.torlelin.image.deviceactions.analyzer.commands.TapElement;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.imagecache.CachedImage;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ActionAnalyzer
{
    private static Logger _log = Logger.getLogger(ActionAnalyzer.class);


    /**
     * Searches depth-first and stops at the first node whose class, or superclass property, maps
     * to ClickWebElementAction in the MouseClick table. The name of the superclass property
     * depends on ProductConfig.automationOnly.
     */
    public static boolean hasWebView(UiNode es)
    {
        final String superClass = ProductConfig.automationOnly ? "known_class" : "knownSuperClass";
        // A missing class property gives a null key, the map lookup returns null, and equals is
        // false, so the search moves on.
        if (ClickWebElementAction.class.equals(actionCommandTypes.get(ActionType.MouseClick).get(es.getPropertyValue("class"))))
        {
            return true;
        }
        if (ClickWebElementAction.class.equals(actionCommandTypes.get(ActionType.MouseClick).get(es.getPropertyValue(superClass))))
        {
            return true;
        }
        for (UiNode node : es.getChildren())
        {
            if (hasWebView(node))
            {
                return true;
            }
        }
        return false;
    }


    /**
     * In Chrome mode every dump needs analysis. Otherwise only dumps that contain a web view
     * do.
     */
    public static boolean needsAnalysis(UiNode es, Device device)
    {
        if (device.isChromeMode())
        {
            return true;
        }
        return hasWebView(es);
    }


    /**
     * Does nothing for actions not flagged for the analyzer. When no command type can be chosen,
     * nothing is configured or dispatched.
     */
    public void analyze(DeviceAction action)
    {
        if (!action.forAnalyzer)
        {
            return;
        }
        Map<ActionParameter, Object> analysisMap = new HashMap<>();
        analysisMap.put(ActionParameter.DEVICE, action.getDeviceForExecution());
        if (ProductConfig.manualMode)
        {
        }
        // ORIGINAL_ACTIVITY must be in the map before collectActionData runs, because that method
        // reads it to detect clicks outside the focused window.
        ForegroundAppInfo originalActivity = buildActivityInfo(action.getPreNativeSearchElement());
        if (originalActivity != null)
        {
            analysisMap.put(ActionParameter.ORIGINAL_ACTIVITY, originalActivity);
        }
        analysisMap.put(ActionParameter.MANUAL_ID, action.getManualReporterID());
        collectActionData(action, analysisMap);

        AnalyzerCommand command = createCommand(analysisMap, action);
        if (command == null)
        {
            return;
        }
        // A failure in configure is only logged; the command is still dispatched.
        try
        {
            command.configure();
        } catch (Exception e)
        {
            _log.error("Failed to configure", e);
        }

        dispatchCommand(command);
    }

    /**
     * Returns null when the node is null or has no activity. Otherwise the bounds come from the
     * first child's visible bounds and windowCount is the number of children, so a node with an
     * activity must have at least one child or get(0) throws.
     */
    public static ForegroundAppInfo buildActivityInfo(UiNode node)
    {
        ForegroundAppInfo foregroundAppInfo = null;

        if (node != null) {
            String component = node.getActivity();

            if (component != null) {
                boolean keyboardOpen = node.isKeyboardOpen();

                Rectangle bounds = node.getChildren().get(0).getVisibleBounds();

                int childCount = node.getChildren().size();


                foregroundAppInfo = new ForegroundAppInfo();
                foregroundAppInfo.component = component;
                foregroundAppInfo.keyboardOpen = keyboardOpen;
                foregroundAppInfo.bounds = bounds;
                foregroundAppInfo.windowCount = childCount;
            }
        }
        return foregroundAppInfo;
    }


    private void fillAnalysisData(DeviceAction action, Map<ActionParameter, Object> tempList)
    {
    }


    private void collectActionData(DeviceAction action, Map<ActionParameter, Object> analysisMap) {
        if ((action instanceof MouseClickAction) || (action instanceof SwipeAction))
        {
            ActionData flow = (ActionData) action;
            // Assumes the click or swipe is also an AggregatedAction whose first atomic action is
            // an InputAction. Without a pre-action native dump, the method returns before any
            // COMMAND_TYPE is set, so analyze builds no command.
            InputAction actionlist = (InputAction) (((AggregatedAction) action).getAtomicActionList().get(0));
            if (actionlist.getPreNativeSearchElement() == null)
            {
                _log.warn("No native data collected for this action");
                return;
            }
        }
        if ((action instanceof MouseClickAction) || (action instanceof SwipeAction))
        {
            ActionData flow = (ActionData) action;
            UiNode preNativeSearchElement = ((InputAction) (((AggregatedAction) action).getAtomicActionList().get(0))).getPreNativeSearchElement();
            if (analysisMap.get(ActionParameter.ORIGINAL_ACTIVITY) != null)
            {
                ForegroundAppInfo _activity = (ForegroundAppInfo) analysisMap.get(ActionParameter.ORIGINAL_ACTIVITY);
                if (_activity != null) {
                    Rectangle bounds = _activity.bounds;
                    if (bounds != null) {
                        // For example, with bounds (0,0,1080,1920) and a click at (500,2000), the
                        // point is outside, ClickOutsideFocus is chosen and the element lookup is
                        // skipped.
                        if (!_activity.bounds.contains(flow.getPoint()))
                        {
                            _log.warn("Click is outside focused activity");
                            analysisMap.put(ActionParameter.COMMAND_TYPE, ClickOutsideFocus.class);
                            return;
                        }
                    }
                }
            }

            // The empty default sends a failing lookup to the "no native element" exit below.
            UiNode[] nodes = new UiNode[0];

            try
            {
                nodes = ElementFinder.getInstance().findAtPoint(flow.getPoint(), preNativeSearchElement, true, false);
            } catch (Exception ex)
            {
                _log.error("Error in XPath of lowest from point",ex);
            }

            if (nodes.length < 1)
            {
                _log.warn("No native element in the action location");
                return;
            }

            UiNode viewAtPoint = ViewSelector.findViewAt(nodes,flow.getPoint(),action.getDeviceForExecution());

            // Walks up from the chosen view and, on a match, records that ancestor's command class
            // as COMMAND_TYPE.
            UiNode consumer = findCommandElement(viewAtPoint, action.getType(), analysisMap);
            if (ScrollToView.class.equals(analysisMap.get(ActionParameter.COMMAND_TYPE))) {
                // a scrollable view is kept as found at the point
                consumer = viewAtPoint;
            }
            // With no recognized ancestor the view itself is used. Only a plain click then gets
            // TapElement; other action types leave COMMAND_TYPE unset here.
            if (consumer == null)
            {
                consumer = viewAtPoint;
                if (action.getType().equals(ActionType.MouseClick))
                {
                    analysisMap.put(ActionParameter.COMMAND_TYPE, TapElement.class);
                }
            }
            analysisMap.put(ActionParameter.ORIGINAL_CONSUMER, consumer);
            analysisMap.put(ActionParameter.CONSUMER, consumer);
            if (flow.getPreWebSearchElement() != null)
            {
                analysisMap.put(ActionParameter.WEB_ELEMENT, flow.getPreWebSearchElement());
            }
            // Prefers the web element's id, name and text; when these give null or an empty
            // string, falls back to the classifier's locator for the native element.
            String displayName =getWebDisplayName(flow.getPreWebElement());
            if (displayName == null || displayName.isEmpty())
            {
                displayName = (ElementClassifier.getDefault().getLocator(consumer));
            }

            analysisMap.put(ActionParameter.DISPLAYED_IDENTIFICATION, displayName);
            // Overrides any command type chosen above, including ScrollToView and TapElement. This
            // applies only when the enabled property reads "false", ignoring case.
            if ("false".equalsIgnoreCase(consumer.getPropertyValue("enabled")))
            {
                analysisMap.put(ActionParameter.COMMAND_TYPE, DisabledClick.class);
            }

            // Because of the upward walk with insertion at index 0, the list runs from the
            // outermost scrollable ancestor down to the consumer.
            ArrayList<UiNode> scrollableParents = getScrollableParents(consumer);
            analysisMap.put(ActionParameter.SCROLLABLE_PARENTS_LIST, scrollableParents);

        } else if (action.getType().equals(ActionType.ButtonClick))
        {
            analysisMap.put(ActionParameter.COMMAND_TYPE, ButtonPress.class);
            analysisMap.put(ActionParameter.BUTTON, ((ButtonAggregateAction) action).getButton());
        } else if (action.getType().equals(ActionType.SendText))
        {
            analysisMap.put(ActionParameter.COMMAND_TYPE, com.torlelin.image.deviceactions.analyzer.commands.SendTextAction.class);
            // The text starts as the concatenated key chars of every KeyAction; key events 'h'
            // then 'i' give "hi". A focused field found in the post-action dump replaces it.
            ArrayList<KeyEvent> keyTypes = new ArrayList<>();
            String typedText = "";
            for (AtomicAction atomicAction : ((SendTextAction) action).getAtomicActionList())
            {
                if (atomicAction instanceof KeyAction)
                {
                    keyTypes.add((KeyEvent) ((KeyAction) atomicAction).getEvent());
                    typedText += ((KeyEvent)((KeyAction)atomicAction).getEvent()).getKeyChar();
                }
            }
            analysisMap.put(ActionParameter.TEXT, typedText);
            if (((SendTextAction) action).getPostNativeSearchElement() != null) {
                UiNode dumpNode = ((SendTextAction) action).getPostNativeSearchElement();
                // Any exception here is swallowed, so TEXT keeps the typed characters and entries
                // put before the failure stay in the map.
                try {
                    // Tries the native post dump first and accepts a focused node only if it has a
                    // text property. Otherwise it searches the web post dump, preferring non-blank
                    // text over a non-blank value.
                    UiNode[] nodes = ElementFinder.getInstance().evaluateXPath("//*[@focused='true']", dumpNode, true, true);
                    if (nodes.length > 0 && nodes[0].getPropertyValue("text") != null) {
                        UiNode node = nodes[0];
                        analysisMap.put(ActionParameter.FOCUSED_TEXTFIELD, node);
                        analysisMap.put(ActionParameter.TEXT, node.getPropertyValue("text"));
                        String displayName = (ElementClassifier.getDefault().getLocator(node));
                        analysisMap.put(ActionParameter.DISPLAYED_IDENTIFICATION, displayName);
                    } else {
                        WebElementNode dumpNode2 = ((SendTextAction) action).getPostWebSearchElement();
                        UiNode[] nodes2 = ElementFinder.getInstance().evaluateXPath("//*[@focused='true']", dumpNode2, true, true);
                        if (nodes2.length > 0) {
                            UiNode node = nodes2[0];
                            analysisMap.put(ActionParameter.FOCUSED_TEXTFIELD, node);
                            String text = node.getPropertyValue("text");
                            String value = node.getPropertyValue("value");
                            if (text != null && !text.trim().isEmpty()) {
                                analysisMap.put(ActionParameter.TEXT, text);
                            } else if (value != null && !value.trim().isEmpty()) {
                                analysisMap.put(ActionParameter.TEXT, value);
                            }
                            String displayName = buildDisplayName(node.getPropertyValue("text"), node.getPropertyValue("name"), node.getPropertyValue("id"));
                            analysisMap.put(ActionParameter.DISPLAYED_IDENTIFICATION, displayName);
                        }
                    }
                }
                catch (Exception ignored)
                {
                }
            }
            // Key events are stored whether or not a focused field was found.
            analysisMap.put(ActionParameter.KEY_TYPES, keyTypes);
        } else if (action.getType().equals(ActionType.ActionKey))
        {
            analysisMap.put(ActionParameter.COMMAND_TYPE, ActionDelegate.class);
            analysisMap.put(ActionParameter.ACTION_KEY_ACTION, action);
        }
    }

    /**
     * Walks from the node itself up to the root. A node counts as scrollable when its class or
     * superclass property maps to ScrollToView in the MouseSwipe table.
     */
    private ArrayList<UiNode> getScrollableParents(UiNode esNoTag)
    {
        final String superClass = ProductConfig.automationOnly ? "known_class" : "knownSuperClass";
        ArrayList<UiNode> scrollableParents = new ArrayList<>();
        UiNode currentParent = esNoTag;
        while (currentParent != null)
        {
            if (ScrollToView.class.equals(actionCommandTypes.get(ActionType.MouseSwipe).get(currentParent.getPropertyValue("class"))) ||
                    ScrollToView.class.equals(actionCommandTypes.get(ActionType.MouseSwipe).get(currentParent.getPropertyValue(superClass))))
            {
                scrollableParents.add(0, currentParent);
            }

            currentParent = currentParent.getParent();
        }
        return scrollableParents;
    }


    /**
     * Two-level lookup: action type, then widget class name, then command class. Types without an
     * entry give null at the first level, which findCommandElement checks for.
     */
    public static Map<ActionType, Map<String, Class<? extends AnalyzerCommand>>> actionCommandTypes = new CommandTypeMap();


    /**
     * A web node is returned as is, with no COMMAND_TYPE set. Otherwise each level checks the
     * exact class before getKnownSuperClass, and the first match stops the walk. The method
     * returns null when nothing matches or the action type has no table.
     */
    public static UiNode findCommandElement(UiNode esNoTag, ActionType actionType, Map<ActionParameter, Object> analysisMap)
    {
        UiNode currentNoTag = esNoTag;

        if (currentNoTag instanceof WebElementNode) {
            return currentNoTag;
        }
        while (currentNoTag != null)
        {
            if (actionCommandTypes.get(actionType) != null && actionCommandTypes.get(actionType).containsKey(currentNoTag.getPropertyValue("class")))
            {
                Map<String, Class<? extends AnalyzerCommand>> commandMap = actionCommandTypes.get(actionType);
                analysisMap.put(ActionParameter.COMMAND_TYPE, commandMap.get(currentNoTag.getPropertyValue("class")));
                return currentNoTag;
            } else if (actionCommandTypes.get(actionType) != null && currentNoTag.getKnownSuperClass() != null && actionCommandTypes.get(actionType).containsKey(currentNoTag.getKnownSuperClass()))
            {
                Map<String, Class<? extends AnalyzerCommand>> commandMap = actionCommandTypes.get(actionType);
                analysisMap.put(ActionParameter.COMMAND_TYPE, commandMap.get(currentNoTag.getKnownSuperClass()));
                return currentNoTag;
            }
            currentNoTag = currentNoTag.getParent();
        }
        // no ancestor matched: null
        return currentNoTag;

    }


    private static boolean hasTextEffectsWindowAncestor(UiNode es)
    {
        if (es == null) return false;
        if (es.toString().equalsIgnoreCase("UITextEffectsWindow")) return true;
        if (es.getParent() == null) return false;
        return hasTextEffectsWindowAncestor(es.getParent());
    }

    private static int getArea(UiNode es)
    {
        return es.getVisibleBounds().height * es.getVisibleBounds().width;
    }


    private static double distanceToCenter(UiNode es, Point point)
    {
        Point center = new Point(es.getVisibleBounds().x + es.getVisibleBounds().width / 2, es.getVisibleBounds().y + es.getVisibleBounds().height / 2);
        return Point.distance(center.x, center.y, point.x, point.y);
    }

    /**
     * The cast only checks that the value is a Class, and a failure is caught. newInstance needs
     * an accessible no-argument constructor.
     */
    private AnalyzerCommand createCommand(Map<ActionParameter, Object> analisisMap, DeviceAction deviceAction)
    {
        Class<? extends AnalyzerCommand> commandType = null;
        try
        {
            commandType = (Class<? extends AnalyzerCommand>) analisisMap.get(ActionParameter.COMMAND_TYPE);
        } catch (Exception e)
        {
            _log.error("Can't build command",e);
            return null;
        }
        if (commandType == null)
        {
            return null;
        }
        AnalyzerCommand command = null;
        try
        {
            command = commandType.newInstance();
        } catch (Exception e)
        {
            _log.error("Can't instantiate command of class " + commandType,e);
            return null;
        }
        command.parameters = analisisMap;

        // The post-action screen is taken from the device at analysis time, not stored with the
        // action.
        BufferedImage img = deviceAction.getDeviceForExecution().getScreen(false).getImage();

        command.results.put(ActionResultStatus.SUCCESS, deviceAction.isSuccess());
        command.results.put(ActionResultStatus.PRE_SCREEN, deviceAction.getPreCachedImage());
        command.results.put(ActionResultStatus.POST_SCREEN, new CachedImage(img));
        // The element rectangle is recorded only for actions that carry a pre-action web element.
        if (deviceAction instanceof ActionData) {
            if (((ActionData) deviceAction).getPreWebSearchElement() != null) {
                WebElementNode element = ((ActionData) deviceAction).getPreWebSearchElement();
                command.results.put(ActionResultStatus.ELEMENT_RECTANGLE, element.getVisibleBounds());
            }
        }
        return command;
    }


    private ArrayList<CommandListener> listeners = new ArrayList<CommandListener>();

    /**
     * Removing the listener before adding it keeps each listener in the list once and moves a
     * re-added one to the end.
     */
    public synchronized void addListener(CommandListener lis)
    {
        listeners.remove(lis);
        listeners.add(lis);
    }

    /**
     * Starts a separate thread per listener for every command, so listeners run concurrently on
     * the same command object.
     */
    private void dispatchCommand(AnalyzerCommand command)
    {
        for (final CommandListener analysisListener : listeners)
        {
            Thread thread = new ListenerThread(this, "not.lis.trd", analysisListener, command);
            thread.start();
        }
    }

    /**
     * Returns a copy, so callers cannot change the registered list.
     */
    public ArrayList<CommandListener> getListeners()
    {
        return new ArrayList<CommandListener>(listeners);
    }

    public static String buildXPath(ActionData flow)
    {
        String webElement = flow.getPreWebElement();
        WebDumpElement webDumpElement = WebDumpElement.deserialize(webElement);
        WebDumpFetcher preWebDump = flow.getPreWebDump();
        if (webElement != null && preWebDump != null) {

            boolean hasName = (webDumpElement.name != null) && !webDumpElement.name.isEmpty();
            boolean hasId = (webDumpElement.id != null) && !webDumpElement.id.isEmpty();
            boolean hasText = (webDumpElement.text != null) && !webDumpElement.text.isEmpty();
            String xPath = "";
            xPath = xPath + (hasName ? "@name=\"" + webDumpElement.name + "\"" + ((hasId || hasText) ? " and " : "") : "");

            xPath = xPath + (hasId ? "@id=\"" + webDumpElement.id + "\"" + (hasText ? " and " : "") : "");

            xPath = xPath + (hasText ? "@text=\"" + webDumpElement.text + "\"" : "");

            xPath = "//*[" + xPath + "]";
            return xPath;
        }
        return null;
    }

    /**
     * Evaluates the same predicate as buildXPath against a node wrapping the pre-action web dump
     * and takes the first match. On any exception, including no match, it logs and returns the
     * wrapper node.
     */
    public static WebElementNode findWebElement(ActionData flow) {
        String webElement = flow.getPreWebElement();
        WebDumpElement webDumpElement = WebDumpElement.deserialize(webElement);
        WebDumpFetcher preWebDump = flow.getPreWebDump();
        WebElementNode element = null;
        if (webElement != null && preWebDump != null) {

            DefaultDumpNode docElement = new DefaultDumpNode(null,null);
            element = new WebElementNode(docElement ,preWebDump , null);
            try {
                boolean hasName = (webDumpElement.name != null) && !webDumpElement.name.isEmpty();
                boolean hasId = (webDumpElement.id != null) && !webDumpElement.id.isEmpty();
                boolean hasText = (webDumpElement.text != null) && !webDumpElement.text.isEmpty();
                String xPath = "";
                xPath = xPath + (hasName ? "@name=\"" + webDumpElement.name + "\"" + ((hasId || hasText) ? " and " : "") : "");

                xPath = xPath + (hasId ? "@id=\"" + webDumpElement.id + "\"" + (hasText ? " and " : "") : "");

                xPath = xPath + (hasText ? "@text=\"" + webDumpElement.text + "\"" : "");

                xPath = "//*[" + xPath + "]";

                element = (WebElementNode) ElementFinder.getInstance().evaluateXPath(xPath, element, true, true)[0];

            } catch (Exception e) {
                _log.error("Failed on generating Web SearchAdaptor", e);
            }
        }
        return element;
    }
    /**
     * Returns null for null input or a string that deserializes to null; otherwise delegates to
     * buildDisplayName.
     */
    public static String getWebDisplayName(String webElement){
        if(webElement==null){
            return null;
        }
        WebDumpElement webDumpElement = WebDumpElement.deserialize(webElement);
        if(webDumpElement==null){
            return null;
        }
        return buildDisplayName(webDumpElement.text,webDumpElement.name,webDumpElement.id);
    }
    /**
     * Priority: id with text, name with text, id, name, then text; blank values count as absent.
     * For example, id "submit" and text "OK" give submit("OK"). Returns an empty string when all
     * three are blank.
     */
    public static String buildDisplayName(String text,String name,String id){
        String displayName = "";

        boolean hasText = (text !=null) && !text .trim().isEmpty();
        boolean hasName = (name != null) && !name.trim().isEmpty();
        boolean hasId = (id != null) && !id.trim().isEmpty();
        if(hasId && hasText){
            displayName = id + "(" + "\"" + text + "\"" +")";
        }
        else if(hasName && hasText){
            displayName = name + "(" + "\"" + text + "\"" +")";
        }
        else if(hasId){
            displayName = id;
        }
        else if(hasName){
            displayName = name;
        }
        else if(hasText){
            displayName = text;
        }

       return displayName;
    }

}
