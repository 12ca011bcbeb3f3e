/*
 * Base for iOS agents that talk over a socket. It owns the Socket, gives stream access and
 * null-guarded option setters, and turns pointer events into device touches. The three-argument
 * touchDown, touchUp and touchMove run the inherited handler, rotate the point with toDeviceCoords
 * in landscape, then call touchBegin, touchEnd or touchMove, which subclasses override to send
 * commands. The base touch, tap, key and button methods only call touch(), so subclasses call
 * super before sending. disconnectDevice closes and forgets the socket, after which isSocketClosed
 * is true.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.AppInfoKey;
import com.torlelin.device.ios.DeviceTransform;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.device.screen.Screen;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.image.agent.AbstractInputEventHandler;
import com.torlelin.image.agent.commands.multitouch.gesture.events.UiEvent;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public abstract class IPhoneSocketAgent extends AbstractInputEventHandler implements DeviceTransform, IphoneImageAgent {
    private static Logger _log = Logger.getLogger(AbstractInputEventHandler.class);

    public abstract int getMaxEvents();

    public abstract void init(long serialNo) throws PortNotFoundOnDeviceException, IOException;

    public void sendMultiTouch(List<UiEvent> action) {
        touch();

    }

    public void touchBegin(int x, int y) {
        touch();
    }

    public void touchEnd(int x, int y) {
        touch();
    }

    public void touchMove(int x, int y) {
        touch();
    }

    @Override
    public void touchDown(int x, int y) {
        // The two-argument form skips coordinate conversion and passes the point straight to
        // touchBegin.
        touchBegin(x, y);
    }

    @Override
    public void touchUp(int x, int y) {
        touchEnd(x, y);
    }

    @Override
    public boolean touchDown(int x, int y, boolean leftClick) {
        super.touchDown(x, y, leftClick);
        try {
            // never runs; lets the handler below catch IOExceptions that are rethrown unchecked
            if (false) {
                throw (IOException) null;
            }
            Point point = new Point(x, y);
            Point deviceCoords = toDeviceCoords(point);
            touchBegin(deviceCoords.x, deviceCoords.y);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Same mapping as touchDown, ending the touch at the converted point.
     */
    @Override
    public boolean touchUp(int x, int y, boolean leftClick) {
        super.touchUp(x, y, leftClick);
        try {
            // never runs; lets the handler below catch IOExceptions that are rethrown unchecked
            if (false) {
                throw (IOException) null;
            }
            Point point = new Point(x, y);
            Point deviceCoords = toDeviceCoords(point);
            touchEnd(deviceCoords.x, deviceCoords.y);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Same mapping as touchDown, moving the touch to the converted point.
     */
    @Override
    public boolean touchMove(int x, int y, boolean leftClick) {
        super.touchMove(x, y, leftClick);
        try {
            // never runs; lets the handler below catch IOExceptions that are rethrown unchecked
            if (false) {
                throw (IOException) null;
            }
            Point point = new Point(x, y);
            Point deviceCoords = toDeviceCoords(point);
            touchMove(deviceCoords.x, deviceCoords.y);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public Point toDeviceCoords(Point point) {
        // In landscape the point is rotated: (x, y) becomes (H - y, x), with H from
        // getScreenHeight. With H 960, (100, 200) becomes (760, 100). Portrait points are returned
        // as an unchanged copy.
        Point res = new Point(point);
        if (isLandscape()) {
            int temp = res.y;
            res.y = res.x;
            res.x = getScreenHeight() - temp;
        }
        return res;
    }

    public Point toScreenCoords(Point point) {
        // Inverse of toDeviceCoords: (x, y) becomes (y, H - x), so (760, 100) with H 960 gives
        // back (100, 200).
        Point res = new Point(point);
        if (isLandscape()) {
            int temp = res.x;
            res.x = res.y;
            res.y = getScreenHeight() - temp;
        }
        return res;
    }

    public abstract boolean isLandscape();

    public boolean closed() {
        return isSocketClosed();
    }

    public abstract ScreenFrame getFrame(boolean lowRes);

    public abstract Dimension getPreferredSize();

    public abstract void closeApplication();

    public abstract void close();

    public abstract String getAppInfo(AppInfoKey param);

    protected abstract int getScreenHeight();

    private Socket socket;

    protected void setSocket(Socket socket) {
        this.socket = socket;
    }

    protected boolean isSocketNull() {
        return socket == null;
    }

    protected boolean isSocketClosed() {
        // A missing socket counts as closed.
        return isSocketNull() || socket.isClosed();
    }

    protected boolean isSocketConnected() {
        // A missing socket counts as not connected.
        return !isSocketNull() && socket.isConnected();
    }

    protected OutputStream getOutputStream() throws IOException {
        // Needs a socket set through setSocket; unlike the option setters, the stream getters have
        // no null guard.
        return socket.getOutputStream();
    }

    protected InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public void disconnectDevice(String msg, boolean reboot) {
        String infoMsg = (msg == null ? "Closing socket with a device" : "Closing socket with a device: " + msg);
        _log.warn(infoMsg);
        // Closes without throwing, then clears the field so later calls see a missing socket.
        IOUtils.closeQuietly(socket);
        setSocket(null);
    }

    protected void setReceiveBufferSize(int size) throws SocketException {
        // setReceiveBufferSize, setSoTimeout and enableTcpNoDelay do nothing while no socket is
        // set.
        if (!isSocketNull()) {
            socket.setReceiveBufferSize(size);
        }
    }

    protected void setSoTimeout(int timeout) throws SocketException {
        if (!isSocketNull()) {
            socket.setSoTimeout(timeout);
        }
    }

    protected void enableTcpNoDelay() throws SocketException {
        if (!isSocketNull()) {
            socket.setTcpNoDelay(true);
        }
    }

    @Override
    public String typeKey(KeyEvent e) {
        // Runs the base handler and returns null; nothing is typed on the device.
        super.typeKey(e);
        _log.warn("Method typeKey() is not implemented in this class");
        return null;
    }

    public void tap(int x, int y) {
        touch();
    }

    @Override
    public Date getLastActionTime() {
        return getLastEventTime();
    }

    public void pressHomeDown() {
        touch();
    }

    public void pressHomeUp() {
        touch();
    }

    public void pressLockDown() {
        touch();
    }

    public void pressLockUp() {
        touch();
    }

    public void sendKeyCode(int code) {
        touch();
    }

    public void sendString(String jarSerNo) {
        touch();
    }

    @Override
    public BridgePort transform(BridgePort bridgePort) {
        // Returns the port unchanged; IPhoneConnection passes OLD_UI through this when choosing
        // the instrumentation port.
        return bridgePort;
    }

    @Override
    public Screen captureScreen(boolean lowRes) {
        return getFrame(lowRes);
    }
}
