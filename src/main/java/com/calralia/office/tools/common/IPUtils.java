/*
 * Answers two network questions: whether a textual address belongs to a local interface that is
 * up, and which address a host name or IP resolves to in DNS. isMyIP walks the interfaces and
 * compares addresses as strings; detectIP resolves the name through InetAddress, then asks the
 * JNDI DNS provider for the host's records, preferring an A record over an AAAA record and
 * returning null when neither is found.
 */
package com.calralia.office.tools.common;

import com.calralia.exception.ExceptionUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.lang3.StringUtils;

public class IPUtils {
	
	// - Constants -------------------------------------------------------------
	
	final public static String DNS_ATTR_IPV4_RECORD_A = "A";
	final public static String DNS_ATTR_IPV6_RECORD_A = "AAAA";
	
	// - Implementation --------------------------------------------------------
	
	private IPUtils() {
		// empty
		} // IPUtils()

	public static boolean isMyIP(String sIP) throws Exception {

		// Null or empty input never matches, so the interface scan is skipped.
		if (StringUtils.isEmpty(sIP)) {
			return false;
			}
		
		Enumeration<NetworkInterface> lInterfaces = NetworkInterface.getNetworkInterfaces();
		while (lInterfaces.hasMoreElements()) {			
			NetworkInterface aInterface = lInterfaces.nextElement();
			if (!aInterface.isUp()) {
				continue;
				}
			Enumeration<InetAddress> lAddresses = aInterface.getInetAddresses();
			while (lAddresses.hasMoreElements()) {
				InetAddress aAddress = lAddresses.nextElement();
				String sAddress = aAddress.getHostAddress();
				// The comparison is textual, so sIP must be in exactly the form getHostAddress
				// produces; an IPv6 address written in another notation does not match.
				if (StringUtils.equals(sAddress, sIP)) {
					return true;
					}
				}
			}
		
		return false;
		} // isMyIP()
	
	public static String detectIP(String sIPOrDNS) throws Exception {
		
		String sIP = null;
        // Throws UnknownHostException when the name cannot be resolved; for an IP literal,
        // getHostName below may then do a reverse lookup.
        InetAddress aAddress = InetAddress.getByName(sIPOrDNS);
        InitialDirContext aContext = new InitialDirContext();
        String sLookupURL = "dns:/" + aAddress.getHostName();
        Attributes lDNSAttributes = aContext.getAttributes(sLookupURL);
        NamingEnumeration<? extends Attribute> lIt = null;
        String sIPV4 = null;
        String sIPV6 = null;
        
        try {
        	lIt = lDNSAttributes.getAll();
        	while (lIt.hasMore()) {
        		BasicAttribute aAttribute = (BasicAttribute) lIt.next();
        		String sAttribute = aAttribute.getID();
        		Object aValue = aAttribute.get();
        		if (StringUtils.equals(sAttribute, DNS_ATTR_IPV4_RECORD_A)) {
        			// Stops at the first A record so IPv4 wins; an AAAA value seen earlier is kept
        			// but overridden by the choice below. Only the first value of each attribute
        			// is read.
        			sIPV4 = (String) aValue;
        			break;
        			}
        		if (StringUtils.equals(sAttribute, DNS_ATTR_IPV6_RECORD_A)) {
        			sIPV6 = (String) aValue;
        			}
        		}
        	}
        
        catch (Throwable ex) {
        	// Failures during the scan go to the shared handler; if it returns, whatever records
        	// were collected before the failure are still used.
        	ExceptionUtils.handleThrowable(ex);
        	}
        
        finally {
        	if (lIt != null) {
        		lIt.close();
        		}
        	aContext.close();
        	}
        
        if (!StringUtils.isEmpty(sIPV4)) {
        	sIP = sIPV4;
        	}
        else if (!StringUtils.isEmpty(sIPV6)) {
        	sIP = sIPV6;
            } 
                
        return sIP;
        
		} // detectIP()
	
	} // class IPUtils
