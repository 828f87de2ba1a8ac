/*
 * Holds a fixed collection of IPv4 addresses to iterate over, built either from a single address
 * or from every host address of a subnet. fromIpAndMask masks the sample address to get the
 * network address and counts the prefix bits. It then adds each host index from 1 to
 * 2^(32-prefix)-2 to the network address, which leaves out the network and broadcast addresses.
 * The string overloads only parse their arguments and delegate.
 */
package net.ixrelia.saymon.agent.discovery.networkhost;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.ixrelia.saymon.agent.discovery.AddressSpace;

import org.jetbrains.annotations.NotNull;

/**
 * IpV4AddressSpace represents an ip-v4 address space for hosts from the same underlying subnet
 */
public class IpV4AddressSpace implements AddressSpace<InetAddress> {

    private final Collection<InetAddress> addresses;

    private IpV4AddressSpace(Collection<InetAddress> addresses) {
        this.addresses = addresses;
    }

    /**
     * Create address space from sample ip & subnet mask
     * <i>(e.g "192.168.0.100", "255.255.255.0" -> whole /24 subnet)</i>
     */
    public static IpV4AddressSpace fromIpAndMask(
            InetAddress inetAddress,
            InetAddress subnetMaskAddress
    ) {

        List<InetAddress> calculatedAddresses = new ArrayList<>();
        try {

            byte[] ipAddressBytes = inetAddress.getAddress();
            byte[] subnetMaskBytes = subnetMaskAddress.getAddress();

            byte[] networkAddressBytes = new byte[ipAddressBytes.length];
            for (int i = 0; i < ipAddressBytes.length; i++) {
                networkAddressBytes[i] = (byte) (ipAddressBytes[i] & subnetMaskBytes[i]);
            }

            //calculate prefix length
            int maskLength = 0;
            for (byte b : subnetMaskBytes) {
                for (int i = 7; i >= 0; i--) {
                    if ((b & (1 << i)) != 0) { maskLength++; }
                    else { break; }
                }
            }
            // With 24 bits this is 2^8 - 2 = 254 hosts. A /31 or /32 mask gives 0 or -1, so the
            // loop adds nothing and the space is empty.
            int availableHosts = ((int) Math.pow(2, 32 - maskLength)) - 2;
            for (int i = 1; i <= availableHosts; i++) {
                byte[] currentAddressBytes = calculateAddress(networkAddressBytes, i);
                InetAddress address = InetAddress.getByAddress(currentAddressBytes);
                //re-create the address from its textual form
                calculatedAddresses.add(
                        InetAddress.getByName(address.getHostAddress()));
            }

        } catch (Exception e) {
            // A failure is only printed, and the space then holds the addresses built so far,
            // possibly none.
            e.printStackTrace();
        }

        return new IpV4AddressSpace(calculatedAddresses);
    }

    /**
     * Create address space from sample ip & subnet mask
     * <i>(e.g "192.168.0.100", "255.255.255.0" -> whole /24 subnet)</i>
     */
    public static IpV4AddressSpace fromIpAndMask(String sampleIp, String netmask) throws UnknownHostException {
        return fromIpAndMask(InetAddress.getByName(sampleIp), InetAddress.getByName(netmask));
    }

    /**
     * Create address space with single address {@param ip}
     */
    public static IpV4AddressSpace singleIp(InetAddress ip) {
        return new IpV4AddressSpace(Collections.singletonList(ip));
    }

    public static IpV4AddressSpace singleIp(String ip) throws UnknownHostException {
        return singleIp(InetAddress.getByName(ip));
    }

    @Override
    @NotNull
    public Iterator<InetAddress> iterator() {
        return addresses.iterator();
    }

    private static byte[] calculateAddress(byte[] networkAddress, int index) {
        byte[] addressBytes = new byte[networkAddress.length];
        System.arraycopy(networkAddress, 0, addressBytes, 0, networkAddress.length);
        for (int i = addressBytes.length - 1; i >= 0; i--) {
            int increment = index % 256;
            addressBytes[i] += increment;
            index /= 256;
            if (index == 0) { break; }
        }
        return addressBytes;
    }
}
