/*
 * PublisherMedia keeps one media record as named fields, each holding a list of strings in the
 * inherited fieldLinkedHashMap, and writes those fields into a Solr input document. Constants name
 * the fields and prefixes, and a static block builds the shared list of required field names once
 * at class load. Image data for each size is read from numbered fields (urlSize0 to urlSize8 and
 * matching format, width, height and resolution fields) into ImageFile objects. The last of these
 * gives the URL that fullTextUrl returns. Scalar ids such as collectionId and objectId are plain
 * fields, while mediaId and mediaCollectionId live in the field map.
 */
package com.selmevia.publisher.common.domain;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.luna.insight.server.ImageFile;
import com.selmevia.insight.core.utils.InsightCoreUtils;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.solr.common.SolrInputDocument;
import org.springframework.util.CollectionUtils;

@XmlRootElement(name = "PublisherMedia")
public class PublisherMedia extends SolrObject implements Serializable, Cloneable {

    /**
     * Returns the shared static list itself, so a caller that changes it changes it for every
     * instance and for the static accessor below.
     */
    public List<String> getLunaSolrRequiredFields() {
        return lunaSolrRequiredFields;
    }

    private final static long serialVersionUID = 700L;
    /**
     * Static form of the getter above; both return the same list object.
     */
    public static List<String> lunaSolrRequiredFields() {
        return lunaSolrRequiredFields;
    }
    protected String institutionId = null;
    protected long uniqueCollectionId = -1;   // luna collection-id
    /**
     * Map keys that getMediaCollectionId, setMediaCollectionId, getMediaId and setMediaId read and
     * write in fieldLinkedHashMap.
     */
    public static String MEDIA_COLLECTION_ID = "mediaCollectionId";
    public static String MEDIA_ID = "mediaId";
    public static String SIMPLE_SEARCH_FIELD = "simpleSearchField";
    public static String FULL_TEXT_SEARCH_FIELD = "fullTextSearchField";
    public static String ANCILLARY_INDEX_FIELD = "ancillaryIndexField";
    public static String DEFAULT_DATE_FIELD = "defaultDateField";
    public static String ANNOTATION_SEARCH_FIELD = "annotationSearchField";
    public static String ANNO_SEARCH_FIELD_PREFIX = "_parent_";
    /**
     * Built from the prefix, so this value is "_parent_ocrText"; the two names below follow the
     * same pattern.
     */
    public static String ANNOTATION_OCR_TEXT = ANNO_SEARCH_FIELD_PREFIX + "ocrText";
    public static String ANNOTATION_POST_OCR_TEXT = ANNO_SEARCH_FIELD_PREFIX
            + "postOcrText";
    public static String ANNOTATION_USER_CORRECTION_TEXT = ANNO_SEARCH_FIELD_PREFIX
            + "userCorrectionText";
    /**
     * Map key read by getLastEditedTime.
     */
    public final static String LAST_EDITED_TIME = "_processedDateMilli";
    public static String SOURCE_LIBRARY_MANAGER = "library_manager";
    public static String SOURCE_INSIGHT = "insight";

    public static String _SORTABLE = "_sortable";
    public static String _DATE = "_dt";
    public static String _STORED_GEO = "_sgeo";
    public static String _GEO = "_geo";
    public static String _IMGGEO = "_imggeo";

    /**
     * Each run of whitespace becomes one underscore, so "Date  Created" becomes "Date_Created"; a
     * null name throws NullPointerException.
     */
    public static String normalizeField(String fieldName) {
        return fieldName.replaceAll("\\s+", "_");
    }

