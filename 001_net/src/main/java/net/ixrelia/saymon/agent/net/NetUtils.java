/*
 * Helpers that describe network interfaces reported by OSHI: a guessed interface type, per-address
 * IPv4 netmask and broadcast, IPv6 netmask text, and a netmask looked up for a local address.
 * fetchIp4Info and fetchIp6Info pair each address with the prefix length at the same index and
 * build one NetworkAddressInfo per address, with null fields where an entry cannot be processed.
 * lookupNetmask scans the host's interfaces through java.net and turns the prefix length it finds
 * into a dotted mask address.
 */
package net.ixrelia.saymon.agent.net;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;

import lombok.SneakyThrows;
import oshi.hardware.NetworkIF;

public final class NetUtils {
    private NetUtils() {}

    /**
     * Guesses the type of the network interface.
     * @return One of Ethernet, VM, Loopback, PPP, Virtual
     */
    public static String lookupType(NetworkIF iface) {
        try {
            // A known VM MAC address is checked first, so it wins over the loopback,
            // point-to-point and virtual flags.
            if (iface.isKnownVmMacAddr()) {
                return "VM";
            }

            NetworkInterface nwIface = iface.queryNetworkInterface();
            if (nwIface.isLoopback()) {
                return "Loopback";
            }

            if (nwIface.isPointToPoint()) {
                return "PPP";
            }

            if (!nwIface.isVirtual()) {
                return "Ethernet";
            }

            return "Virtual";
        } catch (SocketException e) {
            return "Ethernet";
        }
    }

    public static NetworkAddressInfo[] fetchIp4Info(NetworkIF iface) {
        String[] ipv4Addresses = iface.getIPv4addr();
        // These are prefix lengths such as 24, which is how processIPv4 uses them, one per
        // address.
        Short[] ipv4SubnetMasks = iface.getSubnetMasks();

        return processIPv4(ipv4Addresses, ipv4SubnetMasks);
    }

    public static NetworkAddressInfo[] fetchIp6Info(NetworkIF iface) {
        String[] ipv6Addresses = iface.getIPv6addr();
        Short[] ipv6PrefixLengths = iface.getPrefixLengths();

        return processIPv6(ipv6Addresses, ipv6PrefixLengths);
    }

    /**
     * Looks up the "netmask" for given inetAddress. Note: this subnet mask is represented as InetAddress.
     *
     * @return the netmask for {@code targetInetAddress} or 0 address if such netmask was not found
     */
    @SneakyThrows
    public static InetAddress lookupNetmask(InetAddress targetInetAddress) {
        var netmaskLength = lookupNetmaskLength(targetInetAddress);
        // A length of 24 gives 0xFFFFFF00, that is 255.255.255.0. When no interface matches, the
        // length is 0, the long is shifted by 32, and the int cast leaves 0.0.0.0.
        int mask = (int) (0xFFFFFFFFL << (32 - netmaskLength));
        return InetAddress.getByAddress(new byte[] {
                (byte) (mask >>> 24),
                (byte) (mask >>> 16),
                (byte) (mask >>>  8),
                (byte)  mask
        });
    }

    @SneakyThrows
    private static short lookupNetmaskLength(InetAddress targetInetAddress) {
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

        // Returns the prefix of the first interface address equal to the target, in enumeration
        // order; @SneakyThrows rethrows a SocketException unchecked.
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaces.nextElement();

            List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
            for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                if (interfaceAddress.getAddress().equals(targetInetAddress)) {
                    return interfaceAddress.getNetworkPrefixLength();
                }
            }

        }
        return 0;
    }

    private static NetworkAddressInfo[] processIPv4(String[] addresses, Short[] subnetMasks) {
        // The arrays are matched by index, so unequal lengths are rejected before any work is
        // done.
        if (addresses.length != subnetMasks.length) {
            throw new IllegalArgumentException("IPv4 addresses and subnet masks arrays must be of equal length");
        }

        var result = new NetworkAddressInfo[addresses.length];

        for (var i = 0; i < addresses.length; i++) {
            try {
                var ip = addresses[i];
                var maskLength = subnetMasks[i];

                var inetAddress = InetAddress.getByName(ip);
                var bytes = inetAddress.getAddress();
                // Packs the four bytes big-endian into an int; the & 0xFF stops sign extension of
                // bytes above 127.
                var ipInt = (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);

                // The long literal avoids int shift wrap-around, so a prefix of 0 gives a zero mask.
                var subnetMaskInt = (int) (0xFFFFFFFFL << (32 - maskLength));
                var subnetMask = intToIpv4(subnetMaskInt);

                var networkInt = ipInt & subnetMaskInt;
                var broadcastInt = networkInt | ~subnetMaskInt;
                var broadcastAddress = intToIpv4(broadcastInt);

                result[i] = new NetworkAddressInfo(ip, subnetMask, broadcastAddress);
            } catch (UnknownHostException e) {
                // An address that cannot be parsed keeps its text but gets no netmask or
                // broadcast.
                result[i] = new NetworkAddressInfo(addresses[i], null, null);
            }
        }

        return result;
    }

    private static NetworkAddressInfo[] processIPv6(String[] addresses, Short[] prefixLengths) {
        if (addresses.length != prefixLengths.length) {
            throw new IllegalArgumentException("IPv6 addresses and prefix lengths arrays must be of equal length");
        }

        NetworkAddressInfo[] result = new NetworkAddressInfo[addresses.length];

        for (int i = 0; i < addresses.length; i++) {
            try {
                String ip = addresses[i];
                int prefixLength = prefixLengths[i];

                var netmask = buildIpv6Netmask(prefixLength);
                // The broadcast stays null because IPv6 has no broadcast addresses.
                result[i] = new NetworkAddressInfo(ip, netmask.toString(), null);
            } catch (Exception e) {
                // Any failure, such as a null prefix length failing to unbox, leaves the netmask
                // null.
                result[i] = new NetworkAddressInfo(addresses[i], null, null);
            }
        }

        return result;
    }

    /**
     * Builds the IPv6 netmask in full eight-group hex notation for the given prefix length.
     */
    private static StringBuilder buildIpv6Netmask(int prefixLength) {
        var netmask = new StringBuilder();
        var remainingBits = prefixLength;
        // Fills eight 16-bit groups from the left. A prefix of 20 gives ffff:f000 followed by six
        // 0000 groups, and a prefix of 64 gives four ffff groups and then four 0000 groups.
        for (var j = 0; j < 8; j++) {
            if (remainingBits >= 16) {
                netmask.append("ffff");
                remainingBits -= 16;
            } else if (remainingBits > 0) {
                // Keeps the top remainingBits bits of the group, so 4 bits give 0xF000.
                var mask = (0xFFFF << (16 - remainingBits)) & 0xFFFF;
                netmask.append(String.format("%04x", mask));
                remainingBits = 0;
            } else {
                netmask.append("0000");
            }
            if (j < 7) {
                netmask.append(":");
            }
        }
        return netmask;
    }

    private static String intToIpv4(int ip) {
        // Masking each shifted byte with 0xFF makes the sign bits from the arithmetic shift
        // harmless, so 0xFFFFFF00 prints as 255.255.255.0.
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }
}
