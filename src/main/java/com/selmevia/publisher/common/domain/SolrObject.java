/*
 * Holds a document's fields as an ordered map from field name to string values, mirrored into a
 * Solr input document as fields are added, plus child parts whose fields are folded in whenever
 * the object is flattened. addField keeps the map and the Solr document in step, while
 * prepareSolrInputDocument rebuilds a fresh document from the map and every part recursively, and
 * toString walks the same tree. Indexing state travels alongside as status, commit and
 * indexInitiated values, and JAXB binds the object to XML with the logger and Solr document left
 * out.
 */
package com.selmevia.publisher.common.domain;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.common.SolrInputDocument;

@XmlRootElement(name = "SolrObject")
@XmlAccessorType(XmlAccessType.FIELD)
public class SolrObject implements Serializable, Cloneable {
	private static final long serialVersionUID = 700L;

	public static final SimpleDateFormat solrDateFormatter = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss'Z'");

	public static final int STATUS_INDEX_PENDING = 1;

	public static final int STATUS_INDEX_RECORD_COLLECTED = 3;

	public static final int STATUS_INDEX_ERROR_DOCUMENT = 5;

	public static final int STATUS_SOLR_INDEX_ERROR = 7; // indexing error

	public static final int STATUS_SOLR_COMMIT_ERROR = 7; // commit error

	public static final int STATUS_INDEXED = 10;

	public static final int STATUS_SOLR_COMMIT_SUCCESS = 11;

	protected String columnFamilyName = null;

	@XmlTransient
	final protected Log logger = LogFactory.getLog(getClass());

	@XmlTransient
	protected SolrInputDocument solrInputDocument = null;

	protected boolean commit = false;

	/**
	 * Written to XML as a partList element wrapping one part element per child, each child
	 * carrying its own fields and parts.
	 */
	@XmlElementWrapper(name = "partList")
	@XmlElement(name = "part")
	protected List<SolrObject> partList = null;

	/**
	 * Key insertion order is kept, so fields are flattened and printed in the order they were
	 * first added.
	 */
	@XmlJavaTypeAdapter(LinkedHashMapAdapter.class)
	protected LinkedHashMap<String, List<String>> fieldLinkedHashMap = new LinkedHashMap<String, List<String>>();

	/**
	 * Starts at 0, which matches none of the STATUS_ constants above.
	 */
	protected int status = 0;

	protected boolean indexInitiated = false;

	protected String source = null;
	
	/**
	 * Calling init here means the document, part list and field map are non-null on any
	 * constructed object.
	 */
	public SolrObject() {
		init();
	}
	
	public String getColumnFamilyName() {
		return columnFamilyName;
	}

	public void setColumnFamilyName(String cfn) {
		this.columnFamilyName = cfn;
	}

	@XmlTransient
	public SolrInputDocument getSolrInputDocument() {
		return solrInputDocument;
	}

	public void setSolrInputDocument(SolrInputDocument d) {
		this.solrInputDocument = d;
	}

	/**
	 * Returns the stored list itself, or null for an unknown field, so edits to it change this
	 * object's values but not solrInputDocument.
	 */
	public List<String> fieldValueList(String fieldName) {
		return fieldLinkedHashMap.get(fieldName);
	}

	/**
	 * First value of the id field, or null when it has none.
	 */
	public String id() {
		return getFieldValue("id");
	}
	
	/**
	 * Replaces all three collections, so calling it on a populated object drops every field, part
	 * and Solr document value.
	 */
	public void init() {
		solrInputDocument = new SolrInputDocument();
		partList = new ArrayList<SolrObject>();
		fieldLinkedHashMap = new LinkedHashMap<String, List<String>>();
	}
	
	public String getFieldValue(String fieldName) {
		String retval = null;
		List<String> list = getFieldValueList(fieldName);
		// A field that exists with an empty list gives null, the same as a missing field.
		if(list != null && list.size() != 0) {
			retval = list.get(0);
		} else {
			retval = null;
		}
		return retval;
	}
	
	public List<String> getFieldValueList(String fieldName) {
		return fieldLinkedHashMap.get(fieldName);
	}

	public Set<String> getFieldNames() {
		return fieldLinkedHashMap.keySet();
	}

	/**
	 * Add the field to this object.
	 * 
	 * @param fieldName
	 * @param value
	 * @param multivalue
	 *            set this to false to set the value of the field to the new
	 *            value, the list will be cleared first.
	 */
	public void addField(String fieldName, Object value, boolean multivalue) {
		// A null name or value is ignored without error and creates no map entry.
		if(fieldName != null && value != null) {
			List<String> valueList = fieldLinkedHashMap.get(fieldName);
			if(valueList == null) {
				valueList = new ArrayList<String>();
				fieldLinkedHashMap.put(fieldName, valueList);
			}

			// Replace mode: after addField("tag","a") and addField("tag","b") the list is [a, b];
			// addField("tag","c",false) clears both stores and leaves [c].
			if(!multivalue) {
				valueList.clear();
				solrInputDocument.removeField(fieldName);
			}

			// List values are added as they are, any other value as its string form
			if (value instanceof List) {
				valueList.addAll((List<String>) value);
			} else {
				valueList.add(value.toString());
			}

			// The original object, not its string form, goes to the Solr document, so a number or
			// list keeps its type there while the map holds text.
			solrInputDocument.addField(fieldName, value);
			logger.debug("addField(..): fieldName = " + fieldName
					+ ", value = " + value);
		}
	}

