/*
 * Keeps, for each remote device's serial number, the last activity date already sent to the cloud
 * server, and sends only dates newer than that. A lazily created singleton fills the map from the
 * device manager's current remote devices. It then registers as a listener, so added devices get a
 * fresh timestamp and removed ones are dropped. update() checks each remote device against a
 * snapshot of the map and sends the newer dates through the cloud server controller when
 * connected. Only after that send does it write those dates back into the shared map.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class DeviceInteractionTracker implements DeviceListener {

    private final Logger log = Logger.getLogger( DeviceInteractionTracker.class );

    /**
     * Volatile is needed for the double-checked locking in getInstance, so that a thread reading a
     * non-null value sees a fully built tracker.
     */
    private static volatile DeviceInteractionTracker instance = null;

    /**
     * Maps serial number to the last date sent, or to the time the device was added; listener
     * callbacks and update() both write to it.
     */
    private Map<String, Date> lastInteractions;

    private final Predicate<Device> remoteDevicePredicate = device -> device.getDeviceInfo().isRemote();

    private DeviceInteractionTracker() {
        // The map must exist before the listener is registered, or a callback arriving first would
        // hit a null map.
        initDevices();
        DeviceManager.getInstance().addDeviceListener( this );
    }

    private void initDevices() {
        lastInteractions = new ConcurrentHashMap<>();
        // Existing remote devices go through deviceAdded, so each starts at the current time and
        // activity from before startup is never sent.
        DeviceManager.getInstance().getDevices().stream()
                .filter( device -> device.getDeviceInfo().isRemote() )
                .forEach( this::deviceAdded );
    }

    public static DeviceInteractionTracker getInstance() {
        if ( instance == null ) {
            synchronized ( DeviceInteractionTracker.class ) {
                if ( instance == null ) {
                    instance = new DeviceInteractionTracker();
                }
            }
        }
        return instance;
    }

    public void update() {
        // A private copy is used because hasNewInteraction writes into the map it is given while
        // filtering; the shared map changes only after a send succeeds.
        HashMap<String, Date> temp = new HashMap<>( lastInteractions );
        try {
            List list = DeviceManager.getInstance().getDevices();
            if ( list == null ) {
                log.debug( "No devices to send information with last interactions time" );
                return;

            }
            // The null-info filter must come before the remote predicate, which dereferences the
            // info. Collectors.toMap throws on two devices with the same serial number, and that
            // exception ends up in the catch below.
            Map<String, Date> interactionsToUpdate = (Map<String, Date>) list.stream()
                    .filter( device -> ( (Device) device ).getDeviceInfo() != null )
                    .filter( remoteDevicePredicate )
                    .filter( newInteractionFilter( temp ) )
                    .collect( toSerialDateCollector() );
            // When nothing is new or there is no connection, nothing is saved, so the same dates
            // qualify again on the next call.
            if ( !interactionsToUpdate.isEmpty() && CloudServerController.CONTROLLER.isConnectedToCloudServer() ) {
                CloudServerController.CONTROLLER.sendLatestDevicesInteractions( interactionsToUpdate );
                // Saves the newly sent dates into the shared map.
                lastInteractions.putAll( interactionsToUpdate );
            }
        } catch ( Exception e ) {
            // Any failure, including a failed send, leaves the shared map as it was and is logged
            // only at debug level.
            log.debug( "Error sending last device interactions to cloud server", e );
        }
    }

    /**
     * Devices with no last activity date are dropped here, which also keeps null values out of
     * Collectors.toMap.
     */
    private Predicate<Device> newInteractionFilter( Map<String, Date> dateMap ) {
        return device -> device.getLastActivityDate() != null
                && hasNewInteraction( device, dateMap );
    }

    /**
     * For example, with a saved date of 10:00, a last activity of 10:05 passes and is written into
     * the map, while 09:55 or exactly 10:00 is rejected.
     */
    private boolean hasNewInteraction( Device device, Map<String, Date> dateMap ) {
        String id = device.getDeviceInfo().getSerialNumber();
        Date savedInteraction = dateMap.get( id );
        // A remote device with no saved date counts as having new activity.
        if ( savedInteraction == null || device.getLastActivityDate().after( savedInteraction ) ) {
            dateMap.put( id, device.getLastActivityDate() );
            return true;
        }
        return false;
    }

    private Collector<Device, ?, Map<String, Date>> toSerialDateCollector() {
        return Collectors.toMap(
                device -> device.getDeviceInfo().getSerialNumber(),
                Device::getLastActivityDate );
    }

    /**
     * Called for every added device, remote or not, and stamps it with the current time rather
     * than its own last activity date.
     */
    @Override
    public void deviceAdded( Device device ) {
        lastInteractions.put( device.getDeviceInfo().getSerialNumber(), new Date() );
    }

    @Override
    public void stopRecording( Device device ) {

    }

    @Override
    public void deviceRemoved( Device device ) {
        // Removing the entry means a device that comes back starts again from the time deviceAdded
        // stamps it.
        lastInteractions.remove( device.getDeviceInfo().getSerialNumber() );
    }

    @Override
    public void deviceStatusChange( Device device, DeviceStatus deviceStatus ) {

    }

    @Override
    public void deviceEdited( Device device ) {

    }
}
