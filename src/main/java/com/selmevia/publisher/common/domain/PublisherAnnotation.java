/*
 * Keeps an annotation's fields as string lists in the inherited fieldLinkedHashMap, keyed by the
 * Solr field names declared here as constants. The typed getters read the first value of a field,
 * and the numeric getters fall back to -1 when the field is missing or does not parse. The setters
 * drop the old list before adding the new value. prepareSolrInputDocument writes every non-empty
 * value into a SolrInputDocument, then has each object in partList add its own fields to that same
 * document.
 */
package com.selmevia.publisher.common.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.solr.common.SolrInputDocument;
import org.springframework.util.CollectionUtils;

@XmlRootElement(name = "PublisherAnnotation")
public class PublisherAnnotation extends SolrObject implements Serializable, Cloneable {

	private static final long serialVersionUID = 7712419134377031351L;
	
	public static String SOURCE_VIEWER = "luna_viewer";	

	public static String MEDIA_COLLECTION_ID = "mediaCollectionId";
	public static String MEDIA_ID = "mediaId";
	public static String ANNOTATION_ID = "id";
	public static String MEDIA_GROUP_ID = "mgid";
	public static String USER_ID = "userId";
	public static String ANNOTATION_URI = "annotationUri";
	public static String MANIFEST_URI = "manifestUri";
	public static String CANVAS_URI = "canvasUri";
	public static String COLLECTION_URI = "collectionUri";

	
	public static String SELECTOR = "selector";
	/**
	 * These field names are built by appending a suffix constant from PublisherMedia to a base
	 * name, so they change if those suffixes change.
	 */
	public static String CENTROID = "centroid"+PublisherMedia._STORED_GEO;
	public static String GEO_COORD = "coordinates"+PublisherMedia._GEO;
	public static String IMG_COORD = "coordinates"+PublisherMedia._IMGGEO;
	public static String SOURCE = "source";
	public static String SCORE  = "score_f";
	public static String DISTANCE_SCORE = "score";
	
	public static String MODIFIEDTIMESTAMP = "modifiedTimeStamp"+PublisherMedia._DATE;
	
	// Search fields
	public static String  ANNOTATION_SEARCH_FIELD = "simpleSearchField";
	public static String  ANNOTATION_OCR_TEXT = "ocrText";
	public static String  ANNOTATION_POST_OCR_TEXT = "postOcrText";
	public static String  ANNOTATION_USER_CORRECTION_TEXT = "userCorrectionText";
	public static String  FULL_TEXT_SEARCH_FIELD = "fullTextSearchField";
	
	public static final String LAST_EDITED_TIME = "_processedDateMilli";
	// Fields use to sort
	public static String  _SORTABLE = PublisherMedia._SORTABLE;
	public static String  _LOWERCASE = "_lc";
	
	public static String  XPOS = "xPos_i";
	public static String  YPOS = "yPos_i";
	public static String  IMGWIDTH = "imgWidth_i";
	public static String  IMGHEIGHT = "imgHeight_i";
	public static String  FWIDTH = "fWidth_i";
	public static String  FHEIGHT = "fHeight_i";
	public static final String FUZZY_SEARCH_ESCAPED_TILDE = "0x7e";
	public static final String LUNA_FACET_FIELD_PREFIX = "_luna_fct_";

	/**
	 * Filled once by the static block below; both accessors hand out this same list, so any change
	 * made through them is seen by every caller.
	 */
	private static final List<String> annotSolrRequiredFields = new ArrayList<>();
	

	// Fields that need to be present
	static{
		String[] fieldNames ={ ANNOTATION_ID, MEDIA_ID, MEDIA_COLLECTION_ID, ANNOTATION_URI, MANIFEST_URI, CANVAS_URI};
		annotSolrRequiredFields.addAll(Arrays.asList(fieldNames));
	}
	public List<String> getAnnotSolrRequiredFields() {
		return annotSolrRequiredFields;
	}
	
	public static List<String> annotSolrRequiredFields() {return annotSolrRequiredFields;}
	
	
	/**
	 * Instances start with the viewer as source and "Annotation" as columnFamilyName; clone sets
	 * source again afterwards.
	 */
	public PublisherAnnotation() {
		this.source = SOURCE_VIEWER;
		this.columnFamilyName = "Annotation";		
	  }
	
	public String getMediaCollectionId() {		
		String id = null;
		List<String> valueList = this.fieldLinkedHashMap.get(MEDIA_COLLECTION_ID);
		if (valueList != null) {
			// Only index 0 is read, and any further values for the field are ignored.
			id = valueList.get(0);
		}	
		return id;
	}

	public void setMediaCollectionId(String mcid) {
		// The existing list is removed first so that an older value cannot stay at index 0, where
		// getMediaCollectionId reads.
		this.fieldLinkedHashMap.remove(MEDIA_COLLECTION_ID);
		this.addField(MEDIA_COLLECTION_ID, mcid);
	}
	
	public String getMediaId() {		
		String id = null;
		List<String> valueList = this.fieldLinkedHashMap.get(MEDIA_ID);
		if (valueList != null) {
			id = valueList.get(0);
		}	
		return id;
	}

	public List<String> getCoordinates() {
		
		// The map's own list is returned rather than a copy, so editing it edits this annotation's
		// field.
		List<String> valueList = this.fieldLinkedHashMap.get(GEO_COORD);
		if (valueList != null) {
			
			return valueList;
		} else {
			return null;
		}
		
	}
	
