/*
 * Holds an ordered list of compound addresses that package code fills through add and then locks
 * with freeze, which freezes each address and swaps the list for an unmodifiable view, so later
 * add calls throw.
 */
package com.fenvetro.suit.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This container has a list of several addresses
 */
public class AddressFamily {

	private List<CompoundAddress> addresses = new ArrayList<CompoundAddress>();
	
	public Collection<CompoundAddress> getAddresses() {
		return addresses;
	}

	public CompoundAddress getAddress(int index) {
		return addresses.get(index);
	}
	
	public int size() {
		return addresses.size();
	}
	
	/**
	 * Returns the first non-null domain code in list order, or null when the list is empty or no
	 * address has one.
	 */
	public String getDomainCode() {
		String domainCode = null;
		for (CompoundAddress address : addresses) {
			domainCode = address.getDomainCode();
			if (domainCode != null) {
				break;
			}
		}
		return domainCode;
	}
	
	void add(CompoundAddress address) {
		addresses.add(address);
	}
	
	void freeze() {
		for (CompoundAddress address : addresses) {
			address.freeze();
		}
		addresses = Collections.unmodifiableList(addresses);
	}
}
