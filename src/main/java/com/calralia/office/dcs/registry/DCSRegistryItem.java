/*
 * Holds one registered document cluster server as plain mutable data: id, host, interface, JMS
 * port and SSL flag, each with one getter and setter that store and return the value unchecked.
 */
package com.calralia.office.dcs.registry;

/**
 * One registered document cluster server: a row of the DCS table.
 */
public class DCSRegistryItem {

    private String id;

    private String host;

    private String iface;

    /**
     * Stays 0 until setJMSPort is called; any int is accepted, with no port range check.
     */
    private int jmsPort;

    private boolean useSSL;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getInterface() {
        return iface;
    }

    public void setInterface(String iface) {
        this.iface = iface;
    }

    public int getJMSPort() {
        return jmsPort;
    }

    public void setJMSPort(int jmsPort) {
        this.jmsPort = jmsPort;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }
}
