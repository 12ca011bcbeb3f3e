package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.NodeProperty;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.SearchableElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.imagestudio.model.StudioConfiguration;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

/**
 * 从 dump 树中提取文本的工具类。
 *
 * Provides utility methods to convert the web dump tree to a layout text
 */
public class UiDumpTextExtractor {

    /**
     * 将每个 {@link WebDumpElement} 包装为 {@link DumpWebElement}，返回标准 WebElement 列表。
     */
    public static List<WebElement> wrapDumpElements(WebDumpFetcher uiNode) {
        ArrayList<WebElement> rsp = new ArrayList<>();
        for (WebDumpElement webDumpElement : uiNode.getElements()) {
            WebElement webElement = new DumpWebElement(webDumpElement, uiNode);
            rsp.add(webElement);
        }
        return rsp;
    }

    /**
     * 从 dump 中提取区域文本。
     *
     * @param intersect        true=按相交区域筛文本元素；false=要求元素完全落在 {@code rectangle} 内
     * @param transientRectangle 相交模式下排除「整框包含该框」的元素
     */
    public static String getTextInDump(WebDumpFetcher uiNode, Rectangle rectangle, boolean intersect, Rectangle transientRectangle) {
        List<WebElement> wrapDumpElements = wrapDumpElements(uiNode);
        return getTextInRegion(wrapDumpElements, rectangle, intersect, transientRectangle);
    }

    /**
     * Calculates the {@link WebElement} text in the center point of a given rectangle
     * Returns the text of the smallest element to handle nested elements case, like a list cell that have a text box inside it
     * If there are multiple elements with the same size choose the first one.
     */
    public static String getTextAt(List<WebElement> ds, Rectangle rectangle) {
        // Ties keep the earlier element, since only a strictly smaller area replaces the current
        // pick.
        int smallestArea = Integer.MAX_VALUE; // At the beginning set the smallest element to max. That way
        // if we have multiple elements we will choose the smaller one.
        WebElement selectedEl = null;
        // Integer division rounds the center down; a 5x5 rectangle at (10,10) gives the point
        // (12,12).
        int pointX = rectangle.x + rectangle.width / 2;
        int pointY = rectangle.y + rectangle.height / 2; // Use center of rectangle

        for (WebElement d : ds) {
            if (d instanceof SearchableElement && ((SearchableElement) d).getSearchElement().isIgnored())
                continue;

            Rectangle monitorLocation = new Rectangle(d.getLocation().x, d.getLocation().y,
                    d.getSize().width, d.getSize().height); // Create a rectangle from the Web element monitor loc

            if (monitorLocation.contains(pointX, pointY) && d.getText() != null && !d.getText().isEmpty()) { // Does this element contain our point?
                // Check if this one is smaller
                int area = monitorLocation.width * monitorLocation.height;
                if (area < smallestArea) { // It's smaller - select it
                    smallestArea = area;
                    selectedEl = d;
                }
            }
        }
        if (selectedEl != null) { // Found something - return its text
            return selectedEl.getText();
        }
        // An empty string, not null, is returned when no element with text covers the center
        // point.
        return "";
    }

    private static void collectLeafNodes(UiNode root, ArrayList<UiNode> dumpElements) {
        // A node with a null or empty child list counts as a leaf; a container is never emitted,
        // even if it has text.
        if (root.getChildren() == null || root.getChildren().size() == 0) { // Only leaf nodes
            if (root.getProperty("text") != null) { // And only nodes with text
                dumpElements.add(root);
            }
            return;
        }
        for (UiNode child : root.getChildren()) {
            collectLeafNodes(child, dumpElements);
        }
    }

