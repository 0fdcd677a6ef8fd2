/*
 * Stores FCU attributes in a map keyed by string, with char overloads that convert the key via
 * String.valueOf so 'a' and "a" name the same entry, and typed getters that cast the stored
 * attribute.
 */
package com.fennovio.wa_client.fcu.model;

import java.util.HashMap;

public class AttributeRepository {
	
	/**
	 * Attributes keyed by their identifier.
	 */
	private HashMap<String, AbstractStatefulFCUAttribute> repo = new HashMap<String, AbstractStatefulFCUAttribute>();
	
	/**
	 * An existing key is overwritten, so the last attribute put for a key wins.
	 */
	public void putAttribute(String attribute_key, AbstractStatefulFCUAttribute attribute) {
		repo.put(attribute_key, attribute);
	}
	
	public AbstractStatefulFCUAttribute getAttribute(String attribute_key) {
		return repo.get(attribute_key);
	}
	
	/**
	 * An unknown key yields null; a stored attribute of another type throws ClassCastException.
	 */
	public StringAttribute getStringAttribute(String attribute_key) {
		return (StringAttribute) getAttribute(attribute_key);
	}
	
	public UIntAttribute getUIntAttribute(String attribute_key) {
		return (UIntAttribute) getAttribute(attribute_key);
	}
	
	public void putAttribute(char attribute_key, AbstractStatefulFCUAttribute attribute) {
		putAttribute(String.valueOf(attribute_key), attribute);
	}
	
	public AbstractStatefulFCUAttribute getAttribute(char attribute_key) {
		return getAttribute(String.valueOf(attribute_key));
	}
	
	public StringAttribute getStringAttribute(char attribute_key) {
		return getStringAttribute(String.valueOf(attribute_key));
	}
	
	public UIntAttribute getUIntAttribute(char attribute_key) {
		return getUIntAttribute(String.valueOf(attribute_key));
	}
}
