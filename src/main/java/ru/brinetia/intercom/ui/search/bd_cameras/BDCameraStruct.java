/*
 * Mutable holder filled field by field through setters while a discovery answer is read. Only
 * name, IP, MAC and port have getters; the other fields are only set.
 */
package ru.brinetia.intercom.ui.search.bd_cameras;

/**
 * One BD-series camera as it answered the discovery request.
 */
public class BDCameraStruct {

    private String model;
    private String name;
    private String ip;
    private String mask;
    private String gateway;
    private String dns;
    private String mac;
    private int port;
    private int channels;

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    /**
     * A plain int that reads 0 until setPort is called.
     */
    public int getPort() {
        return port;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }
}