	public List<String> getImageCoordinates() {
		
		List<String> valueList = this.fieldLinkedHashMap.get(IMG_COORD);
		if (valueList != null) {
			
			return valueList;
		} else {
			return null;
		}
		
	}
	
	public List<String> getText() {
		
		List<String> valueList = this.fieldLinkedHashMap.get(ANNOTATION_SEARCH_FIELD);
		if (valueList != null) {		
			return valueList;
		} else {
			return null;
		}
		
	}
	
	public String getSelector() {
		String selector = null;
		List<String> valueList = this.fieldLinkedHashMap.get(SELECTOR);
		if (valueList != null) {
			selector = valueList.get(0);
		}	
		return selector;
	}
	
	public void setMediaId(long mid) {
		this.fieldLinkedHashMap.remove(MEDIA_ID);
		this.addField(MEDIA_ID, Long.toString(mid));
	}
	
	public int getUserId() {
		String id = null;
		List<String> valueList = this.fieldLinkedHashMap.get(USER_ID);
		
		if (valueList != null) {
			id = valueList.get(0);
		}	
		// A missing field leaves id null, and parseInt(null) throws, so both absent and
		// non-numeric values give -1; for example "42" gives 42 and "abc" gives -1.
		try {
			return Integer.parseInt(id);
		} catch (Exception e) {
			return -1;
		}
		
	}
	
	/**
	 * A value written by setUserId(3000000000L) exceeds int range, so parsing fails and -1 comes
	 * back.
	 */
	public int getId() {
		String id = null;
		List<String> valueList = this.fieldLinkedHashMap.get(ANNOTATION_ID);
		
		if (valueList != null) {
			id = valueList.get(0);
		}	
		try {
			return Integer.parseInt(id);
		} catch (Exception e) {
			return -1;
		}
		
	}
	
	public String getAnnotationUri() {
		String id = null;
		List<String> valueList = this.fieldLinkedHashMap.get(ANNOTATION_URI);
		if (valueList != null) {
			id = valueList.get(0);
		}	
		return id;
	}
	
	
	public void setUserId(long userId) {
		this.fieldLinkedHashMap.remove(USER_ID);
		this.addField(USER_ID, Long.toString(userId));
	}
	
	public long getMediaGroupId() {
		String id = null;
		List<String> valueList = this.fieldLinkedHashMap.get(MEDIA_GROUP_ID);
		
		if (valueList != null) {
			id = valueList.get(0);
		}	
		try {
			// Parsed as long, so any value written by setMediaGroupId reads back unchanged, while
			// a missing field yields -1.
			return Long.parseLong(id);
		} catch (Exception e) {
			return -1;
		}
		
	}
	
	
	public void setMediaGroupId(long mgid) {
		this.fieldLinkedHashMap.remove(MEDIA_GROUP_ID);
		this.addField(MEDIA_GROUP_ID, Long.toString(mgid));
	}
	
	@Override
	protected SolrInputDocument prepareSolrInputDocument(SolrInputDocument sDoc) {
		Set<String> fieldNameSet = this.fieldLinkedHashMap.keySet();
        
		for (String fieldName : fieldNameSet){
			logger.debug("prepareSolrInputDocument(..): fieldName = " +fieldName);
			List<String> fieldValueList = this.fieldLinkedHashMap.get(fieldName);
			for(String fieldValue : fieldValueList){				
				// Null and empty strings are skipped, so a field whose values are all blank never
				// reaches the Solr document.
				if (fieldValue != null && fieldValue.length() > 0 ) {
					sDoc.addField(fieldName, fieldValue);
				}
			}
		}

		// Parts write into the same document, so their field values are added alongside this
		// annotation's values under the same names.
		if (this.partList.size() > 0){
			for(SolrObject part : this.partList){
				part.prepareSolrInputDocument(sDoc);
			}
		}
		return sDoc;
	}


	public static boolean isSerializableFields(String name) {
		// Matching ignores case, so "SIMPLESEARCHFIELD" also returns false, and every other name
		// returns true.
		return !name.equalsIgnoreCase(ANNOTATION_SEARCH_FIELD);
	}
	
	public boolean fieldValueExists(String fieldName, String value){
		List<String> values = this.fieldValueList(fieldName);
		
		// A null or empty value list returns false before contains is called, and the match that
		// follows is exact and case-sensitive.
		if (CollectionUtils.isEmpty(values)){
			return false;
		}
		
		return values.contains(value);
	}
	
	@Override
	public PublisherAnnotation clone() throws CloneNotSupportedException {
		// A fresh instance is built instead of calling super.clone, so the constructor defaults
		// apply until the setters below overwrite them.
		PublisherAnnotation pa = new PublisherAnnotation();
		clone(pa);
		// The result of prepareObject replaces pa, so the returned object is whatever
		// prepareObject hands back.
		pa = prepareObject(pa);
		pa.setCommit(this.commit);
		pa.setIndexInitiated(this.indexInitiated);
		pa.setSource(this.source);
		pa.setStatus(this.status);
		return pa;
	}
	
	public String getLastEditedTime() {
		String date = null;
		List<String> valueList = this.fieldLinkedHashMap.get(LAST_EDITED_TIME);
		if (valueList != null) {
			// This returns null when the field is absent, and otherwise the first stored value.
			date = String.valueOf(valueList.get(0));
		}
		return date;
	}
}
