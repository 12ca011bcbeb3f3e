/*
 * Shows a device screen image scaled to fit the panel and lets the user inspect it, mark regions
 * on it and extract elements from it. Incoming frames arrive through handleNewImage, and
 * paintComponent draws them at the scale factor rate, which maps device-image pixels to panel
 * pixels and back. In the isAlt mode, mouse input drives a SelectionBox and a hover region
 * detector. In hierarchy mode, the image is frozen and a dump-tree overlay lets the user pick UI
 * nodes, which the popup menus turn into ImageObjects with cropped template images and
 * cross-platform locators. Callers can also queue short-lived rectangles, sight circles and
 * arrows, and a pulsing "Device Disconnected" screen is shown while connect is false.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.device.ScreenOverlay;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.NodeProperty;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ElementExtractor;
import com.torlelin.image.ImageObject;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.ImageZone;
import com.torlelin.image.SceneInjector;
import com.torlelin.image.TemplateImage;
import com.torlelin.image.deviceactions.input.DeviceMouseListener;
import com.torlelin.image.matcher.AdvanceSimilarityMatcher;
import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.image.xpath.SelectionListener;
import com.torlelin.imagecache.ImageMarkers;
import com.torlelin.imagestudio.ImageRegionDetector;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.imagestudio.model.ObjectsTableModel;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.Scene;
import com.torlelin.imagestudio.model.SceneManager;
import com.torlelin.imagestudio.model.ZoneManager;
import com.torlelin.recorder.CapturedImage;
import com.torlelin.recorder.ScreenMetrics;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ThreadUtils;

import imagestudio.ExtractSelectionDialog;
import imagestudio.SceneMouseListener;
import imagestudio.SelectionBox;
import imagestudio.SelectionState;
import imagestudio.actions.ExtractElementAction;
import imagestudio.app.ui.style.theme.ThemeColors;
import imagestudio.app.widget.infra.ActionMenuItem;
import imagestudio.lnf.LookAndFeelSupport;
import imagestudio.panels.ImageEnableListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Swing panel that serves as the screen overlay, scene source and dump-selection listener for one
 * device, and handles its own mouse events.
 */
@SuppressWarnings("ALL")
public class DeviceScreenPanel extends JPanel implements ScreenOverlay, SceneInjector, SelectionListener, MouseListener, MouseMotionListener {

    /**
     * Returns the frozen copy of the screen taken when hierarchy mode was switched on; painting
     * and element cropping both read it.
     */
    public BufferedImage getHierarchyUses() {
        return hierarchyUses;
    }

    @Override
    public BufferedImage getDisconnectedImage() {
        return disconnectedImage;
    }

    /**
     * Writes the static field, so the new image replaces the disconnected picture for every panel
     * instance, not just this one.
     */
    public void setDisconnectedImage(BufferedImage disconnectedImage) {
        DeviceScreenPanel.disconnectedImage = disconnectedImage;
    }

    /**
     * Filled once by the static initializer below; it is shared by all panels.
     */
    public static BufferedImage disconnectedImage = null;
    protected BufferedImage image = null;
    protected boolean isAlt = false;
    private DeviceMouseListener deviceMouseListener = null;
    protected SelectionBox selectionBox;
    protected boolean popupIsOpen = false;
    protected boolean hasFocus = false;
    protected Scene scene = null;
    boolean landscape;
    Dimension neededSize = null;
    /**
     * Panel pixels per device-image pixel; recomputed on every paint and used by every coordinate
     * conversion in both directions.
     */
    double rate = 1;
    /**
     * Preferred scale; outside manual mode, paint snaps rate to it whenever the fitted scale is
     * within 20 percent of it.
     */
    double targetRate = 1;
    /**
     * Set after a resize so that the next paint uses targetRate exactly instead of the fitted
     * scale.
     */
    boolean reset = false;
    AbstractDevice device = null;
    Dimension alternativeSize = null;
    Point lastMousePosition = null;
    boolean rightMouseIsOn = false;
    JMenuItem uniqueXPathMenuItem = new JMenuItem();
    JMenuItem uniqueXPathMenuItemNoText = new JMenuItem();
    BufferedImage hierarchyUses = null;
    private boolean inObjectSpy = false;
    private Dimension currentSize = null;
    private Rectangle selectedElement = null;
    private Frame parent;
    private DeviceKind originator;
    private boolean outOfFocus = false;
    private boolean hierarchyMode = false;
    DumpTreeOverlay screenView = null;
    private DumpTreeOverlay instrumentedOrWeb = null;
    private DumpTreeOverlay nonInstrumentedOnly = null;
    private Rectangle tmpRectangle = null;
    /**
     * Number of remaining paints that should still draw tmpRectangle; each paintComponent that
     * draws it decrements the count.
     */
    private int tmpRectanglePainted = 0;
    /**
     * Becomes true after paintedImage has drawn tmpRectangle once; while it is true, paintedImage
     * skips the rectangle.
     */
    private boolean tmpRectanglePaintedGetImage = false;
    private ImageEnableListener imageEnableListener = null;
    private KeyboardShortcutDispatcher keyEventDispacher = null;
    private BufferedImage screenImage = null;
    private Frame frameParent = null;
    //arrow parts
    private Point tempSwipeStart = null;
    private Point tempSwipeEnd = null;
    /**
     * Set after the temporary arrow is drawn, so its points are scaled and painted only once per
     * presentTempArrow call.
     */
    private boolean tmpArrowPainted = false;
    private boolean twoSidedArrow = false;
    private boolean insideArrow = false;

    /**
     * Radius in panel pixels of the sight circle; while get() returns null, the circle and its
     * tick marks are skipped.
     */
    private ExpiringReference<Integer> tmpCircleRadius = new ExpiringReference<Integer>();

    /**
     * While false, paintComponent draws only the disconnected screen; handleNewImage sets it back
     * to true when a frame arrives.
     */
    private boolean connect = true;

    /**
     * Registers the panel as its own mouse listener before any device listener exists. It also
     * adds a key dispatcher to the global KeyboardFocusManager, which close() must remove.
     */
    public DeviceScreenPanel(Frame parent, AbstractDevice device, DeviceKind originator) {
        setFocusable(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        this.device = device;
        this.parent = parent;
        this.originator = originator;
        setAutoscrolls(false);
        setBorder(LookAndFeelSupport.getInstance().getBoldLineBorder());
        keyEventDispacher = new KeyboardShortcutDispatcher(this);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyEventDispacher);
        addFocusListener(new FocusStateListener(this));
        selectionBox = new SelectionBox(this);
        // The image is always drawn at the panel origin, so the selection box needs no offset.
        selectionBox.setOffset(new Point(0, 0));
        initPopupMenu();
	}

    public void setHasFocus(boolean hasFocus) {
        this.hasFocus = hasFocus;
    }

    public DeviceKind getOriginator() {
        return originator;
    }

    @Override
    public boolean isInObjectSpy() {
        return inObjectSpy;
    }

    public void setInObjectSpy(boolean inObjectSpy) {
        this.inObjectSpy = inObjectSpy;
    }

    /**
     * Accepts a new frame along with its native size. The frame is ignored in isAlt and hierarchy
     * modes, so that the image under a selection or overlay stays fixed. The panel resizes only
     * when the size has changed. For example, a rotation from 1080x1920 to 1920x1080 at rate 0.5
     * gives setSize(960, 540).
     */
    public void handleNewImage(Dimension neededSize, BufferedImage image, boolean landscape) {
        // Any non-null frame proves the device is back, so the disconnected screen is dropped even
        // when the frame itself is ignored below.
        if ((!connect) && (image != null)) {
            setConnect(true);
        }
        if (isAlt || hierarchyMode) {
            return;
        }
        this.landscape = landscape;
        boolean setPreffered = false;
        if (neededSize != null && !neededSize.equals(currentSize)) {
            setPreffered = true;
        }
        // Copies the size, so later changes to the caller's Dimension cannot alter currentSize.
        currentSize = new Dimension(neededSize);
        this.image = image;
        // Frames that arrive while the panel is out of focus are dimmed before they are stored.
        if (outOfFocus)
            this.image = ImageUtils.enhanceContrast(this.image, 0.6);
        repaint();
        if (imageEnableListener != null)
            imageEnableListener.onImageEnabled();
        if(!ProductConfig.isManualMode()) {
            rate = targetRate;
        }
        // Resizing needs a parent container, because revalidate only lays out the panel when it is
        // part of a hierarchy; reset makes the next paint honour targetRate.
        if (setPreffered && getParent() != null) {
            setSize(new Dimension((int) (neededSize.getWidth() * rate), (int) (neededSize.getHeight() * rate)));
            this.neededSize = neededSize;
            reset = true;
            revalidate();
        }
    }

