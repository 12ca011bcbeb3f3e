/*
 * Keeps one PortalClient per account in a process-wide static map keyed by AppleAccount.getKey().
 * Adding, removing and looking up a client are serialized on a private lock and reject a null
 * account through CliUtils.requireValid. PortalClient uses this registry to re-register itself
 * after renewal and to drop itself when the portal reports that it is not connected.
 */
package com.torlelin.device.ios.profile.devportal.clients;

import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ClientRegistry {

    private static Logger _log = Logger.getLogger(ClientRegistry.class);
    /**
     * Keyed by account key, so adding a second client for the same key replaces the first.
     */
    private static ConcurrentHashMap<String, PortalClient> clients = new ConcurrentHashMap<>();
    private static final Object lock = new Object();

    public static List<PortalClient> listClients() {
        // Copies the current values into a new list without taking the lock; the map's enumeration
        // tolerates concurrent changes.
        return Collections.list(clients.elements());
    }

    public static void addClient(AppleAccount account, PortalClient client) {
        synchronized (lock) {
            CliUtils.requireValid(account, "Failed to add client, account info is null");
            CliUtils.requireValid(client, "Failed to add client, client is null");
            clients.put(account.getKey(), client);
            _log.info("Client for " + account + " added.");
        }
    }

    public static void removeClient(AppleAccount account) {
        synchronized (lock) {
            CliUtils.requireValid(account, "Failed to remove client, account info is null");
            // Removing an unknown account is not an error; it is only logged.
            if (clients.get(account.getKey()) != null) {
                _log.info("Remove client for" + account + ".");
                clients.remove(account.getKey());
            } else {
                _log.info("Remove client for" + account + " not found.");
            }
        }
    }

    public static PortalClient getClient(AppleAccount account) {
        synchronized (lock) {
            CliUtils.requireValid(account, "Failed to get client, account info is null");
            return clients.get(account.getKey());
        }
    }

}
