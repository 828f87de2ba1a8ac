/*
 * Text of one address with its netmask and broadcast; either of the last two may be null.
 */
package net.ixrelia.saymon.agent.net;

public record NetworkAddressInfo(String address, String netmask, String broadcast) {}