    /**
     * Binds the item to the WebView at the zero-based index but labels it one-based, so index 0 is
     * shown as "WebView 1".
     */
    final JMenuItem initShowInBrowserItem(JMenuItem item, int index) {
        item.setAction(new ShowWebViewAction(this, index));
        item.setText("WebView " + (index + 1));
        return item;
    }

    /**
     * Dims the current image at once when focus is lost. Clearing the flag does not undim it; the
     * next handleNewImage supplies a fresh frame.
     */
    public void setOutOfFocus(boolean outOfFocus) {
        if (image != null && outOfFocus) {
            image = ImageUtils.enhanceContrast(image, 0.6);
        }
        this.outOfFocus = outOfFocus;
    }

    public Dimension getImageSize() {
        return currentSize;
    }

    public Dimension getNeededSize() {
        return neededSize;
    }

    /**
     * Draws, in this order: the background, the scaled image, the hierarchy overlay, the isAlt
     * selection graphics, the temporary rectangle or sight, the persistent arrow, and last the
     * temporary arrow.
     */
    @Override
    protected void paintComponent(Graphics g) {
        // Nothing is drawn until the first frame has set a non-empty size.
        if (currentSize == null)
            return;
        if (currentSize.height == 0)
            return;
        // The disconnected screen centers a 100x100 icon, draws pulsing red text below it, sleeps
        // 20 ms on the paint thread and queues another repaint. This keeps the animation running
        // until setConnect(true).
        if (!connect) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            int x = (this.getWidth() / 2) - 50;
            int y = (this.getHeight() / 2) - 50;
            g.drawImage(disconnectedImage, x, y, 100, 100, null);
            // With a 4-second period, for example at 3000 ms: 3000/4000*511 = 383.25, which is
            // above 255, so the value becomes 511-383.25 = 127.75 and the red channel is 127.
            double guard = System.currentTimeMillis() % 4000;  // A number between 0 and 3999, inclusive.
            guard = (guard / 4000) * 511;  // A number between 0 and 511.
            if (guard > 255) guard = 511 - guard;  // Rise from 0 to 255, then fall back to 0.
            g.setColor(new Color((int) guard, 0, 0));
            g.setFont(g.getFont().deriveFont(Font.BOLD));
            g.drawString("Device Disconnected", x - 5, y + 125);
            ThreadUtils.sleep(20);
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    repaint();
                }

            };
            SwingUtilities.invokeLater(r);
            return;
        }
        // In hierarchy mode, the frozen copy is painted so that it matches the dump overlay's
        // coordinates.
        BufferedImage image2paint = image;
        if (hierarchyMode && hierarchyUses != null)
            image2paint = hierarchyUses;
        if (ProductConfig.isManualMode()) {
            g.setColor(ThemeColors.screenBackground);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        } else {
            g.clearRect(0, 0, this.getWidth(), this.getHeight());
        }
        if (image2paint == null)
            return;
        // Fits the whole image inside the panel while keeping its aspect ratio. For example, a
        // 540x1000 panel and a 1080x1920 image give min(0.5, 0.52) = 0.5.
        rate = Math.min((double) getWidth() / image2paint.getWidth(), (double) getHeight() / image2paint.getHeight());
        if(!ProductConfig.isManualMode()) {
            // Outside manual mode, the scale is rounded to two decimals and then snapped. For
            // example, with targetRate 0.5, a fitted value of 0.47 lies within 0.4 to 0.6, so rate
            // becomes 0.5.
            rate = Math.round(rate * 100d) / 100d;
            if (rate > 0.8 * targetRate && rate < 1.2 * targetRate) {
                rate = targetRate;
            }
        }
        if (reset) {
            rate = targetRate;
            reset = false;
        }
        // Records the drawn size; displayNonTempGraphics uses it to clamp the persistent arrow.
        neededSize = new Dimension((int) (image2paint.getWidth(null) * rate), (int) (image2paint.getHeight(null) * rate));
        g.drawImage(image2paint, 0, 0, (int) (image2paint.getWidth(null) * rate), (int) (image2paint.getHeight(null) * rate), this);
        // The overlay is painted with the same rate so that node outlines line up with the scaled
        // image.
        if (hierarchyMode && screenView != null) {
            screenView.paint(g, rate, new Rectangle(currentSize), 0, 0);
        }
        if (isAlt) {
            Graphics2D g2d = (Graphics2D) g;
            // A dashed stroke whose width and dash length follow the scale, drawn in XOR mode so
            // that it stays visible on light and dark pixels alike.
            BasicStroke bs2 = new BasicStroke((float) rate, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, (float) rate, new float[]{(float) (2 * rate)}, 0f);
            g2d.setStroke(bs2);
            g.setColor(Color.red);
            g2d.setXORMode(Color.white);
            // The hover-detected element is outlined only while the selection box is not being
            // moved or first drawn. The rate/2 offset centers the outline on the scaled pixel.
            if (selectedElement != null && selectionBox.getState() != SelectionState.MOVING
                    && selectionBox.getState() != SelectionState.INITIAL_DRAW) {
                g2d.setColor(Color.red);
                g2d.setStroke(new BasicStroke(2));
                g2d.drawRect((int) (selectedElement.x * rate + rate / 2), (int) (selectedElement.y * rate + rate / 2), (int) (selectedElement.width * rate), (int) (selectedElement.height * rate));
            }
            selectionBox.paint(g, new Point(0, 0));
        }

        // The field is read once, so the null check and the drawing use the same rectangle even if
        // presentTemptRec replaces it meanwhile.
        Rectangle tmp = tmpRectangle;
        if (tmp != null && tmpRectanglePainted > 0) {
            Graphics2D g2d = (Graphics2D) g;
            g2d.setColor(Color.red);
            g2d.setStroke(new BasicStroke(2));
            int x = (int) (tmp.x * rate);
            int y = (int) (tmp.y * rate);
            g2d.drawRect(x, y, (int) (tmp.width * rate), (int) (tmp.height * rate));
            // Counts down the paints; drawTimes = 3 keeps the rectangle visible for three
            // repaints.
            tmpRectanglePainted--;
            Integer circleRadius = tmpCircleRadius.get();
            // The sight is a translucent circle centered on the rectangle's top-left corner. Each
            // tick line starts 2 px inside the rim and ends at a quarter radius in. For example,
            // radius 40 gives a left tick from x-38 to x-30.
            if (circleRadius != null) {
                g2d.setColor(new Color(0.9f, 0.00f, 0, (float) (0.36)));
                g2d.drawOval(x - circleRadius, y - circleRadius, 2 * circleRadius, 2 * circleRadius);
                g2d.drawLine(x - circleRadius + 2, y, x - ((3 * circleRadius) / 4), y);
                g2d.drawLine(x + circleRadius - 2, y, x + ((3 * circleRadius) / 4), y);
                g2d.drawLine(x, y - circleRadius + 2, x, y - ((3 * circleRadius) / 4));
                g2d.drawLine(x, y + circleRadius - 2, x, y + ((3 * circleRadius) / 4));
            }
        }
        Point tmpArrowStart = tempSwipeStart;
        Point tmpArrowEnd = tempSwipeEnd;

        // The persistent arrow is drawn before the temporary one, so the temporary arrow appears
        // on top.
        displayNonTempGraphics(g);

        // The stored points are scaled in place. The tmpArrowPainted flag keeps them from being
        // scaled again and keeps the arrow to a single paint.
        if (tmpArrowStart != null && tmpArrowEnd != null && !tmpArrowPainted) {
            Graphics2D g2d = (Graphics2D) g;

            tmpArrowStart.x = (int) (tmpArrowStart.x * rate);
            tmpArrowStart.y = (int) (tmpArrowStart.y * rate);
            tmpArrowEnd.x = (int) (tmpArrowEnd.x * rate);
            tmpArrowEnd.y = (int) (tmpArrowEnd.y * rate);
            Point mid = new Point((tmpArrowStart.x + tmpArrowEnd.x) / 2, (tmpArrowStart.y + tmpArrowEnd.y) / 2);

            // Two-sided arrows are split at the midpoint. Inside arrows run from both ends toward
            // the middle; outside arrows run from the middle toward both ends.
            if (twoSidedArrow) {
                if (insideArrow) {
                    ImageMarkers.fillArrow(g2d, tmpArrowStart, mid, 10, Color.RED);
                    ImageMarkers.fillArrow(g2d, tmpArrowEnd, mid, 10, Color.RED);
                } else {
                    ImageMarkers.fillArrow(g2d, mid, tmpArrowStart, 10, Color.RED);
                    ImageMarkers.fillArrow(g2d, mid, tmpArrowEnd, 10, Color.RED);
                }
            } else
                ImageMarkers.fillArrow(g2d, tmpArrowStart, tmpArrowEnd, 10, Color.RED);
            tmpArrowPainted = true;
        }
    }

    /**
     * Renders the current image at its native scale, together with the pending temporary rectangle
     * and arrow, and returns it as a new RGB image. It returns null before the first frame has
     * arrived.
     */
    public BufferedImage paintedImage() {
        if (currentSize == null)
            return null;
        if (currentSize.height == 0)
            return null;
        BufferedImage image2paint = image;
        if (hierarchyMode && hierarchyUses != null)
            image2paint = hierarchyUses;

        BufferedImage paintedImage = new BufferedImage(image2paint.getWidth(), image2paint.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = paintedImage.getGraphics();
        g.clearRect(0, 0, this.getWidth(), this.getHeight());

        // The factor is 1, so marks stay in image coordinates rather than panel coordinates.
        double rate2inverse = 1;
        g.drawImage(image2paint, 0, 0, (int) (image2paint.getWidth(null) * rate2inverse), (int) (image2paint.getHeight(null) * rate2inverse), this);

        Rectangle tmp = tmpRectangle;
        if (tmp != null && !tmpRectanglePaintedGetImage) {
            Graphics2D g2d = (Graphics2D) g;
            g2d.setColor(Color.red);
            g2d.setStroke(new BasicStroke(2));

            g2d.drawRect((int) (tmp.x * rate2inverse), (int) (tmp.y * rate2inverse), (int) (tmp.width * rate2inverse), (int) (tmp.height * rate2inverse));
            tmpRectanglePaintedGetImage = true;
        }
        Point tmpArrowStart = tempSwipeStart;
        Point tmpArrowEnd = tempSwipeEnd;

        // tmpArrowPainted is shared with paintComponent, so whichever of the two runs first is the
        // one that draws the arrow.
        if (tmpArrowStart != null && tmpArrowEnd != null && !tmpArrowPainted) {
            Graphics2D g2d = (Graphics2D) g;
            tmpArrowStart.x = (int) (tmpArrowStart.x * rate2inverse);
            tmpArrowStart.y = (int) (tmpArrowStart.y * rate2inverse);
            tmpArrowEnd.x = (int) (tmpArrowEnd.x * rate2inverse);
            tmpArrowEnd.y = (int) (tmpArrowEnd.y * rate2inverse);
            ImageMarkers.fillArrow(g2d, tmpArrowStart, tmpArrowEnd, 10, Color.RED);
            tmpArrowPainted = true;
        }
        return paintedImage;
    }

    @Override
    public Dimension getSize() {
        return super.getSize();
    }

    /**
     * Converts panel coordinates to image coordinates. At rate 0.5, the panel point (100, 200)
     * maps to (200, 400).
     */
    @Override
    public Point getRawPoint(Point panelPosition) {
        return new Point((int) (panelPosition.x / rate), (int) (panelPosition.y / rate));
    }

    /**
     * Converts image coordinates to absolute screen coordinates. The panel must be showing,
     * because getLocationOnScreen throws otherwise.
     */
    @Override
    public Point getScreenPoint(Point p) {
        return new Point((int) (p.x * rate) + getLocationOnScreen().x, (int) (p.y * rate) + getLocationOnScreen().y);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Sends each scene listener the cursor position in image pixels and the pixel color there,
     * masked to RGB, with white used outside the image. It also sends a speed, measured as the
     * distance from the point recorded at press and converted to image pixels.
     */
    private void updateDraggedStatusListeners(MouseEvent e) {
        Point p = new Point((int) (e.getX() / rate), (int) (e.getY() / rate));
        int rgb = 0xFFFFFF;
        if (ImageUtils.containsPoint(image, p))
            rgb = image.getRGB(p.x, p.y) & 0xFFFFFF;
        Dimension mouseSpeed = new Dimension((int) (Math.abs(lastMousePosition.x - e.getX()) / rate), (int) (Math.abs(lastMousePosition.y - e.getY()) / rate));
        Dimension imageSize = null;
        if (image != null)
            imageSize = new Dimension(image.getWidth(), image.getHeight());
        for (SceneMouseListener listener : listeners) {
            listener.mouseChange(p.x, p.y, mouseSpeed, rgb, true, imageSize);
        }
    }

    /**
     * Mouse moves are reported with no speed and no image size, a white color, and the dragging
     * flag set to false.
     */
    private void updateMovedStatusListeners(Point p) {
        int rgb = 0xFFFFFF;
        Dimension mouseSpeed = null;
        Dimension imageSize = null;
        for (SceneMouseListener listener : listeners) {
            listener.mouseChange(p.x, p.y, mouseSpeed, rgb, false, imageSize);
        }
    }

    /**
     * In hierarchy mode, a press selects the overlay node under the cursor. In isAlt mode, the
     * press records which button was used, opens a popup on platforms that trigger popups on
     * press, and grows the selection box when the left button lands inside it.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        if (hierarchyMode) {
            screenView.selectAt(e.getX(), e.getY(), rate);
            repaint();
            return;
        }
        if (!isAlt)
            return;
        if (e.getButton() != MouseEvent.BUTTON1) {
            rightMouseIsOn = true;
        } else rightMouseIsOn = false;
        // The bounds test uses the raw panel point, not an image-scaled point.
        if (!ImageUtils.containsPoint(image, new Point(e.getX(), e.getY()))) return;
        // This is the reference point from which updateDraggedStatusListeners measures drag speed.
        lastMousePosition = e.getPoint();
        showPopup(e);
        if (e.getButton() != MouseEvent.BUTTON1)
            return;
        if (selectionBox.contains(e.getPoint())) {
            selectionBox.resize(1500, 1500);
            requestFocusInWindow();
            repaint();
        }
    }

    /**
     * Switches the overlay between the non-instrumented dump, which is built on first use and then
     * cached, and the cached instrumented or web dump. It returns false and leaves screenView
     * unchanged when the instrumented view is requested but none is cached.
     */
    public boolean toggleDump(boolean instrumented) {
        DumpTreeOverlay overlay = null;

        if (!instrumented) {
            if (nonInstrumentedOnly == null)
                nonInstrumentedOnly = generateNonInstrumentedOnly();
            overlay = nonInstrumentedOnly;
        } else if (instrumentedOrWeb != null) {
            overlay = instrumentedOrWeb;
        }
        if (overlay != null) {
            PropertiesDialog propDialog = (PropertiesDialog) device.getProxySettings().getDialog();
            propDialog.refreshDump(overlay);
            screenView = overlay;
            repaint();
            return true;
        }
        return false;
    }

    /**
     * Opens the popup menu that matches the mode, either when the event is the platform's popup
     * trigger or when the right button is used on macOS.
     */
    private void showPopup(MouseEvent e) {
        if (ProductConfig.disablePopups) {
            return;
        }
        if (e.isPopupTrigger() || (OperatingSystemUtil.isOsx() && e.getButton() == MouseEvent.BUTTON3)) {
            if (hierarchyMode) {
                // The first pass looks only at properties of type "class"; the second also accepts
                // "known_class" and "knownSuperClass" values and adds the Android web view
                // classes.
                boolean isWeb = false;
                UiNode node = screenView.getSelectedNode();
                if (node != null) {
                    NameFilter nameFilter = NameFilter.of("class", "known_class");
                    for (NodeProperty prop : node.getProperties(nameFilter)) {
                        if ("class".equalsIgnoreCase(prop.getType())) {
                            if ("WEBVIEW".equalsIgnoreCase(prop.getValue()) ||
                                    "UIWebBrowserView".equalsIgnoreCase(prop.getValue()) ||
                                    "UIWebView".equalsIgnoreCase(prop.getValue()) ||
                                    "_UIWebViewScrollView".equalsIgnoreCase(prop.getValue())) {
                                isWeb = true;
                                break;
                            }
                        }
                    }
                    for (NodeProperty prop : node.getProperties(nameFilter)) {
                        if ("known_class".equalsIgnoreCase(prop.getType()) || "knownSuperClass".equalsIgnoreCase(prop.getType())) {
                            if ("WEBVIEW".equalsIgnoreCase(prop.getValue()) ||
                                    "UIWebBrowserView".equalsIgnoreCase(prop.getValue()) ||
                                    "UIWebView".equalsIgnoreCase(prop.getValue()) ||
                                    "_UIWebViewScrollView".equalsIgnoreCase(prop.getValue()) ||
                                    "android.webkit.WebView".equalsIgnoreCase(prop.getValue()) ||
                                    "org.chromium.content.browser.JellyBeanContentView".equalsIgnoreCase(prop.getValue())) {
                                isWeb = true;
                                break;
                            }
                        }
                    }
                    // When a node is selected, Show In Browser is always visible but is enabled
                    // only for web nodes; the JavaScript console item is hidden for other nodes.
                    showInBrowserGenericMenu.setVisible(true);
                    showInBrowserGenericMenu.setEnabled(isWeb || node.isWeb());
                    javascriptConsoleMenuItem.setVisible(isWeb || node.isWeb());
                }
                // The non-instrumented dump item is offered unless the current dump is already
                // non-instrumented, with web nodes as an exception.
                noneInstrumentedDumpMenuItem.setVisible(!isDumpNonInstrumented() || (node != null && node.isWeb()));
                extractPropertiesMenu.show(e.getComponent(), e.getX(), e.getY());
            } else {
                // Stores the image and frame at popup time, so the extract and verify actions read
                // them later through getScreenImage and getFrameParent.
                screenImage = image;
                frameParent = parent;
                if (device != null && device.isRecording())
                    verifyPopupMenu.show(e.getComponent(), e.getX(), e.getY());
                else
                    extractPopupMenu.show(e.getComponent(), e.getX(), e.getY());


            }
        }
    }

    public SelectionBox getSelectionBox() {
        return selectionBox;
    }

    public Rectangle getAutoSelectedElement() {
        return selectedElement;
    }

    /**
     * Popups are also checked on release, because some platforms trigger them there. In isAlt
     * mode, only a left release after a left press finishes the selection box.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        if (isAlt) {
            showPopup(e);
            if (e.getButton() != MouseEvent.BUTTON1)
                return;
            if (!rightMouseIsOn) {
                if (selectionBox.release(e.getPoint()))
                    repaint();
            }
            rightMouseIsOn = false;
        } else if (hierarchyMode && e.getButton() != MouseEvent.BUTTON1) {
            showPopup(e);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    public double getRate() {
        return rate;
    }

    /**
     * Any value set here lasts only until the next paint recomputes rate from the panel size.
     */
    public void setRate(Double newRate) {
        rate = newRate;
    }

    public void setTargetRate(double targetRate) {
        this.targetRate = targetRate;
    }

    private JPopupMenu extractPopupMenu = new JPopupMenu();
    private JPopupMenu verifyPopupMenu = new JPopupMenu();
    private JMenuItem extractElementMenuItem = new JMenuItem();
    private JMenuItem verifyElementMenuItem = new JMenuItem();
    //hierarchy menu
    private JPopupMenu extractPropertiesMenu = new JPopupMenu();
    private JMenuItem extractPropertiesElementMenuItem = new JMenuItem();
    private JMenuItem extractMultipleElementMenuItem = new JMenuItem();
    private JMenuItem ignoreElementMenuItem = new JMenuItem();
    private JMenuItem javascriptConsoleMenuItem = new JMenuItem();
    private JMenuItem noneInstrumentedDumpMenuItem = new JMenuItem();

    /**
     * Builds both menus once. The extract items are left out when ProductConfig.automationOnly or
     * onlyMode is set. The XPath items replace the JMenuItems created by the field initializers.
     */
    private void initPopupMenu() {
        extractElementMenuItem.setAction(new ExtractElementAction(this));
        extractElementMenuItem.addActionListener(new ExtractElementListener(this));
        extractPropertiesElementMenuItem.addActionListener(new ExtractPropertiesListener(this));
        extractPropertiesElementMenuItem.setText("Extract Object");

        if (!ProductConfig.automationOnly && !ProductConfig.onlyMode)
            extractPropertiesMenu.add(extractPropertiesElementMenuItem);
        extractMultipleElementMenuItem.addActionListener(new ExtractMultipleListener(this));
        extractMultipleElementMenuItem.setText("Extract Multiple Elements");
        if (!ProductConfig.automationOnly && !ProductConfig.onlyMode)
            extractPropertiesMenu.add(extractMultipleElementMenuItem);

        ignoreElementMenuItem.addActionListener(new IgnoreElementListener(this));
        ignoreElementMenuItem.setText("Ignore");
        extractPropertiesMenu.add(ignoreElementMenuItem);

        uniqueXPathMenuItem = new JMenuItem("Copy Unique XPath");
        uniqueXPathMenuItem.addActionListener(new CopyUniqueXPathListener(this));
        extractPropertiesMenu.add(uniqueXPathMenuItem);


        uniqueXPathMenuItemNoText = new JMenuItem("Copy Unique XPath (skip text)");
        uniqueXPathMenuItemNoText.addActionListener(new CopyUniqueXPathSkipTextListener(this));
        extractPropertiesMenu.add(uniqueXPathMenuItemNoText);

        showInBrowserGenericMenu.setText("Show In Browser");
        extractPropertiesMenu.add(showInBrowserGenericMenu);


        javascriptConsoleMenuItem.addActionListener(new OpenJavascriptConsoleAction(this));
        javascriptConsoleMenuItem.setText("Open Javascript Console");
        extractPropertiesMenu.add(javascriptConsoleMenuItem);

        noneInstrumentedDumpMenuItem.addActionListener(new NonInstrumentedDumpAction(this));
        noneInstrumentedDumpMenuItem.setText("Non-Instrumented-Dump");
        extractPropertiesMenu.add(noneInstrumentedDumpMenuItem);

        // Tracks whether the hierarchy menu is open; mouseMoved stops hover detection while
        // popupIsOpen is set.
        extractPropertiesMenu.addPopupMenuListener(new PopupMenuOpenStateListener(this));

        if (!ProductConfig.automationOnly && !ProductConfig.onlyMode)
            extractPopupMenu.add(extractElementMenuItem);
        extractPopupMenu.addPopupMenuListener(new PopupMenuVisibilityListener(this));
        verifyElementMenuItem.setAction(new ExtractElementAction(this));
        verifyElementMenuItem.addActionListener(new VerifyElementListener(this));
        verifyPopupMenu.add(verifyElementMenuItem);
        verifyPopupMenu.addPopupMenuListener(new PopupVisibilityListener(this));


    }

    /**
     * Forgets the cached scene, so the next getScene builds and registers a new one.
     */
    public void initScene() {
        scene = null;
    }

    /**
     * Builds the scene lazily from the frozen hierarchy image and the current overlay, registers
     * it with SceneManager and caches the manager's current scene. hierarchyUses must already be
     * set, that is, hierarchy mode must have been entered before the first call.
     */
    public Scene getScene() {
        if (scene == null) {
            CapturedImage capturedImage = new CapturedImage();
            capturedImage.image = hierarchyUses;
            capturedImage.height = hierarchyUses.getHeight();
            capturedImage.width = hierarchyUses.getWidth();
            capturedImage.originator = getOriginator();
            capturedImage.screenView = screenView;
            SceneManager.getInstance().addScene(capturedImage);
            scene = SceneManager.getInstance().getCurrentScene();
        }
        return scene;
    }

    public BufferedImage getScreenImage() {
        return screenImage;
    }

    public Frame getFrameParent() {
        return frameParent;
    }

    /**
     * Reconnecting clears outOfFocus, so later frames are no longer dimmed; the repaint switches
     * between the live image and the disconnected screen.
     */
    public void setConnect(boolean connect) {
        this.connect = connect;
        if (connect)
            outOfFocus = false;
        repaint();
    }

    @Override
    public boolean isHierarcyMode() {
        return hierarchyMode;
    }

    /**
     * Turning the mode on freezes a copy of the current image, falling back to the same object
     * when cloning fails. Turning it off leaves hierarchyUses as it was.
     */
    public void setHierarcyMode(boolean hierarchyMode) {
        this.hierarchyMode = hierarchyMode;
        if (hierarchyMode) {
            try {
                hierarchyUses = ImageUtils.cloneImage(image);
            } catch (Exception e) {
                e.printStackTrace();
                hierarchyUses = image;
            }
        }
    }

    public DumpTreeOverlay getScreenView() {
        return screenView;
    }

    /**
     * The field is assigned first because isDumpNonInstrumented inspects screenView. A view whose
     * root has children is cached as non-instrumented and disables the toggle; otherwise it
     * becomes the instrumented view and enables the toggle. Passing null clears both caches.
     */
    public void setScreenView(DumpTreeOverlay screenView) {
        this.screenView = screenView;
        if (screenView == null) {
            instrumentedOrWeb = nonInstrumentedOnly = null;
        } else if (isDumpNonInstrumented()) {
            nonInstrumentedOnly = screenView;
            setDumpToggleEnabled(false);
        } else {
            instrumentedOrWeb = screenView;
            setDumpToggleEnabled(true);
        }
    }

    /**
     * The toggle is enabled and selected together. Nothing happens when the device has no dialog
     * yet, but device.getProxySettings() itself must be non-null.
     */
    private void setDumpToggleEnabled(boolean enabled) {
        PropertiesDialog dialog = (PropertiesDialog) device.getProxySettings().getDialog();
        if (dialog != null) {
            dialog.setDumpToggleEnabled(enabled);
            dialog.setDumpToggleSelected(enabled);
        }
    }

    /**
     * Requests a fresh non-instrumented dump from the device synchronously, with Safari web views
     * included. The overlay reports selections to the device's properties panel under the key
     * "panel".
     */
    final DumpTreeOverlay generateNonInstrumentedOnly() {
        DumpOptions dumpRequest = DumpOptions.builder().setNonInstrumentedOnly(true).addExtraDumpOption("safari.webview.include", "true").build();
        DumpTreeOverlay overlay = new DumpTreeOverlay(device.dumpScreen(dumpRequest));
        overlay.putListener("panel", (SelectionListener) device.getProxySettings().getPanel());
        return overlay;
    }

    public boolean isDumpInstrumentable() {
        return instrumentedOrWeb != null;
    }

    public boolean isDumpInstrumentedOrWeb() {
        return (screenView != null && screenView == instrumentedOrWeb);
    }

    /**
     * Shows the rectangle for a single paint.
     */
    @Override
    public void presentTemptRec(Rectangle r) {
        presentTemptRec(r, 1);
    }

    @Override
    public void presentTemptRec(Rectangle r, int drawTimes) {
        // The rectangle is in image coordinates; paintComponent scales it by rate when drawing.
        tmpRectangle = r;
        tmpRectanglePainted = drawTimes;
    }

    /**
     * Copies the points, so the in-place scaling done during paint never changes the caller's
     * objects. It returns the current rate to the caller.
     */
    @Override
    public double presentTempArrow(Point start, Point end, boolean twoSidedArrow, boolean insideArrow) {
        tempSwipeStart = new Point(start);
        tempSwipeEnd = new Point(end);
        this.twoSidedArrow = twoSidedArrow;
        this.insideArrow = insideArrow;
        tmpArrowPainted = false;
        return rate;
    }


    /**
     * Scales the radius from image pixels to panel pixels and caps it. For example, radius 100 at
     * rate 0.5 with maxRadius 40 gives min(50, 40) = 40. The center is queued as a 1x1 rectangle,
     * whose corner paintComponent uses as the circle's center.
     */
    public void presentTemptSight(Point center, int radius, int maxRadius) {
        Dimension size = new Dimension(1, 1);
        int correctedRadius = (int) Math.min(Math.round(radius * rate), maxRadius);
        tmpCircleRadius.set(new Integer(correctedRadius), 500);
        presentTemptRec(new Rectangle(center, size));
    }

    /**
     * The persistent arrow keeps being drawn on every paint until stopShowingArrow clears this
     * flag.
     */
    boolean displayNonTempArrow = false;
    private Point middle;
    private int arrowLen;


    /**
     * Draws a vertical double arrow centered on arrowCenter. It shares twoSidedArrow and
     * insideArrow with the temporary arrow, so a later presentTempArrow call also changes how this
     * arrow is drawn.
     */
    public void showDoubleArrow(Point arrowCenter, int arrowLength, boolean insideArrow) {
        twoSidedArrow = true;
        this.insideArrow = insideArrow;

        middle = arrowCenter;
        arrowLen = arrowLength;
        displayNonTempArrow = true;
    }

    public void stopShowingArrow() {
        displayNonTempArrow = false;
    }

    /**
     * Scales against the device's screen size instead of the image. For example, middle (500,
     * 1000), length 300 and scale 0.5 give a start of (250, 650), an end of (250, 350) and a
     * midpoint of (250, 500). Both ends are clamped to the drawn image height after the midpoint
     * has been taken.
     */
    private void displayNonTempGraphics(Graphics g) {
        Graphics2D g2d;
        if (middle != null && displayNonTempArrow) {
            Dimension size = device.getScreenSize();
            double newRate = Math.min((double) getWidth() / size.getWidth(), (double) getHeight() / size.getHeight());

            g2d = (Graphics2D) g;
            Point nonTmpArrowStart = new Point();
            Point nonTmpArrowEnd = new Point();
            int len = arrowLen;
            nonTmpArrowStart.x = (int) (middle.x * newRate);
            nonTmpArrowStart.y = (int) ((middle.y + len) * newRate);
            nonTmpArrowEnd.x = (int) (middle.x * newRate);
            nonTmpArrowEnd.y = (int) ((middle.y - len) * newRate);
            Point mid = new Point((nonTmpArrowStart.x + nonTmpArrowEnd.x) / 2, (nonTmpArrowStart.y + nonTmpArrowEnd.y) / 2);

            if (nonTmpArrowEnd.y < 0)
                nonTmpArrowEnd.y = 0;
            if (neededSize != null && nonTmpArrowStart.y > neededSize.getHeight())
                nonTmpArrowStart.y = (int) neededSize.getHeight();
            if (twoSidedArrow) {
                if (insideArrow) {
                    ImageMarkers.fillArrow(g2d, nonTmpArrowStart, mid, 10, Color.RED);
                    ImageMarkers.fillArrow(g2d, nonTmpArrowEnd, mid, 10, Color.RED);
                } else {
                    ImageMarkers.fillArrow(g2d, mid, nonTmpArrowStart, 10, Color.RED);
                    ImageMarkers.fillArrow(g2d, mid, nonTmpArrowEnd, 10, Color.RED);
                }
            } else
                ImageMarkers.fillArrow(g2d, nonTmpArrowStart, nonTmpArrowEnd, 10, Color.RED);
        }
    }

    /**
     * Forwards mouse, motion and wheel events to the device. The field is assigned after the
     * calls, so during this registration addMouseListener still treats the previous device
     * listener as the one to keep last.
     */
    public void resetMouseAdapter(AbstractDevice device) {
        DeviceMouseListener ma2 = new DeviceMouseListener(device);
        addMouseMotionListener(ma2);
        addMouseListener(ma2);
        addMouseWheelListener(ma2);
        deviceMouseListener = ma2;
    }

    // Keeps the device mouse listener registered after any newly added listener.
    @Override
    public void addMouseListener(MouseListener l) {
        // If l is the device listener itself, it is removed and added back once, not twice.
        if (deviceMouseListener != null) {
            removeMouseListener(deviceMouseListener);
            super.addMouseListener(l);
            if (deviceMouseListener != l) super.addMouseListener(deviceMouseListener);
        } else super.addMouseListener(l);
    }

    public void setImageEnableListener(ImageEnableListener imageEnableListener) {
        this.imageEnableListener = imageEnableListener;
    }

    public boolean isLandscape() {
        return landscape;
    }

    /**
     * The overlay already holds the selection, so this only repaints.
     */
    @Override
    public void setSelectedNode(UiNode newNode) {
        repaint();
    }

    /**
     * When no instrumented view has been cached yet, the updated non-instrumented view is promoted
     * to instrumentedOrWeb and the dump toggle is enabled.
     */
    @Override
    public void modelUpdated(UiNode root) {
        repaint();
        if (instrumentedOrWeb == null) {
            instrumentedOrWeb = nonInstrumentedOnly;
            nonInstrumentedOnly = null;
            setDumpToggleEnabled(true);
        }
    }

    /**
     * Must be called when the panel is disposed. Otherwise the global focus manager keeps the key
     * dispatcher and, through it, the panel; close() also stops the device listener.
     */
    public void close() {
        if (keyEventDispacher != null && KeyboardFocusManager.getCurrentKeyboardFocusManager() != null)
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyEventDispacher);
        if (deviceMouseListener != null)
            deviceMouseListener.stop();
    }

    /**
     * Builds objects from the selected nodes and lets the user choose which ones to keep and a
     * target zone. Each chosen object is added to that zone, and a failure on one object is logged
     * without stopping the rest. The zone and the object table are then notified once.
     */
    public void extractMultipleElements(UiNode[] selections) {
        if (screenView == null || selections == null) {
            _log.warn("can not extract null elements");
            return;
        }
        ArrayList<ImageObject> elementsList = getExtractedObjects(selections);
        if (elementsList != null && !elementsList.isEmpty()) {
            ExtractSelectionDialog selectDialog = new ExtractSelectionDialog(elementsList);
            selectDialog.setVisible(true);
            if (!selectDialog.isCancel() && selectDialog.isApplied()) {
                ImageZone zone = selectDialog.getZone();
                ArrayList<ImageObject> selectedElements = (ArrayList<ImageObject>) (ArrayList) selectDialog.getSelectedElements();
                for (ImageObject elem : selectedElements) {
                    try {
                        ZoneManager.getInstance().addObjectByZoneName(zone.getName(), elem);
                    } catch (Exception e) {
                        _log.warn("can not extract object." + e.getMessage(), e);
                    }
                }
                zone.setChanged(true);
                ProjectModel.getInstance().zoneChanged(zone);
                ObjectsTableModel.getInstance().fireTableDataChanged();
            }
        }
    }

    /**
     * Upper limit on the number of objects that one multi-selection can produce.
     */
    private static final int MAX_EXTRACTED_OBJECT_SIZE = 50;

    /**
     * Turns each node into an ImageObject with a locator name and a cropped template image. Null
     * nodes, nodes with an empty area and nodes that throw are skipped, and exceptions are logged
     * per node. Extraction stops at MAX_EXTRACTED_OBJECT_SIZE objects.
     */
    private ArrayList<ImageObject> getExtractedObjects(UiNode[] selections) {
        ArrayList<ImageObject> arrayList = new ArrayList<ImageObject>();
        for (UiNode node : selections) {
            try {
                if (arrayList.size() >= MAX_EXTRACTED_OBJECT_SIZE) return arrayList;
                if (node != null) {
                    ImageObject imageObject = new ImageObject();
                    String name = null;
                    if (node.isWeb())
                        name = extractWebObject(node, imageObject, name);
                    else
                        name = extractNativeObject(node, imageObject, name);
                    TemplateImage templateImage = new TemplateImage();
                    // Clamps the node bounds to the frozen image. For example, x = -10 and width
                    // 100 on a 1080-wide image give x = 0, u = 90 and w = 90.
                    int x = node.getVisibleBounds().x, y = node.getVisibleBounds().y;
                    if (x < 0) x = 0;
                    if (y < 0) y = 0;
                    int u = (node.getVisibleBounds().x + node.getVisibleBounds().width);
                    int v = (node.getVisibleBounds().y + node.getVisibleBounds().height);
                    if (u > hierarchyUses.getWidth())
                        u = hierarchyUses.getWidth();
                    if (v > hierarchyUses.getHeight())
                        v = hierarchyUses.getHeight();
                    int w = u - x;
                    int h = v - y;

                    Rectangle rect = new Rectangle(x, y, w, h);
                    ScreenMetrics metrics = ScreenMetrics.forDevice(getOriginator(), -1, -1);
                    ImageRegionDetector detector = new ImageRegionDetector(hierarchyUses,
                            new Rectangle(x, y, w, h),
                            metrics.getTimeout(),
                            metrics.getDelayShort(),
                            metrics.getDelayMedium(),
                            metrics.getDelayLong());
                    if (detector.findRegion(true)) {
                        Rectangle rect2 = detector.getRegion();
                        // The detected region replaces the bounds only when it is smaller and
                        // larger than 25 pixels. For example, 90x40 = 3600 bounds and a 60x30 =
                        // 1800 detected region use the detected region.
                        if (rect2.width * rect2.height < rect.width * rect.height && rect2.width * rect2.height > 25) {
                            rect = rect2;
                        }
                    }
                    if (w > 0 && h > 0) {
                        templateImage.setImage(ImageUtils.cloneImage(hierarchyUses).getSubimage(rect.x, rect.y, rect.width, rect.height));
                        templateImage.setFilterType(AdvanceSimilarityMatcher.getInstance());
                        // getScene may build and register the scene here if none exists yet.
                        templateImage.setOriginatorFilePath(getScene().getFile().getName());
                        templateImage.setOriginatorX(rect.x);
                        templateImage.setOriginatorY(rect.y);
                        imageObject.addImage(templateImage);
                        if (name != null)
                            imageObject.applyName(name, false, true, true);
                        arrayList.add(imageObject);
                    }
                }
            } catch (Exception e) {
                _log.warn("can not extract object", e);
            }
        }
        return arrayList;
    }

    private String extractNativeObject(UiNode node, ImageObject imageObject, String name) {
        String iosName = extractIosNativeObject(node, imageObject, name);
        String bbName = extractBBNativeObject(node, imageObject, name);
        String wpName = extractWPNativeObject(node, imageObject, name);
        String androidName = extractAndroidNativeObject(node, imageObject, name);
        DeviceType currentDeviceType = device.getDeviceType();
        guessOtherOsData(currentDeviceType, imageObject);
        String selectedName = selectObjectName(iosName, bbName, wpName, androidName, currentDeviceType);
        boolean hasChildren = node.hasChildren();
        if (hasChildren) {
            String method = imageObject.getNativeMethodFor(currentDeviceType);
            String value = imageObject.getNativeValueFor(currentDeviceType);
            imageObject.setNativeMethodFor("xpath", currentDeviceType);
            imageObject.setValueFor("//*[@" + method + "='" + value + "']", currentDeviceType);
        }
        return selectedName;
    }

    /**
     * Device types other than iOS, BB and WP8 use the Android name.
     */
    private String selectObjectName(String iosName, String bbName, String wpName, String androidName, DeviceType currentDeviceType) {
        String name;
        if (currentDeviceType == DeviceType.IOS_APP
                || currentDeviceType == DeviceType.IOS)
            name = iosName;
        else if (currentDeviceType == DeviceType.BB)
            name = bbName;
        else if (currentDeviceType == DeviceType.WP8) {
            name = wpName;
        } else {
            name = androidName;
        }
        return name;
    }

    /**
     * Empty and null strings are both turned into null, so callers can test with a single null
     * check.
     */
    private String getIfNotEmpty(String data) {
        if (data != null && !data.isEmpty()) {
            return data;
        }
        return null;
    }

    /**
     * Each non-empty iOS field is copied to the matching fields of the other platforms and sets
     * their methods. Later blocks overwrite methods set by earlier ones, so the last non-empty
     * field wins. For example, with both class and text present, the iOS method ends up as "text".
     */
    private void guessFromIOSData(ImageObject imageObject) {
        String value = getIfNotEmpty(imageObject.getIosXpath());
        if (value != null) {
            imageObject.setIosNativeMethod("xpath");
            imageObject.setXpath(value);

            imageObject.setNativeMethod("xpath");
            imageObject.setWpXpath(value);

            imageObject.setWpMethod("xpath");
        }

        value = getIfNotEmpty(imageObject.getIosClass());
        if (value != null) {
            imageObject.setIosNativeMethod("class");
            imageObject.setNativeClass(value);

            imageObject.setNativeMethod("class");
            imageObject.setWpClass(value);

            imageObject.setWpMethod("class");
            imageObject.setBbClass(value);

            imageObject.setBbNativeMethod("class");
        }

        value = getIfNotEmpty(imageObject.getIosAccessibilityIdentifier());
        if (value != null) {
            imageObject.setIosNativeMethod("accessibilityIdentifier");
            imageObject.setNativeId(value);

            imageObject.setNativeMethod("id");
            imageObject.setWpName(value);


            imageObject.setWpMethod("name");
        }

        value = getIfNotEmpty(imageObject.getIosAccessibilityLabel());
        if (value != null) {
            imageObject.setIosNativeMethod("accessibilityLabel");
            imageObject.setNativeId(value);

            imageObject.setNativeMethod("contentDescription");
            imageObject.setWpContent(value);
            imageObject.setWpMethod("content");
        }

        value = getIfNotEmpty(imageObject.getIosText());
        if (value != null) {
            imageObject.setIosNativeMethod("text");
            imageObject.setNativeText(value);

            imageObject.setNativeMethod("text");
            imageObject.setWpText(value);
            imageObject.setWpMethod("text");

            imageObject.setBbText(value);
            imageObject.setBbNativeMethod("text");
        }

        value = getIfNotEmpty(imageObject.getIosPlaceholder());
        if (value != null) {
            imageObject.setIosNativeMethod("placeholder");
            imageObject.setHint(value);

            imageObject.setNativeMethod("hint");
        }
    }

    /**
     * Mirrors the iOS mapping from Android fields; as there, the last non-empty field decides each
     * platform's method.
     */
    private void guessFromAndroidData(ImageObject imageObject) {
        String value = getIfNotEmpty(imageObject.getXpath());
        if (value != null) {
            imageObject.setNativeMethod("xpath");
            imageObject.setIosXpath(value);

            imageObject.setIosNativeMethod("xpath");
            imageObject.setWpXpath(value);

            imageObject.setWpMethod("xpath");
        }

        value = getIfNotEmpty(imageObject.getNativeClass());
        if (value != null) {
            imageObject.setNativeMethod("class");
            imageObject.setIosClass(value);

            imageObject.setIosNativeMethod("class");
            imageObject.setWpClass(value);

            imageObject.setWpMethod("class");
            imageObject.setBbClass(value);

            imageObject.setBbNativeMethod("class");
        }

        value = getIfNotEmpty(imageObject.getNativeId());
        if (value != null) {
            imageObject.setNativeMethod("id");
            imageObject.setIosAccessibilityIdentifier(value);

            imageObject.setIosNativeMethod("accessibilityIdentifier");
            imageObject.setWpName(value);
            imageObject.setWpMethod("name");
        }

        value = getIfNotEmpty(imageObject.getContentDescription());
        if (value != null) {
            imageObject.setNativeMethod("contentDescription");
            imageObject.setIosAccessibilityLabel(value);

            imageObject.setIosNativeMethod("accessibilityLabel");
            imageObject.setWpContent(value);
            imageObject.setWpMethod("content");
        }

        value = getIfNotEmpty(imageObject.getNativeText());
        if (value != null) {
            imageObject.setNativeMethod("text");
            imageObject.setIosText(value);

            imageObject.setIosNativeMethod("text");
            imageObject.setWpText(value);
            imageObject.setWpMethod("text");

            imageObject.setBbText(value);
            imageObject.setBbNativeMethod("text");
        }

        value = getIfNotEmpty(imageObject.getHint());
        if (value != null) {
            imageObject.setNativeMethod("hint");
            imageObject.setIosPlaceholder(value);
            imageObject.setIosNativeMethod("placeholder");
        }
    }

    /**
     * Copies the WP8 fields to the Android, iOS and BB fields; later blocks overwrite earlier
     * method choices.
     */
    private void guessFromWPData(ImageObject imageObject) {
        String value = getIfNotEmpty(imageObject.getWpXpath());
        if (value != null) {
            imageObject.setWpMethod("xpath");
            imageObject.setXpath(value);

            imageObject.setNativeMethod("xpath");
            imageObject.setIosXpath(value);

            imageObject.setIosNativeMethod("xpath");
        }

        value = getIfNotEmpty(imageObject.getWpClass());
        if (value != null) {
            imageObject.setWpMethod("class");
            imageObject.setNativeClass(value);

            imageObject.setNativeMethod("class");
            imageObject.setIosClass(value);

            imageObject.setIosNativeMethod("class");
            imageObject.setBbClass(value);

            imageObject.setBbNativeMethod("class");
        }

        value = getIfNotEmpty(imageObject.getWpName());
        if (value != null) {
            imageObject.setWpMethod("name");
            imageObject.setNativeId(value);

            imageObject.setNativeMethod("id");
            imageObject.setIosAccessibilityIdentifier(value);
            imageObject.setIosNativeMethod("accessibilityIdentifier");
        }

        value = getIfNotEmpty(imageObject.getContentDescription());
        if (value != null) {
            imageObject.setNativeMethod("contentDescription");
            imageObject.setIosAccessibilityLabel(value);

            imageObject.setNativeMethod("accessibilityLabel");
            imageObject.setWpContent(value);
            imageObject.setWpMethod("content");
        }

        value = getIfNotEmpty(imageObject.getWpText());
        if (value != null) {
            imageObject.setNativeText(value);
            imageObject.setNativeMethod("text");

            imageObject.setIosText(value);
            imageObject.setIosNativeMethod("text");

            imageObject.setBbText(value);
            imageObject.setBbNativeMethod("text");
        }
    }

    /**
     * Copies the BB class and text to the other platforms; text, when present, overrides class as
     * the method.
     */
    private void guessFromBBData(ImageObject imageObject) {
        String value = getIfNotEmpty(imageObject.getBbClass());
        if (value != null) {
            imageObject.setBbNativeMethod("class");
            imageObject.setNativeClass(value);

            imageObject.setNativeMethod("class");
            imageObject.setIosClass(value);

            imageObject.setIosNativeMethod("class");
            imageObject.setWpClass(value);
            imageObject.setWpMethod("class");
        }

        value = getIfNotEmpty(imageObject.getBbText());
        if (value != null) {
            imageObject.setBbNativeMethod("text");
            imageObject.setNativeText(value);

            imageObject.setNativeMethod("text");
            imageObject.setIosText(value);

            imageObject.setIosNativeMethod("text");
            imageObject.setWpText(value);
            imageObject.setIosNativeMethod("text");
        }
    }

    /**
     * Only the current platform's data is used as the source; for other device types the object is
     * left as extracted.
     */
    private void guessOtherOsData(DeviceType currentDeviceType, ImageObject imageObject) {
        if (currentDeviceType == DeviceType.IOS_APP
                || currentDeviceType == DeviceType.IOS) {
            guessFromIOSData(imageObject);
        } else if (currentDeviceType == DeviceType.ANDROID) {
            guessFromAndroidData(imageObject);
        } else if (currentDeviceType == DeviceType.WP8) {
            guessFromWPData(imageObject);
        } else if (currentDeviceType == DeviceType.BB) {
            guessFromBBData(imageObject);
        }
    }

    /**
     * "NO_ID" counts as no id. Only the first non-empty value in the order hint, text, id, content
     * description is considered for the name. A name passed in is never replaced.
     */
    private String extractAndroidNativeObject(UiNode node, ImageObject imageObject, String name) {
        String nativeId = node.getPropertyValue("id");
        if (nativeId == null || nativeId.equalsIgnoreCase("NO_ID"))
            nativeId = null;
        String text = node.getPropertyValue("text");
        String clazz = node.getPropertyValue("class");
        String contentDescription = node.getPropertyValue("contentDescription");
        String hint = node.getPropertyValue("hint");

        imageObject.setContentDescription(contentDescription);
        imageObject.setNativeText(text);
        imageObject.setNativeId(nativeId);
        imageObject.setNativeClass(clazz);
        imageObject.setHint(hint);
        imageObject.setNativeEnabled(true);

        if (hint != null && !hint.isEmpty()) {
            if (name == null)
                name = hint;
        } else if (text != null && !text.isEmpty()) {
            if (name == null)
                name = text;
        } else if (nativeId != null) {
            if (name == null)
                name = nativeId;
        } else if (contentDescription != null && name == null)
            name = contentDescription;

        return name;
    }

    /**
     * Later properties of the same type overwrite earlier ones. The name is the value of the first
     * property of any type, even a type that is not copied.
     */
    private String extractWPNativeObject(UiNode node, ImageObject imageObject, String name) {
        for (NodeProperty prop : node.getProperties(NameFilter.ANY)) {
            if ("text".equals(prop.getType())) {
                imageObject.setWpText(prop.getValue());
            } else if ("name".equals(prop.getType())) {
                imageObject.setWpName(prop.getValue());
            } else if ("class".equals(prop.getType())) {
                imageObject.setWpClass(prop.getValue());
            } else if ("content".equals(prop.getType())) {
                imageObject.setWpContent(prop.getValue());
            }
            if (name == null)
                name = prop.getValue();
        }
        imageObject.setWpEnabled(true);
        return name;
    }

    /**
     * Both "text" and "label" go to the BB text field, and the last one wins; as for WP, the name
     * comes from the first property.
     */
    private String extractBBNativeObject(UiNode node, ImageObject imageObject, String name) {
        for (NodeProperty prop : node.getProperties(NameFilter.ANY)) {
            if ("text".equals(prop.getType()) || "label".equals(prop.getType())) {
                imageObject.setBbText(prop.getValue());
            } else if ("class".equals(prop.getType())) {
                imageObject.setBbClass(prop.getValue());
            }
            if (name == null)
                name = prop.getValue();
        }
        imageObject.setBbEnabled(true);
        return name;
    }

    /**
     * The name is taken in priority order text, accessibility label, identifier, placeholder,
     * class, and only from the first non-empty value among them.
     */
    private String extractIosNativeObject(UiNode node, ImageObject imageObject, String name) {
        String text = node.getPropertyValue("text");
        String accessibilityLabel = node.getPropertyValue("accessibilityLabel");
        String accessibilityIdentifier = node.getPropertyValue("accessibilityIdentifier");
        String placeholder = node.getPropertyValue("placeholder");
        String clazz = node.getPropertyValue("class");

        imageObject.setIosText(text);
        imageObject.setIosAccessibilityLabel(accessibilityLabel);
        imageObject.setIosAccessibilityIdentifier(accessibilityIdentifier);
        imageObject.setIosPlaceholder(placeholder);
        imageObject.setIosClass(clazz);
        if (text != null && !text.isEmpty()) {
            if (name == null)
                name = text;
        } else if (accessibilityLabel != null && !accessibilityLabel.isEmpty()) {
            if (name == null)
                name = accessibilityLabel;
        } else if (accessibilityIdentifier != null && !accessibilityIdentifier.isEmpty()) {
            if (name == null)
                name = accessibilityIdentifier;
        } else if (placeholder != null && !placeholder.isEmpty()) {
            if (name == null)
                name = placeholder;
        } else if (clazz != null && !clazz.isEmpty()) {
            if (name == null)
                name = clazz;
        }
        imageObject.setIosEnabled(true);
        return name;
    }

    /**
     * The first text, id or name attribute sets the web method and value and enables web lookup.
     * Every searched attribute is then stored as an identifier, with only text values trimmed.
     */
    private String extractWebObject(UiNode node, ImageObject imageObject, String name) {
        for (NodeProperty prop : node.getProperties(ElementExtractor.SEARCH_ATTRIBUTES)) {
            if ("text".equals(prop.getType())) {
                imageObject.setWebMethod("text");
            } else if ("id".equals(prop.getType())) {
                imageObject.setWebMethod("id");
            } else if ("name".equals(prop.getType())) {
                imageObject.setWebMethod("name");
            } else continue;
            if (name == null)
                name = prop.getValue().trim();
            imageObject.setWebValue(prop.getValue());
            imageObject.setWebEnabled(true);
            break;
        }
        for (NodeProperty prop : node.getProperties(ElementExtractor.SEARCH_ATTRIBUTES)) {
            if ("text".equals(prop.getType()))
                imageObject.putWebIdentifier(prop.getType(), prop.getValue().trim());
            else
                imageObject.putWebIdentifier(prop.getType(), prop.getValue());
        }
        return name;
    }

    /**
     * Listeners receive every move and, in isAlt mode, every drag; none are removed in this class.
     */
    public void addSceneMouseListener(SceneMouseListener sceneMouseListener) {
        listeners.add(sceneMouseListener);
    }

    /**
     * Field initializers run before the constructor body, so the list exists before any mouse
     * event can reach the listeners.
     */
    private ArrayList<SceneMouseListener> listeners = new ArrayList<SceneMouseListener>();

    static {
        // Loaded once for the class. If reading throws an IOException, the stack trace is printed
        // and the shared image stays null.
        try {
            disconnectedImage = ImageIO.read(DeviceScreenPanel.class.getResourceAsStream("/imagestudio/resources/Disconnected.png"));
        } catch (IOException exc) {
            exc.printStackTrace();
        }
    }

    static Logger _log = Logger.getLogger(DeviceScreenPanel.class);

    /**
     * Drags in isAlt mode with a non-left button are ignored. Listeners are updated only after a
     * press inside the image has recorded lastMousePosition.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        if (isAlt) {
            if (rightMouseIsOn)
                return;
            if (selectionBox.drag(e.getPoint()))
                repaint();
            if (e != null && lastMousePosition != null)
                updateDraggedStatusListeners(e);
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Listeners receive the image-space position in every mode, before the isAlt check.
        Point p = new Point((int) (e.getX() / rate), (int) (e.getY() / rate));
        updateMovedStatusListeners(p);
        if (!isAlt)
            return;

        if (popupIsOpen)
            return;
        if (selectionBox.hover(e.getPoint()))
            repaint();
        // Hover detection probes a square at the cursor whose side is metrics.getRetries(), using
        // the iPhone metrics for iPhone devices. Points closer than that to the right or bottom
        // edge are skipped. Leaving the image clears the element without repainting.
        if (ImageUtils.containsPoint(image, p)) {
            //case the originator is iphone select ScreenMetrics iphoneMetrics
            ScreenMetrics metrics = originator == DeviceKind.IPHONE ?
                    ScreenMetrics.iphoneMetrics : ScreenMetrics.defaultMetrics;

            if (!(p.x + metrics.getRetries() < image.getWidth() && p.y + metrics.getRetries() < image.getHeight()))
                return;

            ImageRegionDetector detector = new ImageRegionDetector(image,
                    new Rectangle(p.x, p.y, metrics.getRetries(), metrics.getRetries()),
                    metrics.getPollTimeout(),
                    metrics.getSwipeDuration(),
                    metrics.getTapDuration(),
                    metrics.getLongPressDuration());
            if (detector.start()) {
                selectedElement = detector.getRegion();
                repaint();
            }
        } else selectedElement = null;
    }

    @Override
    public boolean isAlt() {
        return isAlt;
    }

    @Override
    public Scene injectScene() {
        return getScene();
    }

    /**
     * A dump whose root has children counts as non-instrumented; a missing view or root counts as
     * instrumented.
     */
    private boolean isDumpNonInstrumented() {
        boolean isNonInstrumented = false;
        if (screenView != null && screenView.getRoot() != null) {
            isNonInstrumented = screenView.getRoot().hasChildren();
        }
        return isNonInstrumented;
    }

    private final JMenuItem layoutVerificationMenuItem = new JMenuItem();

    /**
     * Takes the layout item out of the menu on every call, so passing null leaves it removed.
     * Removing l before adding it keeps a repeated call with the same listener to a single
     * registration. On macOS, the panel must already be inside a window when l is non-null.
     */
    public void setLayoutValidationActionListener(ActionListener l) {
        layoutVerificationMenuItem.removeAll();
        extractPropertiesMenu.remove(layoutVerificationMenuItem);
        if (l != null) {
            layoutVerificationMenuItem.removeActionListener(l);
            layoutVerificationMenuItem.setText("Add to layout");
            layoutVerificationMenuItem.setActionCommand("Add to layout");
            layoutVerificationMenuItem.addActionListener(l);
            extractPropertiesMenu.add(layoutVerificationMenuItem);
            if (OperatingSystemUtil.isOsx()) {
                SwingUtilities.getWindowAncestor(DeviceScreenPanel.this).setAlwaysOnTop(false);
            }
        }
    }




    /**
     * Initialized with the other field initializers before the constructor body runs, so it exists
     * when initPopupMenu sets its text and adds it.
     */
    ActionMenuItem showInBrowserGenericMenu = new ShowInBrowserMenu(this);

}
