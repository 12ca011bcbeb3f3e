/*
 * Frames and parses usbmuxd messages on the socket given at construction. Outgoing requests are
 * XML property lists that buildPacket wraps in a 16-byte little-endian header and writePacket
 * sends, advancing the message tag. readResponse reads one framed reply, checks its header, parses
 * the plist and flattens it into a map keyed by names such as messageType, DeviceId, USBMuxDevice
 * or DeviceList, throwing on error results.
 */
package com.torlelin.device.ios.usbmux;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.torlelin.device.PortNotFoundOnDeviceException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class MuxProtocolHandler {

    private static Logger _log;
    /**
     * Maps usbmuxd Result numbers to names that are used only in error messages.
     */
    Map<Integer, String> errorNames;
    /**
     * Replaced by a new map on each read, so a map already returned is not changed by later reads.
     */
    Map<String, Object> response;
    Socket socket;
    /**
     * Tag for the next outgoing packet; starts at 1 and rises by one per write.
     */
    int messagetag;
    /**
     * The message types are strings matched case-insensitively against replies, except PLIST_TYPE,
     * which is the numeric header type 8.
     */
    public final Object RESULT_TYPE;
    public final Object CONNECT_TYPE;
    public final Object LISTEN_TYPE;
    public final Object ATTACHED_TYPE;
    public final Object DETACHED_TYPE;
    public final Object PLIST_TYPE;
    public final Object LIST_DEVICES_TYPE;
    public final Object PAIRED_TYPE;

    protected int getVersion() {
        return 1;
    }

    /**
     * Maps a command word to its type object, ignoring case: list becomes ListDevices, add
     * Attached, remove Detached; any other word gives null.
     */
    protected Object getMessageType(final String message) {
        Object messageType = null;
        if (message.equalsIgnoreCase("result")) {
            messageType = this.RESULT_TYPE;
        } else if (message.equalsIgnoreCase("connect")) {
            messageType = this.CONNECT_TYPE;
        } else if (message.equalsIgnoreCase("listen")) {
            messageType = this.LISTEN_TYPE;
        } else if (message.equalsIgnoreCase("list")) {
            messageType = this.LIST_DEVICES_TYPE;
        } else if (message.equalsIgnoreCase("add")) {
            messageType = this.ATTACHED_TYPE;
        } else if (message.equalsIgnoreCase("remove")) {
            messageType = this.DETACHED_TYPE;
        } else if (message.equalsIgnoreCase("plist")) {
            messageType = this.PLIST_TYPE;
        }
        return messageType;
    }

    // Header: size, version, message type and tag, each a little-endian int, followed by the payload
    public byte[] buildPacket(final Object type, final int message_tag, final byte[] data_block) {
        // Example: a 100-byte payload gives size 116, stored as bytes 116, 0, 0, 0.
        final int packet_size = data_block.length + 16;
        final byte[] packet = new byte[packet_size];
        this.packInt(packet, 0, packet_size);
        this.packInt(packet, 4, this.getVersion());
        // type must print as an integer, so PLIST_TYPE (8) works while the string types would
        // throw NumberFormatException.
        final int l = Integer.parseInt(type.toString());
        this.packInt(packet, 8, l);
        // Uses the current counter; writePacket increments it afterwards.
        this.packInt(packet, 12, message_tag);
        System.arraycopy(data_block, 0, packet, 16, data_block.length);
        return packet;
    }

    public void sendListen() {
        this.sendPlistMessage("listen", this.socket);
    }

    public void sendListDevices() {
        this.sendPlistMessage("list", this.socket);
    }

    /**
     * Builds the same identifying dictionary for each plist request, takes MessageType from
     * getMessageType and appends a newline after the XML.
     */
    private void sendPlistMessage(final String mt, final Socket sock) {
        final NSDictionary dict = new NSDictionary();
        dict.put("ClientVersionString", "Java IOSBridge by Acme");
        dict.put("MessageType", this.getMessageType(mt));
        dict.put("ProgName", "JAVA_IOSBridge");
        dict.put("BundleID", "com.acme.image.agent.iphone.iosbridge");
        dict.put("kLibUSBMuxVersion", "3");
        String data = dict.toXMLPropertyList();
        data = String.valueOf(data) + "\n";
        final byte[] packet = this.buildPacket(this.PLIST_TYPE, this.messagetag,
                data.getBytes());
        this.writePacket(packet, sock);
    }

    public void sendConnect(final int device_id, final long id) {
        this.sendConnectMessage(device_id, id, this.socket);
    }

    /**
     * device_id goes into DeviceID unchanged and id, byte-swapped, into PortNumber.
     */
    private void sendConnectMessage(final int device_id, final long id, final Socket sock) {
        final NSDictionary dict = new NSDictionary();
        // usbmuxd expects the port number in network byte order
        final int id_swap = (int) (((id << 8) & 65280L) | (id >> 8));
        dict.put("ClientVersionString", "Java IOSBridge by Acme");
        dict.put("MessageType", this.getMessageType("connect"));
        dict.put("DeviceID", Integer.valueOf(device_id));
        dict.put("PortNumber", Integer.valueOf(id_swap));
        dict.put("ProgName", "JAVA_IOSBridge");
        dict.put("BundleID", "com.acme.image.agent.iphone.iosbridge");
        String data = dict.toXMLPropertyList();
        data = String.valueOf(data) + "\n";
        final byte[] packet = this.buildPacket(this.PLIST_TYPE, this.messagetag,
                data.getBytes());
        this.writePacket(packet, sock);
    }

    @SneakyThrows
    private void writePacket(final byte[] data, final Socket sock) {
        // The increment comes before the write, so a failed write still uses up a tag.
        ++this.messagetag;
        final OutputStream out = sock.getOutputStream();
        final DataOutputStream outputstream = new DataOutputStream(out);
        outputstream.write(data);
        outputstream.flush();
    }

    public Map<String, Object> readMessage() {
        return this.readResponse(this.socket);
    }

    @SneakyThrows
    public Map<String, Object> readMessageWithTimeout(final int timeout) {
        Map<String, Object> result = null;
        final int originalTimeout = this.socket.getSoTimeout();
        try {
            this.socket.setSoTimeout(timeout);
            result = this.readResponse(this.socket);
        } finally {
            this.socket.setSoTimeout(originalTimeout);
        }
        return result;
    }

    @SneakyThrows
    private Map<String, Object> readResponse(final Socket sock) {
        this.response = new HashMap<String, Object>();
        final InputStream in = sock.getInputStream();
        final DataInputStream inputstream = new DataInputStream(in);
        int packet_size = -1;
        int proto_version = -1;
        int msg_proto_type = -1;
        int msg_tag = -1;
        byte[] packet_data = null;
        try {
            packet_size = inputstream.readInt();
            // readInt is big-endian while usbmuxd headers are little-endian, so each field is
            // swapped; e.g. bytes 20 00 00 00 read as 0x14000000 and become 20.
            packet_size = swap32(packet_size);
            proto_version = inputstream.readInt();
            proto_version = swap32(proto_version);
            this.response.put("ProtocolVersion", proto_version);
            msg_proto_type = inputstream.readInt();
            msg_proto_type = swap32(msg_proto_type);
            this.response.put("MessageProtocolType", msg_proto_type);
            msg_tag = inputstream.readInt();
            msg_tag = swap32(msg_tag);
            this.response.put("MessageTag", msg_tag);
            // Checked once the whole header is in; 16 means an empty payload, and anything smaller
            // fails before a payload read.
            if (packet_size < 16) {
                throw new MuxProtocolException("Invalid packet size: " + packet_size);
            }
            int remaining = packet_size - 16;
            final byte[] buffer = new byte[8192];
            // Reads in chunks of at most 8192 bytes until the declared length arrives; short reads
            // just loop, and end of stream throws EOFException, which is rethrown below as
            // MuxProtocolException.
            final ByteArrayOutputStream payload = new ByteArrayOutputStream(Math.min(remaining, buffer.length));
            while (remaining > 0) {
                final int read = inputstream.read(buffer, 0, Math.min(buffer.length, remaining));
                if (read < 0) {
                    throw new EOFException("Missing " + remaining + " bytes of packet data");
                }
                payload.write(buffer, 0, read);
                remaining -= read;
            }
            packet_data = payload.toByteArray();
        } catch (EOFException e) {
            throw new MuxProtocolException(
                    "Message is not consistant with expected length. EOFException message: "
                            + e.getMessage());
        }
        // Only version 1 and plist type 8 are accepted; both checks run after the payload is
        // consumed, so the stream is left at the start of the next message.
        if (proto_version != 1) {
            throw new MuxProtocolException(
                    "Protocol version error: " + proto_version);
        }
        if (msg_proto_type != 8) {
            throw new MuxProtocolException(
                    "Unexpected message protocol type: " + msg_proto_type);
        }
        // The payload must be a dictionary plist; any other root type fails this cast.
        final NSDictionary dic_result = (NSDictionary) PropertyListParser
                .parse(packet_data);
        final NSObject obj_type = dic_result.objectForKey("MessageType");
        final NSObject dev_lst = dic_result.objectForKey("DeviceList");
        if (obj_type != null) {
            final String messageType = obj_type.toString();
            if (messageType.equalsIgnoreCase(this.RESULT_TYPE.toString())) {
                // Number 0 is success. Number 3 waits 500 ms and throws
                // PortNotFoundOnDeviceException, distinct from MuxProtocolException; any other
                // number throws with its errorNames entry, which is null for codes outside 0 to 6.
                if (!dic_result.objectForKey("Number").toString().equals("0")) {
                    if (dic_result.objectForKey("Number").toString().equals("3")) {
                        Thread.sleep(500);
                        throw new PortNotFoundOnDeviceException();
                    }
                    throw new MuxProtocolException("Bad result: " + this.errorNames.get(Integer.parseInt(dic_result.objectForKey("Number").toString())));
                }
                this.response.put("messageType", messageType);
                this.response.put("Number", 0);
            } else if (messageType.equalsIgnoreCase(this.ATTACHED_TYPE.toString())) {
                this.response.put(
                        "messageType", messageType);
                final int dev_id = Integer.parseInt(dic_result.objectForKey("DeviceID").toString());
                this.response.put("DeviceId", dev_id);
                final NSDictionary dict = (NSDictionary) dic_result
                        .objectForKey("Properties");
                final Map<String, Object> properties = new HashMap<String, Object>();
                final int prodID = Integer.parseInt(dict.objectForKey("ProductID").toString());
                properties.put("ProductID", prodID);
                final String serialNumber = dict.objectForKey(
                        "SerialNumber").toString();
                properties.put("SerialNumber", serialNumber);
                final long lId = Long.parseLong(dict.objectForKey(
                        "LocationID").toString());
                properties.put("LocationID", lId);
                final String connectionType = dict.objectForKey(
                        "ConnectionType").toString();
                properties.put("ConnectionType", connectionType);
                this.response.put("Properties", properties);
                // The same values appear both in the Properties map and in a UsbDeviceInfo, which
                // dispatchMessage hands to the event listener.
                this.response.put(
                        "USBMuxDevice", new UsbDeviceInfo(dev_id, prodID, serialNumber, lId, connectionType));
            } else if (messageType.equalsIgnoreCase(this.DETACHED_TYPE
                    .toString())) {
                this.response.put(
                        "messageType", messageType);
                final int dev_id = Integer.parseInt(dic_result.objectForKey("DeviceID").toString());
                this.response.put("DeviceId", dev_id);
            } else {
                // Paired is accepted with only its type recorded; any other unknown type throws.
                if (!messageType.equalsIgnoreCase(this.PAIRED_TYPE.toString())) {
                    throw new MuxProtocolException("Unexpected messageType: " + messageType);
                }
                this.response.put("messageType", messageType);
            }
        } else {
            // A reply without MessageType must carry DeviceList, as replies to list do.
            if (dev_lst == null) {
                throw new MuxProtocolException("Unexpected result: "
                        + dic_result);
            }
            final List<UsbDeviceInfo> devList = new LinkedList<>();
            // A DeviceList that is not an array yields an empty list.
            if (dev_lst instanceof NSArray) {
                final NSArray arr = (NSArray) dev_lst;
                final NSObject[] lstDevProps = arr.getArray();
                for (final NSObject obj : lstDevProps) {
                    final NSDictionary dic = (NSDictionary) obj;
                    final NSDictionary dicProps = (NSDictionary) dic.get("Properties");
                    // Missing numeric properties default to 0 and a missing serial to Unknown; the
                    // device is still added, with a warning.
                    int devId = 0;
                    int prodId = 0;
                    // LocationID is read through intValue into an int and widened to long only
                    // when passed to UsbDeviceInfo.
                    int locationId = 0;
                    String serialNumber2 = "Unknown";
                    final NSNumber devIdObj = (NSNumber) dicProps.get("DeviceID");
                    if (devIdObj != null) {
                        devId = devIdObj.intValue();
                    }
                    final NSNumber prodIdObj = (NSNumber) dicProps
                            .get("ProductID");
                    if (prodIdObj != null) {
                        prodId = prodIdObj.intValue();
                    }
                    final NSNumber locIdObj = (NSNumber) dicProps.get("LocationID");
                    if (locIdObj != null) {
                        locationId = locIdObj.intValue();
                    }
                    final NSString serialNumberObj = (NSString) dicProps.get("SerialNumber");
                    if (serialNumberObj != null) {
                        serialNumber2 = serialNumberObj.getContent();
                    }
                    if (devIdObj == null || prodIdObj == null || locIdObj == null || serialNumberObj == null) {
                        MuxProtocolHandler._log.warn("Cannot identify all iOS device properties of device: " + serialNumber2 + " Full properties list is printed in TRACE level");
                        MuxProtocolHandler._log.trace(
                                "Cannot identify all iOS device properties of device: " + serialNumber2 + dicProps.toXMLPropertyList());
                    }
                    // Listed devices are always recorded as USB, whereas Attached events copy
                    // their ConnectionType.
                    devList.add(new UsbDeviceInfo(devId, prodId, serialNumber2, locationId, "USB"));
                }
            }
            this.response.put("DeviceList", devList);
        }
        // The raw payload is kept in the map for every reply that gets this far.
        this.response.put("Payload", packet_data);
        return this.response;
    }

    // Reverses the byte order of a 32-bit value
    public static int swap32(final int x) {
        // Example: 0x12345678 becomes 0x78563412; the last term uses >>> so the sign bit is not
        // copied into the low byte.
        return (x & 0xFF) << 24 | ((x & 0xFF00) >> 8 << 16) | ((x & 0xFF0000) >> 16 << 8)
                | ((x & 0xFF000000) >>> 24);
    }

    /**
     * Writes i as four little-endian bytes at pos to pos+3, e.g. 0x01020304 becomes 04 03 02 01;
     * the caller must leave four bytes of room.
     */
    void packInt(final byte[] array, final int pos, final int i) {
        final byte b1 = (byte) (i & 0xFF);
        final byte b2 = (byte) ((i & 0xFF00) >> 8);
        final byte b3 = (byte) ((i & 0xFF0000) >> 16);
        final byte b4 = (byte) ((i & 0xFF000000) >> 24);
        array[pos + 3] = b4;
        array[pos + 2] = b3;
        array[pos + 1] = b2;
        array[pos] = b1;
    }

    public MuxProtocolHandler(final Socket sock) {
        this.messagetag = 1;
        this.errorNames = new HashMap<Integer, String>();
        this.RESULT_TYPE = "Result";
        this.CONNECT_TYPE = "Connect";
        this.LISTEN_TYPE = "Listen";
        this.ATTACHED_TYPE = "Attached";
        this.DETACHED_TYPE = "Detached";
        this.PLIST_TYPE = 8;
        this.LIST_DEVICES_TYPE = "ListDevices";
        this.PAIRED_TYPE = "Paired";
        this.socket = sock;
        this.messagetag = 1;
        this.errorNames.put(0, "RESULT_OK");
        this.errorNames.put(1, "RESULT_BADCOMMAND");
        this.errorNames.put(2, "RESULT_BADDEV");
        this.errorNames.put(3, "RESULT_CONNREFUSED");
        this.errorNames.put(4, "RESULT_UNKNOWN");
        this.errorNames.put(5, "RESULT_?BADDEVICEPORT?");
        this.errorNames.put(6, "RESULT_BADVERSION");
    }

    static {
        MuxProtocolHandler._log = Logger.getLogger(MuxProtocolHandler.class);
    }
}
