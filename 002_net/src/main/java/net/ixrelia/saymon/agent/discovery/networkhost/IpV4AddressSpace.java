/*
 * Builds an in-memory list of IPv4 addresses and iterates over it. The list holds either every
 * address in the subnet that contains a sample IP under a netmask, or a single given address. The
 * whole range is materialized up front, so a wide mask allocates one InetAddress per address
 * before any probing starts.
 */
package net.ixrelia.saymon.agent.discovery.networkhost;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.ixrelia.saymon.agent.discovery.AddressSpace;

import org.jetbrains.annotations.NotNull;

public class IpV4AddressSpace implements AddressSpace<InetAddress> {

	private final List<InetAddress> addresses;

	private IpV4AddressSpace(List<InetAddress> addresses) {
		this.addresses = addresses;
	}

	public static IpV4AddressSpace fromIpAndMask(InetAddress sampleIp, InetAddress netmask) {
		byte[] netmaskBytes = netmask.getAddress();
		int netmaskInt = ByteBuffer.wrap(netmaskBytes).getInt();

		byte[] ipBytes = sampleIp.getAddress();
		int ipInt = ByteBuffer.wrap(ipBytes).getInt();

		int subnetInt = ipInt & netmaskInt;
		int numberOfAddresses = 1 << Integer.numberOfTrailingZeros(netmaskInt);

		List<InetAddress> addressList = new ArrayList<>(numberOfAddresses);
		for (int i = 0; i < numberOfAddresses; i++) {
			int addr = subnetInt + i;
			byte[] addrBytes = ByteBuffer.allocate(4).putInt(addr).array();
			try {
				addressList.add(InetAddress.getByAddress(addrBytes));
			} catch (UnknownHostException e) {
				// getByAddress throws only for an illegal array length, and the array here always
				// has four bytes.
				throw new RuntimeException(e);
			}
		}

		return new IpV4AddressSpace(addressList);
	}

	public static IpV4AddressSpace fromIpAndMask(String sampleIp, String netmask)
			throws UnknownHostException {
		return fromIpAndMask(InetAddress.getByName(sampleIp), InetAddress.getByName(netmask));
	}

	public static IpV4AddressSpace singleIp(InetAddress ip) {
		return new IpV4AddressSpace(Collections.singletonList(ip));
	}

	public static IpV4AddressSpace singleIp(String ip) throws UnknownHostException {
		return singleIp(InetAddress.getByName(ip));
	}

	@NotNull
	@Override
	public Iterator<InetAddress> iterator() {
		return addresses.iterator();
	}
}