    public final static String STRING_SUFFIX = "_s";
    public final static String LUNA_DISPLAY_FIELD_PREFIX = "_luna_display_";
    public final static String LUNA_DISPLAY_ENTITY_PREFIX = "_luna_display_entity_";
    public final static String LUNA_MEDIA_FIELD_PREFIX = "_luna_media_";
    public final static String LUNA_MEDIA_FIELD_METADATA_PREFIX = "_luna_media_metadata";
    public final static String LUNA_DISPLAY_MEDIA_FIELD_PREFIX = "_luna_display_media_";
    public final static String LUNA_MEDIA_FIELD_EXIF_PREFIX = "_luna_media_exif_";
    public final static String LUNA_DISPLAY_MEDIA_EXIF_PREFIX = "_luna_display_media_exif_";
    public final static String LUNA_MEDIA_FIELD_XMP_PREFIX = "_luna_media_xmp_";
    public final static String LUNA_DISPLAY_MEDIA_XMP_PREFIX = "_luna_display_media_xmp_";
    public final static String LUNA_MEDIA_FIELD_IPTC_PREFIX = "_luna_media_iptc_";
    public final static String LUNA_DISPLAY_MEDIA_IPTC_PREFIX = "_luna_display_media_iptc_";
    public final static String LUNA_MEDIA_FIELD_CUSTOM_PREFIX = "_luna_media_custom_";
    public final static String LUNA_DISPLAY_MEDIA_CUSTOM_PREFIX = "_luna_display_media_custom_";
    /**
     * The caption prefixes nest: this one is "_luna_media_custom_caption_", and the label prefix
     * below adds "label_" to it.
     */
    public final static String LUNA_MEDIA_FIELD_CAPTION_PREFIX = LUNA_MEDIA_FIELD_CUSTOM_PREFIX
            + "caption_";
    public final static String LUNA_MEDIA_FIELD_CAPTION_LABEL_PREFIX = LUNA_MEDIA_FIELD_CAPTION_PREFIX
            + "label_";
    public final static String LUNA_MEDIA_FIELD_CAPTION_SRC_PREFIX = LUNA_MEDIA_FIELD_CAPTION_PREFIX
            + "src_";
    public final static String MEDIA_FIELD_GROUP_EXIF = "MEDIA_EXIF";
    public final static String MEDIA_FIELD_GROUP_IPTC = "MEDIA_IPTC";
    public final static String MEDIA_FIELD_GROUP_XMP = "MEDIA_XMP";
    public final static String MEDIA_FIELD_GROUP_CUSTOM = "MEDIA_CUSTOM";
    public final static String LUNA_RELATED_ITEM_FIELD_PREFIX = "_luna_ri_";
    public final static String LUNA_CHECKSUM = "_luna_checksum";
    public final static String LUNA_FACET_FIELD_PREFIX = "_luna_fct_";
    // iiif logo field
    public final static String IIIF_LOGO = "iiifLogo";
    /**
     * lunaMediaImageData loops while i <= RESOLUTIONS, so it reads indexes 0 to 8, the same nine
     * slots the static block lists per numbered group.
     */
    public final static int RESOLUTIONS = 8;
    /**
     * Filled only by the static block below; it is a mutable ArrayList.
     */
    private static final List<String> lunaSolrRequiredFields = new ArrayList<>();

    static {
        // Adds entries in a fixed order: 23 base names, four w4 names, then the numbered groups,
        // 76 names in all.
        final String[] LunaSolrRequiredFieldsNoArray = {
                "displayTitle",
                "displayTitle_sortable",
                "id",
                "id_sortable",
                "institutionId",
                "institutionId_sortable",
                "mediaCollectionId",
                "mediaCollectionId_sortable",
                "mediaId",
                "mediaId_sortable",
                "mediaType",
                "mediaType_sortable",
                "objectId",
                "objectId_sortable",
                "uniqueCollectionId",
                "uniqueCollectionId_sortable",
                "_luna_collection",
                "_luna_display__luna_collection",
                "referenceMediaId",
                "_luna_media_restricted_to",
                "_luna_record_restricted_to",
                "_luna_collection_owner",
                "uri"
        };

        final String[] w4Fields = {
                "_luna_what",
                "_luna_when",
                "_luna_where",
                "_luna_who"
        };

        // Media groups use indexes 0 to 8 (urlSize0 to urlSize8); reference URLs use 0 to 3
        // (refUrlSize0 to refUrlSize3).
        final int NUMBER_OF_MEDIA_ARRAY_ELEMENTS = 9;
        final int NUMBER_OF_REFERENCE_MEDIA_ARRAY_ELEMENTS = 4;
        String[] urlSizeFields = new String[NUMBER_OF_MEDIA_ARRAY_ELEMENTS];
        String[] refUrlSizeFields = new String[NUMBER_OF_REFERENCE_MEDIA_ARRAY_ELEMENTS];
        String[] _luna_media_formatFields = new String[NUMBER_OF_MEDIA_ARRAY_ELEMENTS];
        String[] _luna_media_heightFields = new String[NUMBER_OF_MEDIA_ARRAY_ELEMENTS];
        String[] _luna_media_widthFields = new String[NUMBER_OF_MEDIA_ARRAY_ELEMENTS];
        String[] _luna_resolutionSizeFields = new String[NUMBER_OF_MEDIA_ARRAY_ELEMENTS];

        // One pass fills all five nine-slot arrays, so index i holds the same suffix in each, e.g.
        // i = 2 gives "urlSize2" and "_luna_media_format_2".
        for (int i = 0; i < NUMBER_OF_MEDIA_ARRAY_ELEMENTS; i++) {
            urlSizeFields[i] = "urlSize" + i;
            _luna_media_formatFields[i] = "_luna_media_format_" + i;
            _luna_media_heightFields[i] = "_luna_media_height_" + i;
            _luna_media_widthFields[i] = "_luna_media_width_" + i;
            _luna_resolutionSizeFields[i] = "_luna_resolutionSize_" + i;

        }

        for (int i = 0; i < NUMBER_OF_REFERENCE_MEDIA_ARRAY_ELEMENTS; i++) {
            refUrlSizeFields[i] = "refUrlSize" + i;
        }

        // Numbered groups are added group by group: all urlSize names come before all refUrlSize
        // names, and so on.
        lunaSolrRequiredFields.addAll(Arrays.asList(LunaSolrRequiredFieldsNoArray));
        lunaSolrRequiredFields.addAll(Arrays.asList(w4Fields));
        lunaSolrRequiredFields.addAll(Arrays.asList(urlSizeFields));
        lunaSolrRequiredFields.addAll(Arrays.asList(refUrlSizeFields));
        lunaSolrRequiredFields.addAll(Arrays.asList(_luna_media_formatFields));
        lunaSolrRequiredFields.addAll(Arrays.asList(_luna_media_heightFields));
        lunaSolrRequiredFields.addAll(Arrays.asList(_luna_media_widthFields));
        lunaSolrRequiredFields.addAll(Arrays.asList(_luna_resolutionSizeFields));
    }

