/*
 * Holds the fields of one access-log entry and renders them as a single pipe-separated line of 19
 * fields. The host port is not a separate field; it is appended to the host IP. Every string field
 * starts as the empty string, so unset fields show as empty columns rather than "null".
 */
package com.zallenor.utils.log;

public class AccessLog {

    private String logKey = "";
    private String userId = "";
    private String command = "";
    private String status = "";
    private String message = "";
    private String remoteIP = "";
    private String hostIP = "";
    /**
     * Null means no port; toString then writes the host IP alone. Once set through the int setter
     * it cannot return to null.
     */
    private Integer hostPort = null;
    private String clientType = "";
    private String clientVersion = "";
    private String xVer = "";
    private String sid = "";
    private String manufacturer = "";
    private String productName = "";
    private String os = "";
    private String skuNumber = "";
    private String lastCommandLength = "";
    private String lastCommandResponseTime = "";
    private String lastCommandTime = "";
    private String lastCommandUrl = "";

    /**
     * Fields are joined with '|' in a fixed order, with no trailing separator. A consumer that
     * splits the line by position depends on this order. A field set to null is appended as the
     * text "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(logKey).append('|');
        sb.append(userId).append('|');
        sb.append(command).append('|');
        sb.append(status).append('|');
        // Carriage returns and line feeds are removed, so a multi-line message still yields one
        // log line. Other fields are written as given.
        sb.append(message.replaceAll("[\r\n]", "")).append('|');
        sb.append(remoteIP).append('|');
        sb.append(hostIP);
        if (getHostPort() != null) {
            sb.append(':').append(getHostPort());
        }
        sb.append('|');
        sb.append(clientType).append('|');
        sb.append(clientVersion).append('|');
        sb.append(xVer).append('|');
        sb.append(sid).append('|');
        sb.append(manufacturer).append('|');
        sb.append(productName).append('|');
        sb.append(os).append('|');
        sb.append(skuNumber).append('|');
        sb.append(lastCommandLength).append('|');
        sb.append(lastCommandResponseTime).append('|');
        sb.append(lastCommandTime).append('|');
        sb.append(lastCommandUrl);

        return sb.toString();
    }

    public String getLogKey() {
        return logKey;
    }

    public void setLogKey(String logKey) {
        this.logKey = logKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Stores the decimal text, so 200 is kept as "200". Both setters share one string field.
     */
    public void setStatus(int status) {
        this.status = String.valueOf(status);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public void setRemoteIP(String remoteIP) {
        this.remoteIP = remoteIP;
    }

    public String getHostIP() {
        return hostIP;
    }

    public void setHostIP(String hostIP) {
        this.hostIP = hostIP;
    }

    public Integer getHostPort() {
        return hostPort;
    }

    /**
     * The int is boxed, which makes the port non-null from here on.
     */
    public void setHostPort(int hostPort) {
        this.hostPort = hostPort;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getXVer() {
        return xVer;
    }

    public void setXVer(String ver) {
        this.xVer = ver;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getSkuNumber() {
        return skuNumber;
    }

    public void setSkuNumber(String skuNumber) {
        this.skuNumber = skuNumber;
    }

    public String getLastCommandLength() {
        return lastCommandLength;
    }

    public void setLastCommandLength(String lastCommandLength) {
        this.lastCommandLength = lastCommandLength;
    }

    public String getLastCommandResponseTime() {
        return lastCommandResponseTime;
    }

    public void setLastCommandResponseTime(String lastCommandResponseTime) {
        this.lastCommandResponseTime = lastCommandResponseTime;
    }

    public String getLastCommandTime() {
        return lastCommandTime;
    }

    public void setLastCommandTime(String lastCommandTime) {
        this.lastCommandTime = lastCommandTime;
    }

    public String getLastCommandUrl() {
        return lastCommandUrl;
    }

    public void setLastCommandUrl(String lastCommandUrl) {
        this.lastCommandUrl = lastCommandUrl;
    }
}
