/*
 * Carries one platform record: its IP, its name and two flags, migrated and EMSG. Identity rests
 * on the IP alone, so equals and hashCode agree for records that share an IP whatever their names
 * or flags. That lets instances work as set members or map keys by address.
 */
package cl.valrazo.sgw.data.dto;

import java.io.Serializable;

public class DTOPlatform implements Serializable {

    private String ip;
    private String name;
    private boolean isMigrated;
    private boolean isEMSG;

    public DTOPlatform() {
    }

    public DTOPlatform(String ip) {
        this.ip = ip;
    }

    public DTOPlatform(String ip, String name) {
        this.ip = ip;
        this.name = name;
    }

    /**
     * Leaves isEMSG at its default of false; only setEMSG changes it.
     */
    public DTOPlatform(String ip, String name, boolean isMigrated) {
        this.ip = ip;
        this.name = name;
        this.isMigrated = isMigrated;

    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getMigrated() {
        return isMigrated;
    }

    public void setMigrated(boolean isMigrated) {
        this.isMigrated = isMigrated;
    }

    public boolean getEMSG() {
        return isEMSG;
    }

    public void setEMSG(boolean isEMSG) {
        this.isEMSG = isEMSG;
    }

@Override
    public boolean equals(Object object) {
        if (!(object instanceof DTOPlatform)) {
            return false;
        }
        DTOPlatform other = (DTOPlatform) object;

        // Two null IPs count as equal, and a null IP never equals a non-null one; name and flags
        // are never compared.
        if ((this.ip == null && other.ip != null) || (this.ip != null && !this.ip.equals(other.ip))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return ip != null ? ip.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "cl.valrazo.sgw.data.dto.Platform[name=" + name + ",ip=" + ip + ",isMigrated = " + isMigrated + "]";
    }

}
