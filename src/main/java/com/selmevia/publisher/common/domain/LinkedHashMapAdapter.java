/*
 * Converts between a field map and the JAXB classes below. marshal walks the map in insertion
 * order, making one Field per entry. unmarshal rebuilds a LinkedHashMap in the order the fields
 * were read.
 */
package com.selmevia.publisher.common.domain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes a field map to XML as one field element per name, holding its values in order, and reads
 * it back in the same order.
 */
public class LinkedHashMapAdapter extends
		XmlAdapter<LinkedHashMapAdapter.FieldList, LinkedHashMap<String, List<String>>> {

	/**
	 * Root element type: the field elements in document order.
	 */
	public static class FieldList {
		@XmlElement(name = "field")
		public List<Field> fields = new ArrayList<Field>();
	}

	public static class Field {
		@XmlAttribute
		public String name;

		@XmlElement(name = "value")
		public List<String> values = new ArrayList<String>();
	}

	@Override
	public FieldList marshal(LinkedHashMap<String, List<String>> map) {
		FieldList fieldList = new FieldList();
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			Field field = new Field();
			field.name = entry.getKey();
			// Copies the values, so later changes to the map do not reach the XML tree; a null
			// value list throws here.
			field.values.addAll(entry.getValue());
			fieldList.fields.add(field);
		}
		return fieldList;
	}

	@Override
	public LinkedHashMap<String, List<String>> unmarshal(FieldList fieldList) {
		// A name that appears twice keeps only its last values, since put replaces the earlier
		// entry.
		LinkedHashMap<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		for (Field field : fieldList.fields) {
			map.put(field.name, new ArrayList<String>(field.values));
		}
		return map;
	}
}
