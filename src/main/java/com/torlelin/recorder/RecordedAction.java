package com.torlelin.recorder;

import com.torlelin.image.TemplateImageApi;

import java.awt.Point;
import java.util.Map;

/**
 * Mutable record of one recorded action. -1 in x, y and deadline means the value is unset;
 * repeatCount and delay start at 0.
 */
class RecordedAction {
	public Map<String, String> properties;
    public boolean dragging = false;
    public ActionTarget target = null;
    public boolean scrolling;
    boolean released = false;
    public String elementName = null;
	public int index = 0;
	public int fromX = 0;
	public int fromY = 0;
	public int toX = 0;
	public int toY = 0;
	public int clickCount = 1;
	public int xOffset = 0;
	public int yOffset = 0;
	public int x = -1;
	public int y = -1;
	public TemplateImageApi screenshot = null;
	public boolean showCursor = true;
	public String text = null;
	public boolean animated = true;
	public boolean inverted = false;
	public String annotation = null;
	public int delay = 0;
	public int repeatCount = 0;
	public String activityName = null;
	public Point startPoint = null;
	public Point endPoint = null;
	public String packageName = null;
	public int waitTime = 0;
	public long timestamp = 0;
	public boolean multiTouch = false;
	public String elementId = null;
	public String direction = null;
	public boolean ctrlDown = false;
	public boolean shiftDown = false;
	public boolean hovering = false;
	public long deadline = -1;
	public String keys = "";
	public boolean active = true;
	public int radius = 0;
}