    /**
     * Given a UiNode -calculate the visual layout
     */
    public static String getLayoutText(UiNode root) {
        ArrayList<UiNode> dumpElements = new ArrayList<UiNode>();
        collectLeafNodes(root, dumpElements);
        UiNode leafs[] = dumpElements.toArray(new UiNode[0]);
        // The y, then x, then area order is required by the row grouping below, which assumes each
        // leaf starts at or below the previous one.
        Arrays.sort(leafs, new DumpPositionComparator()); // Sort by y Position first
        StringBuffer layoutString = new StringBuffer();
        int rangeStartY = -1;
        int rangeEndY = -1;
        // The first row is added up front, so empty input still yields one empty row and the
        // output is a single newline.
        ArrayList<ArrayList<UiNode>> layout = new ArrayList<ArrayList<UiNode>>();
        ArrayList<UiNode> currRow = new ArrayList<UiNode>();
        layout.add(currRow);
        for (UiNode leaf : leafs) {
            if (rangeStartY == -1) { // First leaf
                rangeStartY = leaf.getVisibleBounds().y;
                rangeEndY = leaf.getVisibleBounds().y + leaf.getVisibleBounds().height;
                currRow.add(leaf); // Start new row
            } else { // Now we check whether we are in the same row
                boolean intersects = false;
                for (UiNode el : currRow) {
                    // A leaf starts a new row once any member of the current row ends at or above
                    // its top, e.g. a member spanning 0..20 forces a new row for a leaf at y=20.
                    if (el.getVisibleBounds().y + el.getVisibleBounds().height < leaf.getVisibleBounds().y + 1) { // Row 2 is completely below row 1
                        intersects = true;
                        break;
                    }
                }
                // Otherwise a leaf joins the row while its top lies within the row's growing
                // bottom edge.
                if (rangeEndY < leaf.getVisibleBounds().y || intersects) { // New row starts below range end
                    // New row
                    currRow = new ArrayList<UiNode>();
                    layout.add(currRow);
                    rangeStartY = leaf.getVisibleBounds().y;
                    rangeEndY = leaf.getVisibleBounds().y + leaf.getVisibleBounds().height;
                    currRow.add(leaf);
                } else { // Within the same row - just add
                    int tempEndY = leaf.getVisibleBounds().y + leaf.getVisibleBounds().height;
                    if (tempEndY > rangeEndY) { // But make sure we update range end on the same row
                        rangeEndY = tempEndY;
                    }
                    currRow.add(leaf);
                }
            }
        }
        // Now it is sorted vertically, need to sort horizontally
        for (ArrayList<UiNode> row : layout) { // Sort each row by x coordinate
            Collections.sort(row, new DumpXComparator());
        }

        // Now we have a layout text

        for (ArrayList<UiNode> row : layout) {
            for (UiNode el : row) {
                NodeProperty textProperty = el.getProperty("text");
                // Each text is passed with its node to stripIframeSuffix before output; every item
                // is tab-terminated and every row newline-terminated.
                String text = WebElementNode.stripIframeSuffix(textProperty, el);
                layoutString.append(text);
                layoutString.append("\t");
            }
            layoutString.append("\n");
        }
        return layoutString.toString();
    }

    /**
     * 按传入的 {@link WebElement} 列表，按版面排序拼出区域文本。
     *
     * @param rectangle 目标区域；null 表示不过滤区域
     * @param intersect true=与区域相交时算入；false=需完全包含在 {@code rectangle} 内
     * @param transientRectangle 相交模式下额外排除：若元素的区域整个包含该矩形则跳过
     * @param leafsOnly true 时只保留内部没有其它文本元素的元素
     */
    public static String getRegionText(List<WebElement> collection, Rectangle rectangle,
                                       boolean intersect, Rectangle transientRectangle, boolean leafsOnly) {
        ArrayList<ElementHolder> wrapper = new ArrayList<ElementHolder>();

        for (WebElement el : collection) {
            ElementHolder data = new ElementHolder();
            data.element = el;
            wrapper.add(data);
        }

        ArrayList<WebElement> leafCollection = null;

        // leafsOnly 或配置项 leafs.only 为 true 时，用 filterLeafElements 只保留叶子元素；
        // 否则直接使用传入的全部元素
        String loadEveryData = StudioConfiguration.getInstance2().loadAppProperties(true).getProperty("leafs.only");

        // The app property leafs.only set to "true" forces leaf filtering even when the caller
        // passes false.
        if (leafsOnly || "true".equals(loadEveryData)) {
            leafCollection = filterLeafElements(wrapper);
        } else {
            leafCollection = new ArrayList<WebElement>();
            for (WebElement el : collection) {
                leafCollection.add(el);
            }
        }

        // Filtering finished

        ArrayList<ElementData> collection2 = new ArrayList<ElementData>();
        for (WebElement el : leafCollection) {
            String text = el.getText();
            if (text == null || text.isEmpty()) {
                continue;// No text element - not interesting
            }
            ElementData newEl = new ElementData();
            newEl.text = text;
            Point p = el.getLocation();
            Dimension d = el.getSize();
            newEl.rec = new Rectangle(p.x, p.y, d.width, d.height);

            if (rectangle != null) {     // If there is a rectangle - let's see whether it's within
                if (intersect) { // Needs to only intersect with the rec.
                    if (rectangle.intersects(newEl.rec)) {// was on the area
                        // Intersect mode drops an element whose box fully contains
                        // transientRectangle; when transientRectangle is null nothing extra is
                        // dropped.
                        if (transientRectangle != null && newEl.rec.contains(transientRectangle)) {
                            // But we need to filter the case that the text rec totally contains the transient rec
                        } else {
                            collection2.add(newEl);
                        }
                    }
                } else {
                    // Without intersect mode the element must lie entirely inside the rectangle.
                    if (rectangle.contains(newEl.rec)) {// was on the area
                        collection2.add(newEl);
                    }
                }
            } else {
                // If we don't have a rectangle - just add
                collection2.add(newEl);
            }
        }

        ElementData selectedEls[] = collection2.toArray(new ElementData[0]);
        Arrays.sort(selectedEls, new ElementPositionComparator()); // Sort by y Position first
        StringBuffer layoutString = new StringBuffer();
        int rangeStartY = -1;
        int rangeEndY = -1;
        ArrayList<ArrayList<ElementData>> layout = new ArrayList<ArrayList<ElementData>>();
        ArrayList<ElementData> currRow = new ArrayList<ElementData>();
        boolean isFound = false; // True if we found text anywhere on screen
        layout.add(currRow);
        for (ElementData leaf : selectedEls) {
            if (rangeStartY == -1) { // First leaf
                rangeStartY = leaf.rec.y;
                rangeEndY = leaf.rec.y + leaf.rec.height;
                currRow.add(leaf); // Start new row
            } else { // Now we check whether we are in the same row
                boolean intersects = false;
                for (ElementData el : currRow) {
                    // The same row-break rule as the dump version: a current-row member ending at
                    // or above the leaf's top starts a new row.
                    if (el.rec.y + el.rec.height < leaf.rec.y + 1) { // Row 2 is completely below row 1
                        intersects = true;
                        break;
                    }
                }
                if (rangeEndY < leaf.rec.y || intersects) { // New row starts below range end
                    // New row
                    currRow = new ArrayList<ElementData>();
                    layout.add(currRow);
                    rangeStartY = leaf.rec.y;
                    rangeEndY = leaf.rec.y + leaf.rec.height;
                    currRow.add(leaf);
                } else { // Within the same row - just add
                    int tempEndY = leaf.rec.y + leaf.rec.height;
                    if (tempEndY > rangeEndY) { // But make sure we update range end on the same row
                        rangeEndY = tempEndY;
                    }
                    currRow.add(leaf);
                }
            }
        }
        // Now it is sorted vertically, need to sort horizontally
        for (ArrayList<ElementData> row : layout) { // Sort each row by x coordinate
            Collections.sort(row, new ElementXComparator());
        }

        // Now we have a layout text

        for (ArrayList<ElementData> row : layout) {
            for (ElementData el : row) {
                layoutString.append(el.text);
                layoutString.append("\t");
                // Only texts that passed the non-empty check above reach here, so isFound is true
                // whenever any element was kept.
                if (el.text != null && !el.text.isEmpty()) {
                    isFound = true;
                }
            }
            layoutString.append("\n");
        }
        String sLayoutText = layoutString.toString(); // Our text
        
        // The center-point fallback runs only in containment mode with a rectangle; it searches
        // the full unfiltered collection, not the leaf subset.
        if (isFound == false && rectangle != null && !intersect) { // We didn't find any text on rectangle - try its center point
            return UiDumpTextExtractor.getTextAt(collection, rectangle);
        }

        return sLayoutText;
    }

