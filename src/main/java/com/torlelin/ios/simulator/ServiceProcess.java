/*
 * Immutable pair of a process id and a service name, printed in braces by toString.
 */
package com.torlelin.ios.simulator;

public class ServiceProcess {

    public final int pid;
    public final String serviceName;

    public ServiceProcess(int pid, String serviceName) {
        this.pid = pid;
        this.serviceName = serviceName;
    }

    @Override
    public String toString() {
        return "{pid : " + pid + ", serviceName : " + serviceName + "}";
    }
}