    /**
     * collectionId and objectId start at -1 and vcId at "NA" until set; clone copies these
     * explicitly.
     */
    protected long collectionId = -1;
    protected long userId;
    protected String vcId = "NA";
    protected long objectId = -1;
    protected String mediaTypeString = null;
    protected boolean fullTextIndexed = false;

    /**
     * Sets the inherited source and column family name after the superclass constructor has run.
     */
    public PublisherMedia() {
        super();
        this.source = SOURCE_LIBRARY_MANAGER;
        this.columnFamilyName = "LunaMedia";
    }

    public String getInstitutionId() {
        return this.institutionId;
    }

    public void setInstitutionId(String id) {
        this.institutionId = id;
    }

    public long getUniqueCollectionId() {
        return this.uniqueCollectionId;
    }

    public void setUniqueCollectionId(long id) {
        this.uniqueCollectionId = id;
    }

    public long getCollectionId() {
        return this.collectionId;
    }

    public void setCollectionId(long id) {
        this.collectionId = id;
    }

    public String getVcId() {
        return this.vcId;
    }

    public void setVcId(String s) {
        this.vcId = s;
    }

    public long getObjectId() {
        return this.objectId;
    }

    public void setObjectId(long oid) {
        this.objectId = oid;
    }

    /**
     * Returns only the first value of the mediaCollectionId list, or null when the key is absent.
     */
    public String getMediaCollectionId() {
        String id = null;
        List<String> valueList = fieldLinkedHashMap.get(MEDIA_COLLECTION_ID);
        if (valueList != null) {
            id = valueList.get(0);
        }
        return id;
    }

    public void setMediaCollectionId(String mcid) {
        // Clears any earlier values before adding the new one.
        fieldLinkedHashMap.remove(MEDIA_COLLECTION_ID);
        this.addField(MEDIA_COLLECTION_ID, mcid);
    }

