/*
 * Runs the receive-and-draw loop for one IosScreenImageReader until it is stopped or hits an
 * error. Each pass fetches one sliced image from the reader's screen client. A reset message
 * carries a whole encoded image that replaces the frame. Any other message has JSON metadata
 * listing draw instructions, each either new encoded bytes inside the slice data or the uid of a
 * rectangle kept from earlier frames. Rectangles are drawn onto the reader's latestImage and kept
 * in memory while in use. They move to temp PNG files once a frame stops using them, and are
 * deleted when the device lists them in drop_uids. Bandwidth and frame counts are reported about
 * every two minutes.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.IosSlicedImage;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceOpenProgress;
import com.torlelin.device.ios.screen.ScreenListener;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.concurrent.Timeout;
import com.google.gson.Gson;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

class IosScreenImageWorker implements Runnable {
    /**
     * Loop flag; once set, run exits before starting another pass.
     */
    boolean stop;
    final IosScreenImageReader reader;

    public IosScreenImageWorker(IosScreenImageReader reader) {
        this.reader = reader;
        this.stop = false;
    }

    public void setStop() {
        this.stop = true;
    }

    public boolean isStopped() {
        return stop;
    }

    /**
     * Deserialises the metadata into a CachedScreenDraw and gives each instruction its own slice
     * of slicesData. For example, offset 100 and length 40 copies bytes 100 to 139.
     */
    private CachedScreenDraw parseDraw(IosSlicedImage slicedImage) {
        Gson gson = new Gson();
        byte[] slicesData = slicedImage.getSlicesData();
        String json = slicedImage.getJsonMetadata();
        int size = slicesData != null ? slicesData.length : 0;
        IosScreenImageReader.log.trace("IOS IMAGE CACHING: Json Size: " + json.length() + " Image data Size: " + size);
        CachedScreenDraw cachedDraw = gson.fromJson(json, CachedScreenDraw.class);
        for (int i = 0; i < cachedDraw.getInstractions().length; i++) {
            CachedDrawInstruction instruction = cachedDraw.getInstractions()[i];
            int start = instruction.getRectangleOffset();
            int end = instruction.getRectangleOffset() + instruction.getRectangleLength();
            // A zero length leaves data null, which renderFrame reads as a reference to a
            // rectangle cached under the instruction's uid.
            byte[] data = instruction.getRectangleOffset() != end ? Arrays.copyOfRange(slicesData, start, end) : null;
            instruction.setData(data);
        }
        return cachedDraw;
    }

    /**
     * Lets the checked IOException from ImageIO.read escape without a throws clause; run's catch
     * then closes the reader.
     */
    @SneakyThrows
    private long renderFrame(CachedScreenDraw cachedDraw) {
        long bytes = 0;
        if (cachedDraw != null) {
            BufferedImage bi = reader.latestImage.get();
            // A new blank canvas is made when none exists or the draw's size differs from the
            // stored one; otherwise instructions paint over the previous frame.
            if (bi == null || reader.imageWidth != cachedDraw.getW() || reader.imageHeight != cachedDraw.getH()) {
                bi = new BufferedImage(cachedDraw.getW(), cachedDraw.getH(), BufferedImage.TYPE_INT_RGB);
                reader.latestImage.set(bi);
                reader.imageWidth = cachedDraw.getW();
                reader.imageHeight = cachedDraw.getH();
            }
            for (int i = 0; i < cachedDraw.getInstractions().length; i++) {
                CachedDrawInstruction instruction = cachedDraw.getInstractions()[i];
                byte[] imageData = instruction.getData();
                BufferedImage imageContent;
                if (imageData == null) {
                    // Returns null when the uid is in neither memory nor a readable file;
                    // storeCachedImage then stores nothing.
                    imageContent = loadCachedImage(instruction.getRectangleUid());
                    IosScreenImageReader.log.trace("IOS IMAGE CACHING: : Taking rectangle from cache: " + instruction.getRectangleUid());
                } else {
                    // Only newly sent bytes count toward the bandwidth figure; reused rectangles
                    // add nothing.
                    bytes += imageData.length;
                    imageContent = ImageIO.read(new ByteArrayInputStream(imageData));
                    IosScreenImageReader.log.trace("IOS IMAGE CACHING: Put rectangle into cache: " + instruction.getRectangleUid());
                }
                // Every drawn rectangle, new or reused, goes back into memory, so a rectangle read
                // from its temp file is cached in memory again while its file entry stays until
                // dropped.
                storeCachedImage(instruction.getRectangleUid(), imageContent, true);
                reader.currentUids.add(instruction.getRectangleUid());
                Graphics graphics = bi.getGraphics();
                graphics.drawImage(imageContent, instruction.getX(), instruction.getY(), null);
            }
            // Rectangles not used in this frame move from memory to temp files
            Set<Integer> uidsToRemove = new HashSet<>(reader.previousUids);

            // Example: previous {1,2,3} and current {2,3,4} leaves {1}, which is written to disk
            // and removed from memory.
            uidsToRemove.removeAll(reader.currentUids);
            for (int uid : uidsToRemove) {
                BufferedImage remoteImage = loadCachedImage(uid);
                // Clearing first removes the memory copy and any older temp file, so the uid keeps
                // at most the newly written file.
                dropCachedImage(uid);
                storeCachedImage(uid, remoteImage, false);
            }
            // The sets swap by reference: this frame's uids become the baseline, and a fresh set
            // collects the next frame's.
            reader.previousUids = reader.currentUids;
            reader.currentUids = new HashSet<>();
        } else {
            IosScreenImageReader.log.warn("Cannot get cached (8.6) image from ios device");
        }
        return bytes;
    }

    @Override
    public void run() {
        long lastCheckpointTime = System.currentTimeMillis();
        long bytesSinceLastTime = 0, fps = 0;
        Device device = DeviceManager.getInstance().findDevice(reader.deviceInfo.getSerialNumber());
        while (!stop) {
            try {
                CachedScreenDraw cachedDraw;
                IosSlicedImage slicedImage;
                // Marks the start of the pass for the frame limiter, which throttle consults at
                // the end.
                reader.frameLimiter.markNow();

                slicedImage = reader.screenClient.getOneSlicedImage();
                // A reset is recognised by the metadata text containing resetInstraction; its
                // slice data is then decoded as one whole image instead of rectangles.
                boolean resetSignal = slicedImage != null && slicedImage.getJsonMetadata().contains("resetInstraction");
                if (resetSignal) {
                    bytesSinceLastTime += (slicedImage.getJsonMetadata().getBytes().length + slicedImage.getSlicesData()
                            .length);
                    // ImageIO.read returns null for data it can't decode, leaving latestImage null
                    // until a rectangle frame creates a canvas.
                    reader.latestImage.set(ImageIO.read(new ByteArrayInputStream(slicedImage.getSlicesData())));
                } else if (slicedImage != null) {
                    cachedDraw = parseDraw(slicedImage);
                    bytesSinceLastTime += renderFrame(cachedDraw);
                    dropUids(cachedDraw);
                }
                // Counts every pass, including passes where no image arrived.
                fps++;

                ScreenListener l = reader.listener;
                if (l != null) {
                    // The listener gets the shared BufferedImage that later passes keep drawing
                    // into.
                    l.newScreen(reader.latestImage.get());
                }
                // Report bandwidth statistics roughly every two minutes
                long currentTimeMillis = System.currentTimeMillis();
                // Whole seconds must exceed 120, so the first report comes after at least 121
                // seconds and the division below never divides by zero. Example: 123,500 ms gives
                // 123 s, and 12,300,000 bytes / 123 = 100,000 bytes/sec, reported as 97 KB/s.
                if ((currentTimeMillis - lastCheckpointTime) / 1000L > 120) {
                    try {
                        long bytesPerSecond = bytesSinceLastTime / ((currentTimeMillis - lastCheckpointTime) / 1000L);
                        IosScreenImageReader.log.info("Screen stats for " + reader.deviceInfo.getSerialNumber() + " bytes/sec: " + bytesPerSecond + ", frames: " + fps);
                        reader.deviceInfo.setFrameCount(fps);
                        reader.deviceInfo.setBandwidthKbps(bytesPerSecond / 1024);
                        reader.deviceInfo.setStatsTimestamp(System.currentTimeMillis());
                        DeviceOpenProgress.reportPropertyDetails(device, "Bandwidth (KB/Sec)", "Success", Integer.valueOf((int) (bytesPerSecond / 1024)).toString());
                    } catch (Exception e) {
                        DeviceOpenProgress.reportPropertyError(device, "Bandwidth (KB/Sec)", "Failure", e);
                        // Rethrowing hands the error to the outer catch, which closes the reader
                        // and ends the loop.
                        throw e;
                    }
                    bytesSinceLastTime = 0;
                    fps = 0;
                    lastCheckpointTime = System.currentTimeMillis();
                }

                reader.frameLimiter.throttle(Timeout.of(50L));
            } catch (Throwable e) {
                DeviceOpenProgress.reportPropertyDetails(device, "Get Device Image", "Failure", e.getMessage());
                IosScreenImageReader.log.error("Error reading images", e);
                reader.close();
                break;
            }
        }

        // Reported as Success on every exit, including after the error path's break.
        DeviceOpenProgress.reportProperty(device, "Get Device Image", "Success");
    }

    /**
     * Each uid the device lists for dropping is removed from memory and from disk.
     */
    private void dropUids(CachedScreenDraw cachedScreenDraw) {
        CachedDropUid[] drop_uids = cachedScreenDraw.getDrop_uids();
        for (CachedDropUid drop_uid : drop_uids) {
            IosScreenImageReader.log.trace("IOS IMAGE CACHING: Drop uid from cache: " + drop_uid.getUID());
            dropCachedImage(drop_uid.getUID());
        }
    }

    private void dropCachedImage(int uid) {
        reader.imageCache.remove(uid);
        String filename = reader.imageFiles.get(uid);
        if (filename != null) {
            File file = new File(filename);
            file.delete();
            reader.imageFiles.remove(uid);
        }
    }

    /**
     * Checks memory first and then the temp file. Returns null when neither holds the uid or the
     * file can't be read, and logs the read failure.
     */
    private BufferedImage loadCachedImage(int uid) {
        File file = null;
        BufferedImage image = reader.imageCache.get(uid);
        if (image != null) {
            return image;
        }
        String filename = reader.imageFiles.get(uid);
        if (filename != null) {
            file = new File(filename);
            if (file.exists()) {
                try {
                    image = ImageIO.read(file);
                } catch (IOException e) {
                    IosScreenImageReader.log.error("Cannot read image from file: " + file.getAbsolutePath());
                }
            }
        }
        return image;
    }

    /**
     * Null images are ignored. With inMemory false the image is written as a PNG temp file for
     * this device and only its path is kept, so a failed write leaves the uid with no stored copy.
     */
    private void storeCachedImage(int uid, BufferedImage img, boolean inMemory) {
        if (img == null) {
            return;
        }
        if (inMemory) {
            reader.imageCache.put(uid, img);
        } else {
            File file = null;
            try {
                file = TempFileManager.getInstance()
                        .findOrCreateTempFile("cached-", ".png", reader.deviceInfo.getSerialNumber(), true);
                ImageIO.write(img, "png", file);
                reader.imageFiles.put(uid, file.getAbsolutePath());
            } catch (IOException e) {
                IosScreenImageReader.log.error("Cannot create temp file for cached image", e);
            }
        }
    }
}
