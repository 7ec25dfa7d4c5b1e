/*
 * Immutable holder for the address, subnet, DNS server and MTU used to build the VPN interface.
 */
package app.tunnel.core;

/**
 * Class that holds vpn configuration.
 */

public class VpnConfig {
    public final String address;
    public final String subnet;
    public final String dnsServer;
    public final int mtu;

    public VpnConfig(String address,
              String subnet,
              String dnsServer,
              int mtu) {
        this.address = address;
        this.subnet = subnet;
        this.dnsServer = dnsServer;
        this.mtu = mtu;
    }

    /**
     * A null subnet prints as empty, while other null fields print as the text null through
     * String.format.
     */
    @Override public String toString() {
        return String.format(LocaleHolder.locale, "[VP=%s,%s,%s,%d]", this.address,
                this.subnet == null ? "" : this.subnet,
                this.dnsServer,
                this.mtu);
    }

}
