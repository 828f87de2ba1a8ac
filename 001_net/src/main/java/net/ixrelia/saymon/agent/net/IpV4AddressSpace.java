/*
 * Holds a fixed collection of IPv4 addresses: either a single address or every host address of a
 * subnet derived from a sample address and a mask. fromIpAndMask ANDs the address with the mask to
 * get the network and counts the mask's leading one bits. It then adds host offsets 1 through
 * 2^(32 - length) - 2 to the network bytes, which skips the network and broadcast addresses.
 * Iteration and getAddresses expose the same collection.
 */
package net.ixrelia.saymon.agent.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class IpV4AddressSpace implements AddressSpace<InetAddress> {
    private IpV4AddressSpace(Collection<InetAddress> addresses) {
        this.addresses = addresses;
    }

    public static IpV4AddressSpace fromIpAndMask(InetAddress inetAddress, InetAddress subnetMaskAddress) {
        List<InetAddress> calculatedAddresses = new ArrayList<>();

        try {
            byte[] ipAddressBytes = inetAddress.getAddress();
            byte[] subnetMaskBytes = subnetMaskAddress.getAddress();

            byte[] networkAddressBytes = new byte[ipAddressBytes.length];

            for (int i = 0; i < ipAddressBytes.length; i++) {
                networkAddressBytes[i] = (byte) (ipAddressBytes[i] & subnetMaskBytes[i]);
            }

            int maskLength = 0;
            for (byte b : subnetMaskBytes) {
                for (int i = 7; i >= 0; i--) {
                    if ((b & (1 << i)) != 0) {
                        maskLength++;
                    } else {
                        break;
                    }
                }
            }

            // For a length of 24 this is 2^8 - 2 = 254 hosts; for 31 the count is 0 and for 32 it
            // is -1, so the loop adds nothing.
            int availableHosts = (int) Math.pow(2, 32 - maskLength) - 2;

            for (int i = 1; i <= availableHosts; i++) {
                byte[] currentAddressBytes = calculateAddress(networkAddressBytes, i);
                InetAddress address = InetAddress.getByAddress(currentAddressBytes);
                calculatedAddresses.add(InetAddress.getByName(address.getHostAddress()));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new IpV4AddressSpace(calculatedAddresses);
    }

    public static IpV4AddressSpace fromIpAndMask(String sampleIp, String netmask) throws UnknownHostException {
        return fromIpAndMask(InetAddress.getByName(sampleIp), InetAddress.getByName(netmask));
    }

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

            if (index == 0) {
                break;
            }
        }

        return addressBytes;
    }


    public Collection<InetAddress> getAddresses() {
        return addresses;
    }

    private final Collection<InetAddress> addresses;

}
