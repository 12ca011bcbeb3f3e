/*
 * Resolves where one touch step lands and hands it to a subclass: element-only steps go to
 * touchElement with the cached element's locators, point-only steps go to touchCoordinate, and
 * element-plus-point steps are turned into coordinates relative to the element. A step with
 * neither does nothing.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;
import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

abstract class TouchPerformer {

    void perform(ControllerInterface controller, TouchAction touchAction, CommandFactory commandFactory, int multiGestureIndex) {
        Optional<TouchPoint> point = touchAction.getPoint();
        if (touchAction.isElement() && !point.isPresent()){
            Optional<CacheEntry> cacheEntry = controller.getById(touchAction.getElementId());
            // The element id must be in the controller's cache; an absent entry makes get throw
            // NoSuchElementException.
            touchElement(controller, cacheEntry.get().getLocator(), cacheEntry.get().getXpathLocator(), multiGestureIndex);
        } else if (!touchAction.isElement() && point.isPresent()){
            TouchPoint p = point.get();
            touchCoordinate(controller, p.x, p.y, multiGestureIndex);
        } else if (touchAction.isElement() && point.isPresent()){
            // the point is an offset from the element's center
            TouchPoint delta = point.get();
            // The rectangle comes from running the get-rect command through the factory, and its
            // values must be Integers.
            Map<String, Object> rect = (Map) commandFactory.createCommand(DriverCommand.ELEMENT_GET_RECT, ImmutableMap.of("id", touchAction.getElementId())).execute().value;
            Integer x = (Integer) rect.get("x");
            Integer y = (Integer) rect.get("y");
            Integer width = (Integer) rect.get("width");
            Integer height = (Integer) rect.get("height");
            // Example: rect x 10, width 100 and point x 5 give 10 + 50 + 5 = 65.
            int centerX = x + width / 2;
            int centerY = y + height / 2;
            touchCoordinate(controller, centerX + delta.x, centerY + delta.y, multiGestureIndex);
        }
    }

    protected abstract void touchElement(ControllerInterface controller, String locator, String xpathLocator, int multiGestureIndex);

    protected abstract void touchCoordinate(ControllerInterface controller, int x, int y, int multiGestureIndex);
}
