package com.evrerix.net;

import com.evrerix.util.Utils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Utilities for working with network interfaces and devices.
 */
public class IfcUtil {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());

    /**
     * Use {@link NetworkInterface#getNetworkInterfaces()} to find all of the local IP addresses.
     * They are returned mapped to their interface addresses. Returns an empty map if none are
     * found. Although multiple network
     * interfaces could (theoretically) reference the same address, each address will only appear
     * once in the Map that is returned. These addresses are NOT canonicalized (in other words,
     * asking {@link NetworkInterface#getByInetAddress(InetAddress)} for one of these addresses
     * <em>might</em> fail!). IPv6 link-local addresses are returned as the plain address; i.e.,
     * fe80::20e:c6ff:fed9:d8db (the ifc portion after the '%' is not included).<br>
     * <br>
     * IPv6 is supported to a fair extent, but is generally not useful.
     *
     * @param allowIpv6 Whether to include IPv6 addresses or not. Loopback addresses are always
     *                  excluded.
     * @return The local IP addresses, sorted by address string.
     * @throws SocketException If there is a problem fetching the addresses.
     */
    public static Map<String, InterfaceAddress> discoverLocalAddresses(boolean allowIpv6)
            throws SocketException {
        // Keyed by address string, so an address seen on several interfaces is kept once. The
        // entry from the last interface enumerated wins.
        Map<String, InterfaceAddress> addrs = new HashMap<>();

        logger.debug("Enumerating network interfaces");

        for (Enumeration<NetworkInterface> ifcEnum =
             NetworkInterface.getNetworkInterfaces();
             ifcEnum.hasMoreElements(); ) {
            NetworkInterface ifc = ifcEnum.nextElement();

            logger.debug("  Enumerating addresses for interface " + ifc.getDisplayName());

            for (InterfaceAddress ifcAddr : ifc.getInterfaceAddresses()) {
                InetAddress addr = ifcAddr.getAddress();

                logger.debug(
                                    "    Examining address " + addr.getHostAddress() + "/" + ifcAddr.getNetworkPrefixLength());

                // Loopback addresses are skipped whatever allowIpv6 says.
                if (addr.isLoopbackAddress()) continue;

                String sAddr = addr.getHostAddress();

                if (addr instanceof Inet6Address) {
                    if (allowIpv6) {
                        // Drops the zone suffix, e.g. "fe80::1%eth0" becomes "fe80::1". The same
                        // address in two zones therefore collapses to one key.
                        int ifcIdx = sAddr.indexOf('%');
                        if (ifcIdx != -1) {
                            sAddr = sAddr.substring(0, sAddr.indexOf('%'));
                        }
                    } else {
                        // Null marks the address as excluded; the check below skips it.
                        sAddr = null;
                    }
                }

                if (sAddr == null) continue;

                logger.debug("      Including address " + addr.getHostAddress());
                addrs.put(sAddr, ifcAddr);
            }
        }

        String[] addrStrs = addrs.keySet().toArray(new String[addrs.size()]);
        Arrays.sort(addrStrs);

        // Build a map that iterates in sorted address order
        Map<String, InterfaceAddress> sortedAddrs = new LinkedHashMap<>();
        for (String s : addrStrs) {
            sortedAddrs.put(s, addrs.get(s));
        }

        return sortedAddrs;
    }

    /**
     * Determine whether two addresses are on the same subnet.
     *
     * @param addr1        The first address.
     * @param addr2        The second address.
     * @param subnetLength The subnet length, in bits.
     * @return Whether the two addresses are on the same subnet.
     */
    public static boolean sameSubnet(InetAddress addr1, InetAddress addr2, short subnetLength) {
        // Ensure both addresses are of the same type
        if (!addr1.getClass().equals(addr2.getClass())) {
            // An IPv4 address compared with an IPv6 address throws rather than returning an
            // answer.
            throw new IllegalArgumentException(
                    "Cannot compare " + addr1.getClass().getName() + " with " +
                    addr2.getClass().getName());
        }

        logger.debug(String.format("Checking addresses '%s' and '%s' out to subnet length %d",
                                   addr1.getHostAddress(),
                                   addr2.getHostAddress(),
                                   subnetLength));

        byte[] bytes1 = addr1.getAddress();
        byte[] bytes2 = addr2.getAddress();

        short pos = 0;
        int idx = 0;
        // Walks the prefix one byte at a time. E.g. with subnetLength 20, bytes 0 and 1 compare
        // all 8 bits and byte 2 compares its top 4 bits (mask 0xf0). A length of 0 or less returns
        // true without comparing. A length past the address size throws
        // ArrayIndexOutOfBoundsException.
        while (pos < subnetLength) {
            int bitsThisLoop = subnetLength - pos;
            if (bitsThisLoop > 8) bitsThisLoop = 8;
            
            // Keep only the top bitsThisLoop bits of the byte
            int shift = 8 - bitsThisLoop;
            int mask = 0x00ff;
            mask <<= shift;
            // Clears the bits shifted above 0xff, so the mask stays within one byte.
            mask &= 0x00ff;

            int byte1Masked = bytes1[idx] & mask;
            int byte2Masked = bytes2[idx] & mask;

            if (byte1Masked != byte2Masked) {
                logger.debug(
                                    "  Addresses differ around bits " + pos + " through " + (pos + bitsThisLoop));
                return false;
            }

            // Advancing by a full 8 bits even after a partial byte ends the loop, since only the
            // last byte can be partial.
            pos += 8;
            idx++;
        }

        logger.debug("  Addresses are on the same subnet");

        return true;
    }
}
