package com.fenvetro.suit.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A compound address is a domain address combined with user names
 * and an optional user label that can be used to simplify recognition.
 * 
 */
public class CompoundAddress {

	private Collection<String> addresses = new ArrayList<String>();
	private String domainCode = null;
	private String label = null;
	
	public Collection<String> getAddresses() {
		return addresses;
	}
	
	void addAddress(String address) {
		addresses.add(address);
	}
	
	public String getDomainCode() {
		return domainCode;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getFullAddress() {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (String address : addresses) {
			if (i++ > 0) {
				sb.append(',');
			}
			sb.append(address);
		}
		return sb.toString();
	}
	
	void setDomainCode(String domainCode) {
		if (this.domainCode == null) {
			// Take only first domain code
			this.domainCode = domainCode;
		}
	}
	
	void setLabel(String label) {
		this.label = label;
	}
	
	void freeze() {
		addresses = Collections.unmodifiableCollection(addresses);
	}
}