    /**
     * Prefers the mediaId field. Otherwise it derives an id from an "id" value containing "~"
     * through InsightCoreUtils. If neither applies, id stays null.
     */
    public long getMediaId() {
        long mediaId = -1;
        String id = null;
        List<String> valueList = fieldLinkedHashMap.get(MEDIA_ID);
        if (valueList != null) {
            id = valueList.get(0);
        } else if (fieldLinkedHashMap.containsKey("id")) {
            valueList = fieldLinkedHashMap.get("id");
            if (valueList != null && valueList.get(0).contains("~")) {
                id = String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(valueList.get(0)));
            }
        }
        // A null or non-numeric id makes parseLong throw. The exception is printed and -1 is
        // returned, so an "id" without "~" yields -1.
        try {
            mediaId = Long.parseLong(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mediaId;
    }

    public void setMediaId(long mid) {
        fieldLinkedHashMap.remove(MEDIA_ID);
        this.addField(MEDIA_ID, Long.toString(mid));
    }

    /**
     * Probes fieldName0, fieldName1, and so on, and returns the value at the last index reached.
     * With urlSize0 to urlSize3 set, the probe of urlSize4 stops it and urlSize3's value is
     * returned.
     */
    public String getFieldValueWithLastIndex(String fieldName) {
        String result = null;
        if (fieldName != null) {
            String temp = null;
            int i = 0;
            while (true) {
                temp = this.getFieldValue(fieldName + i);
                // Index 0 never stops the loop, even when null. A missing fieldName0 with
                // fieldName1 present still continues, and a missing fieldName0 and fieldName1
                // returns null.
                if ((i != 0) && (temp == null)) {
                    break;
                } else {
                    result = temp;
                }
                i++;
            }
        }
        return result;
    }

    /**
     * Copies every value of every field in map order and skips null and empty strings. Each part
     * then writes into the same document.
     */
    @Override
    protected SolrInputDocument prepareSolrInputDocument(SolrInputDocument sDoc) {
        Set<String> fieldNameSet = fieldLinkedHashMap.keySet();
        for (String fieldName : fieldNameSet) {
            logger.debug("prepareSolrInputDocument(..): fieldName = " + fieldName);
            List<String> fieldValueList = fieldLinkedHashMap.get(fieldName);
            for (String fieldValue : fieldValueList) {
                if (fieldValue != null && fieldValue.length() > 0) {
                    sDoc.addField(fieldName, fieldValue);
                }
            }
        }
        // Parts add to the same SolrInputDocument, so a part field with the same name as a parent
        // field becomes an extra value of that field.
        if (partList.size() > 0) {
            for (SolrObject part : partList) {
                part.prepareSolrInputDocument(sDoc);
            }
        }
        return sDoc;
    }

    /**
     * Returns false for null, for any name ending in "_sortable", and for "simpleSearchField" in
     * any case; every other name returns true. For example, "displayTitle" gives true and
     * "_luna_what_sortable" gives false.
     */
    public static boolean isSerializableFields(String name) {
        boolean isSerializable = false;
        if (name != null
                && !((name.startsWith("_luna_") && name.endsWith("_sortable"))
                || name.endsWith("_sortable") || name
                .equalsIgnoreCase("simpleSearchField"))) {
            isSerializable = true;
        }
        return isSerializable;
    }

    public boolean getFullTextIndexed() {
        return this.fullTextIndexed;
    }

    public void setFullTextIndexed(boolean b) {
        this.fullTextIndexed = b;
    }

    /**
     * Uses the URL of the highest-indexed size. It is returned only when mediaType is exactly
     * "Book", or "MISC" with a URL ending in ".pdf"; otherwise null.
     */
    public String fullTextUrl() {
        String url = mediaUrlOfTheLargestSize();
        logger.debug("prepareSolrInputDocument(): " + this.getFieldValue("mediaType"));
        if (url != null
                && ("Book".equals(this.getFieldValue("mediaType")) || ("MISC"
                .equals(this.getFieldValue("mediaType")) && url.endsWith(".pdf"))))
            return url;
        return null;
    }

    /**
     * Returns an empty vector when id() is null. Otherwise it builds one ImageFile for each index
     * 0 to 8 whose urlSize field is present, in index order.
     */
    public Vector<ImageFile> lunaMediaImageData() {
        Vector<ImageFile> imageFiles = new Vector<ImageFile>();
        if (this.id() == null)
            return imageFiles;
        // These values persist across loop passes instead of being reset per index.
        int width = 0;
        int height = 0;
        int resolution = 0;
        String url = "";
        int format = 0;
        int mediaType = 0;

        // If the media type lookup throws, mediaType stays 0 for every ImageFile built.
        try {
            String typeStr = this.getFieldValue("mediaType");
            logger.debug("getLunaMediaImageDataFromSolr(): mediaType = " + typeStr);
            mediaType = ImageFile.getMediaTypeToInt(typeStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i <= RESOLUTIONS; i++) {
            url = this.getFieldValue("urlSize" + i);
            logger.debug("getLunaMediaImageDataFromSolr(): urlSize" + i + " = " + url);
            if (url != null) {

                String s = null;
                try {
                    s = this.getFieldValue("_luna_resolutionSize_" + i);
                    logger.debug("getLunaMediaImageDataFromSolr(): resolution = " + s);
                    resolution = (int) NumberUtils.toDouble(s);
                } catch (Exception e) {
                    logger.error("getLunaMediaImageDataFromSolr(): id = " + this.id()
                            + ", resolution = " + s);
                    e.printStackTrace();
                    continue;
                }

                try {
                    s = this.getFieldValue("_luna_media_format_" + i);
                    logger.debug("getLunaMediaImageDataFromSolr(): format = " + s);
                    // Format is only overwritten when the field exists, so a missing format reuses
                    // the previous index's value, or 0 at first.
                    if (s != null)
                        format = Integer.parseInt(s);
                } catch (Exception e) {
                    logger.error("getLunaMediaImageDataFromSolr(): id = " + this.id() + ", format = "
                            + s);
                    e.printStackTrace();
                    // A non-numeric format makes parseInt throw, and this index is skipped
                    // entirely with no ImageFile added.
                    continue;
                }

                try {
                    s = this.getFieldValue("_luna_media_width_" + i);
                    logger.debug("getLunaMediaImageDataFromSolr(): width = " + s);
                    width = (int) NumberUtils.toDouble(s);
                } catch (Exception e) {
                    logger.error("getLunaMediaImageDataFromSolr(): id = " + this.id() + ", width = "
                            + s);
                    e.printStackTrace();
                    continue;
                }

                try {
                    s = this.getFieldValue("_luna_media_height_" + i);
                    logger.debug("getLunaMediaImageDataFromSolr(): height = " + s);
                    height = (int) NumberUtils.toDouble(s);
                } catch (Exception e) {
                    logger.error("getLunaMediaImageDataFromSolr(): id = " + this.id() + ", height = "
                            + s);
                    e.printStackTrace();
                    continue;
                }

                Dimension imageSize = new Dimension(width, height);
                ImageFile iFile = new ImageFile(imageSize, resolution, url, format, mediaType);
                // Appending in index order means the last element comes from the highest index
                // with a urlSize, which mediaUrlOfTheLargestSize relies on.
                imageFiles.add(iFile);
            }
        }
        return imageFiles;
    }

    /**
     * Returns false for a null or empty value list; otherwise it tests exact, case-sensitive
     * equality through List.contains.
     */
    public boolean fieldValueExists(String fieldName, String value) {
        List<String> values = this.fieldValueList(fieldName);
        if (CollectionUtils.isEmpty(values))
            return false;
        return values.contains(value);
    }

    /**
     * Takes the URL of the last ImageFile, meaning the highest index with a urlSize field. Returns
     * null when there is none or when id() is null.
     */
    protected String mediaUrlOfTheLargestSize() {
        String url = null;
        Vector<ImageFile> iFiles = this.lunaMediaImageData();
        if (iFiles.size() > 0) {
            ImageFile f = iFiles.get(iFiles.size() - 1);
            url = f.getUrl();
        }
        return url;
    }

    /**
     * Builds a fresh PublisherMedia instead of calling Object.clone, hands it to the inherited
     * clone and prepareObject, then copies the scalar state listed below.
     */
    @Override
    public PublisherMedia clone() throws CloneNotSupportedException {
        PublisherMedia pm = new PublisherMedia();
        clone(pm);
        // The object prepareObject returns replaces pm, so every setter below applies to that
        // returned object.
        pm = prepareObject(pm);
        pm.setCollectionId(this.collectionId);
        pm.setCommit(this.commit);
        pm.setFullTextIndexed(this.fullTextIndexed);
        pm.setIndexInitiated(this.indexInitiated);
        pm.setInstitutionId(this.institutionId);
        pm.setObjectId(this.objectId);
        pm.setSource(this.source);
        pm.setStatus(this.status);
        pm.setUniqueCollectionId(this.uniqueCollectionId);
        pm.setVcId(this.vcId);
        return pm;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * Returns the first value stored under _processedDateMilli, or null when the key is absent.
     */
    public String getLastEditedTime() {
        String date = null;
        List<String> valueList = fieldLinkedHashMap.get(LAST_EDITED_TIME);

        if (valueList != null) {

            date = String.valueOf(valueList.get(0));
        }
        return date;
    }

    /**
     * CRC32 checksum of this object's string form.
     * @return the checksum as a hex string
     */
    public String getCRC32Checksum() {
        // Hashes toString() encoded as UTF-8, so any change to the string form changes the
        // checksum. Guava renders the 4-byte CRC32 as 8 lowercase hex characters.
        return Hashing.crc32().hashString(this.toString(), Charsets.UTF_8).toString();
    }
}