	public void addField(String fieldName, Object value) {
		addField(fieldName, value, true);
	}

	/**
	 * Builds a new object rather than copying memory: scalar state comes from clone(obj), then
	 * prepareObject adds this object's and every part's values as fields of the copy, so the copy
	 * has an empty part list and its Solr document holds only string values.
	 */
	@Override
	public SolrObject clone() throws CloneNotSupportedException {
		SolrObject obj = new SolrObject();
		clone(obj);
		obj = prepareObject(obj);
		return obj;
	}
	
	/**
	 * Copies scalar state only; fields and parts are left to prepareObject.
	 */
	protected void clone(SolrObject sobj) {
		sobj.setColumnFamilyName(this.columnFamilyName);
		sobj.setCommit(this.commit);
		sobj.setIndexInitiated(this.indexInitiated);
		sobj.setSource(this.source);
		sobj.setStatus(this.status);
	}

	/**
	 * Appends to the target without clearing it, since addField defaults to multivalue; a target
	 * that is neither a SolrObject nor a SolrInputDocument receives nothing but is still returned.
	 */
	protected <T> T prepareObject(T sObj) {
		Set<String> fieldNameSet = fieldLinkedHashMap.keySet();
		for (String fieldName : fieldNameSet) {

			logger.debug("prepareSolrInputDocument(..): fieldName = " + fieldName);

			List<String> fieldValueList = fieldLinkedHashMap.get(fieldName);
			for (String fieldValue : fieldValueList) {
				if(sObj instanceof SolrObject) ((SolrObject)sObj).addField(fieldName, fieldValue);
				else if(sObj instanceof SolrInputDocument) ((SolrInputDocument)sObj).addField(fieldName, fieldValue);
			}
		}

		// Parts are visited after this object's own fields and depth-first, so a field name shared
		// with a part collects values from both.
		if (partList.size() > 0) {
			for (SolrObject part : partList) {
				part.prepareObject(sObj);
			}
		}
		
		return sObj;
	}
	
	/**
	 * Replaces the stored Solr document, so anything set on the previous one is lost and every
	 * value is now a string from the map.
	 */
	public SolrInputDocument prepareSolrInputDocument() {
		SolrInputDocument sDoc = new SolrInputDocument();
		prepareSolrInputDocument(sDoc);
		setSolrInputDocument(sDoc);
		return sDoc;
	}

	/**
	 * Every part writes into the same sDoc, giving one flat document for the whole tree.
	 */
	protected SolrInputDocument prepareSolrInputDocument(SolrInputDocument sDoc) {

		Set<String> fieldNameSet = fieldLinkedHashMap.keySet();
		for (String fieldName : fieldNameSet) {

			logger.debug("prepareSolrInputDocument(..): fieldName = " + fieldName);

			List<String> fieldValueList = fieldLinkedHashMap.get(fieldName);
			for (String fieldValue : fieldValueList) {
				sDoc.addField(fieldName, fieldValue);
			}
		}

		if (partList.size() > 0) {
			for (SolrObject part : partList) {
				part.prepareSolrInputDocument(sDoc);
			}
		}

		return sDoc;
	}

	public boolean getCommit() {
		return this.commit;
	}

	public void setCommit(boolean b) {
		this.commit = b;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int i) {
		this.status = i;
	}

	public boolean getIndexInitiated() {
		return this.indexInitiated;
	}

	public void setIndexInitiated(boolean b) {
		this.indexInitiated = b;
	}

	public List<SolrObject> getPartList() {
		return partList;
	}

	public void addPart(SolrObject part) {
		partList.add(part);
	}

	public String getSource() {
		return source;
	}

	public void setSource(String s) {
		source = s;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		return toString(sb);
	}

	/**
	 * One builder is passed down the tree so each part's lines follow its parent's in a single
	 * string.
	 */
	protected String toString(StringBuilder sb) {
		Set<String> fieldNameSet = fieldLinkedHashMap.keySet();
		for (String fieldName : fieldNameSet) {

			logger.debug("prepareSolrInputDocument(..): fieldName = " + fieldName);

			List<String> fieldValueList = fieldLinkedHashMap.get(fieldName);
			for (Object fieldValue : fieldValueList) {
				try {
					sb.append("field name = " + fieldName + ", value = " + String.valueOf(fieldValue) + "\n");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (partList.size() > 0) {
			for (SolrObject part : partList) {
				part.toString(sb);
			}
		}

		return sb.toString();
	}
}