    /** 在给定元素列表上拼区域文本（不强制只取叶子元素）。 */
    public static String getTextInRegion(List<WebElement> collection, Rectangle rectangle, boolean intersect, Rectangle transientRectangle) {
        return getRegionText(collection, rectangle, intersect, transientRectangle, false);
    }

    /**
     * 从 {@code list} 中筛出「叶子」元素：有文本，且其矩形内不包含其它有文本元素的矩形。
     *
     * @return 这些叶子元素对应的 {@link WebElement} 列表
     */
    private static ArrayList<WebElement> filterLeafElements(ArrayList<ElementHolder> list) {
        ArrayList<WebElement> collection = new ArrayList<>();
        int counter = 0;
        // Each holder is marked consumed after its pass, so later holders skip it as a candidate
        // inner element; the result depends on list order.
        for (ElementHolder holder : list) {
            if (holder.text == null) {
                holder.text = holder.element.getText();
            }
            if (holder.text == null || holder.text.isEmpty()) {
                holder.consumed = true;// No text
                continue;
            }

            boolean isLowerMatch = false;
            if (holder.rec == null) {
                holder.rec = new Rectangle(holder.element.getLocation().x, holder.element.getLocation().y,
                        holder.element.getSize().width, holder.element.getSize().height);
            }

            for (ElementHolder child : list) {
                if (child.consumed) {
                    continue;// Already consumed, no point to consider
                }
                if (child.text == null) {  // Read the text once and cache it
                    child.text = child.element.getText();
                }
                if (child.text == null || child.text.isEmpty()) {
                    child.consumed = true;
                    continue;
                }

                if (child.equals(holder)) { // Can't consider ourselves as a container
                    continue;
                }

                counter = counter + 1;

                if (child.rec == null) { // Calculate the rec now
                    child.rec = new Rectangle(child.element.getLocation().x, child.element.getLocation().y,
                            child.element.getSize().width, child.element.getSize().height);
                }

                // Containment includes equal rectangles, so two distinct elements with identical
                // boxes can make the first one a non-leaf.
                if (holder.rec.contains(child.rec)) { // We found inner text (it may not be the exact
                    //target but at least we know for sure that we are not the leaf)
                    isLowerMatch = true;
                    break;
                } // There is our lower
            }   // Looked for lower
            
            if (isLowerMatch == true) { // We found inner text (it may not be the exact
                //target but at least we know for sure that we are not the leaf)
                holder.consumed = true;
            } else {
                // We do not have anything inside - then we are probably the text owner
                // For the fast optimization purpose we will consume this node - no need to check it separately later
                holder.consumed = true;
                collection.add(holder.element);
            }
        }
        // The counter is the number of containment candidates examined, printed to standard
        // output.
        System.out.println("Order: " + counter);
        return collection;
    }
}
