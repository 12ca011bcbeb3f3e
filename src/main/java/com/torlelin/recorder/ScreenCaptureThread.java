/*
 * Captures a screen provider's screen on its own thread, starting a new capture at most every 660
 * ms, and keeps a short rolling list of scene events: up to nine, or two in fast mode. Each scene
 * carries the latest mouse position, clip area, URL label and delay taken from events passed to
 * handleEvent. handleEvent also marks each event with whether a scene was captured since the event
 * before it. stopCapture ends both this thread and the image writer thread.
 */
package com.torlelin.recorder;

import com.torlelin.image.ScreenProvider;
import com.torlelin.imagecache.CachedImage;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Periodically captures screens from a screen provider and keeps the most
 * recent ones as scene events.
 */ 
public class ScreenCaptureThread extends Thread implements EventListener {
    private ArrayList<RecordedEvent> records = new ArrayList<RecordedEvent>();
    /**
     * volatile because stopCapture sets it from another thread while run polls it.
     */
    private volatile boolean stop = false;

    private int x = - 1;
    private int y = - 1;
    private String currentUrl = null;
    private long timestamp = -1;
    /**
     * Set by each capture and cleared by handleEvent, so each event learns whether a new scene
     * arrived since the previous event.
     */
    private boolean sceneDirty = false;
    
    private Rectangle clipRect = null;

    private ImageWriterThread inputThread = new ImageWriterThread();
    private ScreenProvider screenProvider;
    private boolean fastMode = false;
    private int maxRecords = 9;

    public ScreenCaptureThread(ScreenProvider screenProvider, boolean fastMode) {
        super("Screen recorder");
        this.screenProvider = screenProvider;
        this.fastMode = fastMode;
        if (fastMode) {
            maxRecords = 2;
        }
    }

    /**
     * Stop capture. 
     */
    public void stopCapture() {
        stop = true;
        // The writer thread is told to stop before this thread is joined, so both loops wind down
        // together.
        inputThread.stop = true;
        synchronized (this) {
            try {
                join();
            } catch (InterruptedException e) {
            }
        }
        try {
            inputThread.join(5000);
        } catch (InterruptedException e1) {
        }
    }
    
    /**
     * Adds a captured screen as a scene event.
     * 
     * @param image
     */
    private synchronized void addScene(BufferedImage image) {
        RecordedEvent event = new RecordedEvent(EventType.Scene);
        event.image = new CachedImage(image);
        sceneDirty = true;
        event.x = x;
        event.y = y;
        event.area = clipRect;
        event.label = currentUrl;
        event.delay = timestamp;
        records.add(event);
        //If there is too much record -> remove it
        if (records.size() > maxRecords) {
            RecordedEvent toRemove = records.remove(0);
            if (toRemove.image.getImage() != null) {
                toRemove.image.getImage().flush();
            }
        }
    }

    /**
     * Get all records.
     * @return
     */
    public synchronized RecordedEvent[] drainRecords() {
        System.out.println("Get all records");
        // Returns the scenes oldest first and empties the list, so each scene is handed out once.
        RecordedEvent[] result = records.toArray(new RecordedEvent[0]);
        records.clear();
        return result;
    }
    
    /**
     * Start capture.
     */
    public void startCapture() {
        start();
    }
    
    @Override
    public void run () {
        // Minimum time between capture starts in milliseconds; for example, if a capture began at
        // 1000 and the loop comes back at 1200, it sleeps 460 first.
        final long thresh = 660L;
        // This local timestamp is separate from the field; starting at 0 makes the first capture
        // run at once.
        long timestamp = 0;
        inputThread.setPriority(Thread.MIN_PRIORITY);
        inputThread.start();

        while (!stop) {
            long now = System.currentTimeMillis();
            long diff = now-timestamp;
            if (diff < thresh) {
                try {
                    sleep(thresh -diff);
                } catch (InterruptedException e) {
                    // An interrupt during the wait ends the capture loop.
                    return;
                }
            }
            timestamp = System.currentTimeMillis();
            BufferedImage image = screenProvider.getScreen(false).getImage();
            addScene(image);
        }
    }

    @Override
    public void handleEvent(RecordedEvent event) {
        // In fast mode, mouse moves are dropped before they can change the position or take the
        // scene flag.
        if (fastMode && event.type.equals(EventType.MouseMoved)) {
            return;
        }
        if (event.type.equals(EventType.MouseMoved)) {
            this.x = event.x;
            this.y = event.y;
        }
        // Clamps the area to the physical screen. On a screen 100 wide, x=-10 with width 50 gives
        // x=0 and width 40; x=90 with width 30 clamps x2 to 99, giving width 9.
        if (event.area != null) {
            Dimension screenSize = screenProvider.getPhysicalScreenSize();
            int x = event.area.x;
            int y = event.area.y;
            int x2 = event.area.x + event.area.width;
            int y2 = event.area.y + event.area.height;
            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            if (x2 >= screenSize.getWidth()) {
                x2 = (int)screenSize.getWidth() - 1;
            }
            if (y2 >= screenSize.getHeight()) {
                y2 = (int)screenSize.getHeight() - 1;
            }
            clipRect = new Rectangle(x, y, x2 - x, y2 - y);
        }
                // Every event that is not dropped, not only mouse moves, takes the scene flag and
                // updates the URL label and delay used for the following scenes.
                event.repeat = sceneDirty;
                sceneDirty = false;
                currentUrl = event.label;
                timestamp = event.delay;
    }
    
    public ScreenProvider getScreenProvider() {
        return screenProvider;
    }
}
