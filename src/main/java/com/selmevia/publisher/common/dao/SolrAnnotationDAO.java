/*
 * Reads and deletes annotation documents in a Solr index through the solrServerAdapter inherited
 * from SolrDAO, building the query strings by hand from media ids, sources, URIs, collections and
 * MediaSearchCriteria. Most criteria searches share one pattern: a filter query that admits
 * documents with mgid 0 or the current User's id, optionally narrowed by media ids or collections,
 * plus a main query from LuceneSearchCriteriaParserDeprecated that is then rewritten for field
 * names and tildes. Result documents become PublisherAnnotation objects through
 * prepareSerialization, or Lucene result objects through processors built with valueDelimeter.
 * Large reads are split up: by media id, a count query is followed by 10000-row windows, and URI
 * lists are cut into batches of at most maxClauseCount terms. Deletes use deleteByQuery and commit
 * either immediately or only when asked, depending on the method.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.search.AnnotationSearchFieldValue;
import com.selmevia.insight.core.domain.search.AnnotationSearchResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.Result;
import com.selmevia.insight.core.domain.search.SearchFieldValue;
import com.selmevia.insight.core.domain.search.SearchStringValue;
import com.selmevia.insight.core.domain.search.SearchValue;
import com.selmevia.insight.core.domain.search.lucene.AnnotationResultProcessor;
import com.selmevia.insight.core.domain.search.lucene.LuceneAnnotationSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaSearchCriteriaParser;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchCriteriaParserDeprecated;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchResult;
import com.selmevia.insight.core.domain.search.lucene.MediaResultProcessor;
import com.selmevia.insight.core.lucene.LuceneResultProcessor;
import com.selmevia.publisher.common.domain.PublisherAnnotation;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.solr.AnnotationFacetQueryParams;
import com.selmevia.publisher.common.solr.SpatialQueryParams;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

public class SolrAnnotationDAO extends SolrDAO<PublisherAnnotation, Long> implements AnnotationDAO {
	private Log logger = LogFactory.getLog(SolrAnnotationDAO.class);

	/**
	 * Handed to every AnnotationResultProcessor and MediaResultProcessor built in this class;
	 * nothing here assigns it, so its value comes from a subclass or from outside.
	 */
	protected List<String> valueDelimeter;

	public int maxRowNum = 10000;
	
	@Override
	public PublisherAnnotation findByPrimaryKey(Long id) {
		return null;
	}

	/**
	 * Reads every annotation of one media item by first asking for the match count and then
	 * fetching windows of at most 10000 documents, so no single request asks for more rows than
	 * that.
	 */
	@Override
	public List<PublisherAnnotation> findByMediaId(String mediaId) {
		List<PublisherAnnotation> pas = new ArrayList<PublisherAnnotation>();
		
		//=== Windowed Pagination ===
		int MAX_COUNT = 10000;
		long total = getCountByMediaId(mediaId);
		// Below 10000 matches, one request from offset 0 returns everything.
		if(total < MAX_COUNT) {
			return findByMediaId(mediaId, 0, MAX_COUNT);
		}
		
		// The bound is inclusive, so total 25000 gives i = 0, 1, 2 with offsets 0, 10000 and
		// 20000; total exactly 10000 gives two windows, the second of which finds nothing past the
		// end.
		for(int i = 0; i <= (total / MAX_COUNT); i++) {
			List<PublisherAnnotation> paList = findByMediaId(mediaId, (i * MAX_COUNT), MAX_COUNT);
			if(paList != null) pas.addAll(paList);
		}

		return pas;
	}
	
	/**
	 * One window of the media id search: the id is escaped but not quoted, and offset and rows map
	 * straight onto Solr start and rows.
	 */
	public List<PublisherAnnotation> findByMediaId(String mediaId, int offset, int rows){
		SolrQuery query = new SolrQuery();
	 	String queryStr = PublisherAnnotation.MEDIA_ID + ":" + ClientUtils.escapeQueryChars(mediaId);
		query.setQuery(queryStr);
		query.setStart(offset);
		query.setRows(rows);
		return find(query);
	}
	
	/**
	 * Same windowed read as findByMediaId, but the count and every window also require the given
	 * source, so the count and the pages match the same documents.
	 */
	public List<PublisherAnnotation> findByMediaIdAndSource(String mediaId, String source){
		List<PublisherAnnotation> pas = new ArrayList<PublisherAnnotation>();
		
		//=== Windowed Pagination ===
		int MAX_COUNT = 10000;
		long total = getCountByMediaIdAndSource(mediaId, source);
		if(total < MAX_COUNT) {
			return findByMediaIdAndSource(mediaId, source, 0, MAX_COUNT);
		}
		
		for(int i = 0; i <= (total / MAX_COUNT); i++) {
			List<PublisherAnnotation> paList = findByMediaIdAndSource(mediaId, source, (i * MAX_COUNT), MAX_COUNT);
			if(paList != null) pas.addAll(paList);
		}

		return pas;
	}
	
	public List<PublisherAnnotation> findByMediaIdAndSource(String mediaId, String source, int offset, int rows){
		SolrQuery query = new SolrQuery();
	 	String queryStr = PublisherAnnotation.MEDIA_ID + ":" + ClientUtils.escapeQueryChars(mediaId);
	 	// The source is escaped and also wrapped in quotes, so it is matched as a phrase, while
	 	// the media id clause is not quoted.
	 	queryStr += " AND " + PublisherAnnotation.SOURCE + ":\"" + ClientUtils.escapeQueryChars(source) + "\"";
		query.setQuery(queryStr);
		query.setStart(offset);
		query.setRows(rows);
		return find(query);
	}
	
	/**
	 * Runs a criteria search over annotations and returns null only for null criteria; otherwise
	 * it returns an empty LuceneAnnotationSearchResult when nothing matches or a parse or
	 * parameter error is logged. It changes the criteria it is given: the collection limit is
	 * cleared and the specific media id list is replaced by an empty list, and that changed
	 * criteria is what gets attached to the result.
	 */
	public AnnotationSearchResult findAnnotations(
			MediaSearchCriteria criteria, 
			int offset, 
			int maximumNumberOfDocuments
	) {
		// Stays the empty default unless the query returns documents.
		LuceneAnnotationSearchResult toReturn = new LuceneAnnotationSearchResult();
		LuceneSearchResult result = null;
		if(criteria == null) return null; 
		
		boolean reverse = false;
		List<String> sortFields = null;
		SpatialQueryParams spatialParams = null;
		// Only these stored fields are requested from Solr, and they are what the
		// AnnotationResultProcessor gets to work with.
		List<String> responseFields = new ArrayList<String>();
		responseFields.add(PublisherAnnotation.ANNOTATION_ID);
		responseFields.add(PublisherAnnotation.ANNOTATION_SEARCH_FIELD);
		responseFields.add(PublisherAnnotation.MEDIA_ID);
		responseFields.add(PublisherAnnotation.MEDIA_GROUP_ID);
		responseFields.add(PublisherAnnotation.XPOS);
		responseFields.add(PublisherAnnotation.YPOS);
		responseFields.add(PublisherAnnotation.FWIDTH);
		responseFields.add(PublisherAnnotation.FHEIGHT);
		responseFields.add(PublisherAnnotation.IMGWIDTH);
		responseFields.add(PublisherAnnotation.IMGHEIGHT);
		responseFields.add(PublisherAnnotation.CENTROID);
		responseFields.add(PublisherAnnotation.SOURCE);
		LuceneResultProcessor processor = new AnnotationResultProcessor(valueDelimeter);
		
		try {
			Authenticable auth = criteria.getAuthenticable();
			
			if(criteria.isSpatialSearch()) {
				// The first constructor argument is passed as null; the point comes from latitude
				// and longitude with a radius in kilometres.
				spatialParams = new SpatialQueryParams(null, criteria.getLatitude(), criteria.getLongtitude(), criteria.getDistanceInKm());
			}

			//=== query fq string ===
			String filterQuery = "mgid:0";
			if(auth instanceof User) {
				filterQuery += " OR userId:" + ((User) auth).getId();
			}
			
			//=== Specific Media Ids ===
			List<String> idList = criteria.getSpecificMediaIds();
			// Each id is escaped, quoted and ORed, and the whole group is ANDed with the
			// visibility filter, for ids a and b giving "(mgid:0 OR userId:42) AND ( mediaId:"a"
			// OR mediaId:"b")".
			if(idList != null && idList.size() > 0) {
				String idFilter = "";
				for(String id : idList) {
					idFilter += (StringUtils.isBlank(idFilter) ? "" : " OR") + " mediaId:\"" + ClientUtils.escapeQueryChars(id) + "\"";
				}
				filterQuery = "(" + filterQuery + ") AND (" + idFilter + ")";
			}
			
			//=== query collectionLimit filter ===
			String collFilter = "";
			// Collection ids are quoted but not escaped; the limit is then removed from the
			// criteria, so the parse below and the result processor do not see it.
			if(criteria.getCollectionLimit() != null) {
				for(MediaCollection mc : criteria.getCollectionLimit()) {
					collFilter += (StringUtils.isNotBlank(collFilter) ? " OR " : "") + PublisherMedia.MEDIA_COLLECTION_ID + ":\"" + mc.getId() + "\"";
				}
				criteria.setCollectionLimit(null);
			}
			
			//=== combine collection ===
			if(StringUtils.isNotBlank(collFilter)) {
				// filterQuery starts as "mgid:0" and is never blank here, so the collection filter
				// is always ANDed onto it in parentheses.
				filterQuery = (StringUtils.isBlank(filterQuery) ? collFilter : "(" + filterQuery + ") AND (" + collFilter + ")");
			}
			
			// The media ids are already in the filter query, so they are emptied on the criteria
			// before parsing to keep them out of the main query.
			criteria.setSpecificMediaIds(new ArrayList<String>());
			// May throw ParseException, which is logged below and leaves the empty default result.
			Query query = LuceneSearchCriteriaParserDeprecated.getInstance().parse(criteria);
			String queryStr = query.toString();
			
			//=== map the sortable id field back to mediaId ===
			queryStr = StringUtils.replace(queryStr, "id_sortable", "mediaId");
			
			//=== escape '~' for the classic query parser, then restore encoded '~' ==== 
			queryStr = StringUtils.replace(queryStr, "~", "\\~");
			// The order matters: every literal tilde is escaped first, and only then are the
			// encoded fuzzy markers turned into real tildes; doing it the other way round would
			// escape the restored tildes too.
			queryStr = StringUtils.replace(queryStr, PublisherAnnotation.FUZZY_SEARCH_ESCAPED_TILDE, "~");
			    
            logger.debug("findAnnotations(...) Query: " + queryStr);
            logger.debug("findAnnotations(...) filterQuery: " + filterQuery);
            
            // No sort fields are given, so the default ordering is used; offset and
            // maximumNumberOfDocuments page through the hits.
            SolrDocumentList docs = solrServerAdapter.query(queryStr, filterQuery, (spatialParams == null ? null : spatialParams.getSolrParams()),
					responseFields, sortFields, reverse, offset, maximumNumberOfDocuments, false);
			if (docs != null && docs.size() > 0) {
				// getCollectionLimit() returns null here because the limit was cleared above.
				result = processor.processSolrDocumentList(docs, criteria.getCollectionLimit());
				logger.debug("search result = " + result);
				toReturn = new LuceneAnnotationSearchResult(result);
				// Marks the annotation search field as the attribute to show for each hit.
				toReturn.addDisplayAttributeName(PublisherAnnotation.ANNOTATION_SEARCH_FIELD);
				toReturn.setSearchCriteria(criteria);
			}
		} catch (InvalidParameterException e) {
			logger.error(e);
		} catch (ParseException e) {
			logger.error(e);
		}	
		
		return toReturn;
	}
	
	/**
	 * Looks up documents by the Solr id field and returns the processed result list, or null when
	 * nothing is found or an InvalidParameterException is logged; unlike the criteria search it
	 * also requests the image coordinate field and applies no visibility filter.
	 */
	public List<? extends Result> findByAnnotationId(int id) {
		LuceneSearchResult result = null;
		List<String> responseFields = new ArrayList<String>();
		responseFields.add(PublisherAnnotation.ANNOTATION_ID);
		responseFields.add(PublisherAnnotation.ANNOTATION_SEARCH_FIELD);
		responseFields.add(PublisherAnnotation.MEDIA_ID);
		responseFields.add(PublisherAnnotation.MEDIA_GROUP_ID);
		responseFields.add(PublisherAnnotation.XPOS);
		responseFields.add(PublisherAnnotation.YPOS);
		responseFields.add(PublisherAnnotation.FWIDTH);
		responseFields.add(PublisherAnnotation.FHEIGHT);
		responseFields.add(PublisherAnnotation.IMGWIDTH);
		responseFields.add(PublisherAnnotation.IMGHEIGHT);
		responseFields.add(PublisherAnnotation.CENTROID);
		responseFields.add(PublisherAnnotation.SOURCE);
		responseFields.add(PublisherAnnotation.IMG_COORD);
		LuceneResultProcessor processor = new AnnotationResultProcessor(valueDelimeter);
		
		try {
			String queryStr = "id:" + id;
            SolrDocumentList docs = solrServerAdapter.query(queryStr, null, null, responseFields, null, false, 0, -1, false);
			if (docs != null && docs.size() > 0) {
				result = processor.processSolrDocumentList(docs, null);
				logger.debug("search result = " + result);
			}
		} catch (InvalidParameterException e) {
			logger.error(e);
		}
		if(result != null) return result.getResults();
		return null;
	}
	
	/**
	 * Lists the media ids that have annotations matching the criteria by faceting on the media id
	 * facet field rather than reading documents; it returns null for null criteria and an empty
	 * list on no match or a logged error. Unlike findAnnotations it applies no collection or media
	 * id filter and leaves the criteria unchanged.
	 */
	public List<String> findMediaIdsByAnnotation(MediaSearchCriteria criteria) {
		List<String> toReturn = new ArrayList<String>();
		if(criteria == null) return null;
		SpatialQueryParams spatialParams = null;
		
		List<String> responseFields = new ArrayList<String>();
		responseFields.add(PublisherAnnotation.ANNOTATION_ID);
		responseFields.add(PublisherAnnotation.ANNOTATION_SEARCH_FIELD);
		responseFields.add(PublisherAnnotation.MEDIA_ID);
		responseFields.add(PublisherAnnotation.MEDIA_GROUP_ID);

		try {
			Authenticable auth = criteria.getAuthenticable();
			
			//=== facet on media id ===
			AnnotationFacetQueryParams facetParams = new AnnotationFacetQueryParams("_luna_fct_mediaId", 0, 100000);
			
			if(criteria.isSpatialSearch()) {
				spatialParams = new SpatialQueryParams(null, criteria.getLatitude(), criteria.getLongtitude(), criteria.getDistanceInKm());
			}

			//=== query fq string ===
			String filterQuery = "mgid:0";
			if(auth instanceof User) {
				filterQuery += " OR userId:" + ((User) auth).getId();
			}			
			// The query string goes through the same field renaming and tilde handling as in
			// findAnnotations.
			Query query = LuceneSearchCriteriaParserDeprecated.getInstance().parse(criteria);
			String queryStr = query.toString();
			
			//=== map the sortable id field back to mediaId ===
			queryStr = StringUtils.replace(queryStr, "id_sortable", "mediaId");

			//=== escape '~' for the classic query parser, then restore encoded '~' ==== 
			queryStr = StringUtils.replace(queryStr, "~", "\\~");
			queryStr = StringUtils.replace(queryStr, PublisherAnnotation.FUZZY_SEARCH_ESCAPED_TILDE, "~");

            int rowNum = 0;
            List<FacetField> facets = solrServerAdapter.facetQuery(queryStr, filterQuery, (spatialParams == null ? null : spatialParams.getSolrParams()), 
            		(facetParams == null ? null : facetParams.getSolrParams()), rowNum);
			if (facets != null && facets.size() > 0) {
				// Each facet value name is taken as a media id; its count, the number of matching
				// annotations in that media item, is only logged.
				for(FacetField ff : facets){
					logger.debug("facet = " + ff.getName() + " facet count: (# of media id's) " + ff.getValueCount());
					List<FacetField.Count> counts = ff.getValues();
					if(counts != null){
						for(FacetField.Count c : counts){
							logger.debug("  name (media id): " + c.getName() + " count (# of occurence within the media): " + c.getCount());
							toReturn.add(c.getName());
						}
					}
				}
			}	
		} catch (InvalidParameterException e) {
			logger.error(e);
		} catch (ParseException e) {
			logger.error(e);
		}
		
		return toReturn;
	}
	
	/**
	 * Runs a media-level search whose main query is built by hand from the criteria's search field
	 * values instead of the Lucene parser, and returns the result of a MediaResultProcessor. It
	 * returns null for null criteria or when an InvalidParameterException is logged, and it
	 * applies no visibility filter.
	 */
	public LuceneSearchResult findMediaIdsByAnnotationUsingParentDoc(
			MediaSearchCriteria criteria,
			int offset,
			int maximumNumberOfDocuments) {
		if(criteria == null) return null;
		SpatialQueryParams spatialParams = null;
		
		List<String> responseFields = new ArrayList<String>();
		responseFields.add(PublisherAnnotation.ANNOTATION_ID);
		responseFields.add(PublisherAnnotation.MEDIA_ID);
		responseFields.add(PublisherMedia.ANNOTATION_SEARCH_FIELD);

		try {			
			if(criteria.isSpatialSearch()) {
				spatialParams = new SpatialQueryParams(null, criteria.getLatitude(), criteria.getLongtitude(), criteria.getDistanceInKm());
			}

			//=== query collectionLimit string ===
			String filterQuery = "";
			if(criteria.getCollectionLimit() != null) {
				for(MediaCollection mc : criteria.getCollectionLimit()) {
					filterQuery += (StringUtils.isNotBlank(filterQuery) ? " OR " : "") + PublisherMedia.MEDIA_COLLECTION_ID + ":\"" + mc.getId() + "\"";
				}
			}
			
			//=== specific media id list, combined with the collection filter ===
			List<String> idList = criteria.getSpecificMediaIds();
			if(idList != null && idList.size() > 0) {
				// With both filters present the result is "(collections) AND ( mediaId:...)"; with
				// only ids it is just the parenthesised id group.
				if(filterQuery.length() > 0) filterQuery = "(" + filterQuery + ") AND ";
				
				String idFilter = "";
				for(String id : idList) {
					idFilter += (StringUtils.isBlank(idFilter) ? "" : " OR") + " mediaId:\"" + ClientUtils.escapeQueryChars(id) + "\"";
				}
				filterQuery += "(" + idFilter + ")";
			}
			
			List<String> sortFields = new ArrayList<String>();
			boolean reverse = false;
        	// Sort field names are taken from LuceneMediaSearchCriteriaParser only when the
        	// criteria has sort fields; otherwise an empty list is passed.
        	if(criteria.getSortFields().size() > 0) {
        		sortFields = LuceneMediaSearchCriteriaParser.getInstance().getSortFieldNames(criteria, null);
        	}

        	//  Only a single sort field honours the sort order; reverse = true sorts descending
        	if(sortFields != null && criteria.getSortFields().size() == 1  &&  criteria.getSortOrder() == true) { 
        		reverse = true;
        	}
        	
        	//=== query search fields (intersection between media and annotation) ===
        	List<SearchFieldValue> searchFieldValues = criteria.getSearchFieldValues();
        	
        	String queryStr = "";
        	// Fields listed in AnnotationSearchFieldValue.getAnnotationSearchFields() keep their
        	// own name, and any other field, including the generic annotation search field, is
        	// searched in PublisherMedia.ANNOTATION_SEARCH_FIELD.
        	for(SearchFieldValue sfv : searchFieldValues) {
        		String fieldName = PublisherMedia.ANNOTATION_SEARCH_FIELD;
        		if(AnnotationSearchFieldValue.getAnnotationSearchFields().contains(sfv.getField())) {
        			fieldName = sfv.getField();
        		}
        		if(StringUtils.equals(fieldName, AnnotationSearchFieldValue.ANNOTATION_SEARCH_FIELD)) fieldName = PublisherMedia.ANNOTATION_SEARCH_FIELD;
        		 
        		for(SearchValue sv : sfv.getSearchValues()) {
        			// Only string values are used; they are escaped and all ANDed, so two values
        			// red and car in the generic field give "F:red AND F:car", with F that media
        			// field, and no values leave the query string empty.
        			if(sv instanceof SearchStringValue) {
        				queryStr += (StringUtils.isNotBlank(queryStr) ? " AND " : "") + 
        						fieldName + ":" + ClientUtils.escapeQueryChars(((SearchStringValue)sv).getStringValue());
        			}
        		}	
        	}
	    
			MediaResultProcessor processor = new MediaResultProcessor(valueDelimeter);
			SolrDocumentList docs = solrServerAdapter.query(queryStr, filterQuery, (spatialParams == null ? null : spatialParams.getSolrParams()),
							responseFields, sortFields, reverse, offset, maximumNumberOfDocuments, false);
			// The collection limit is still on the criteria here because this method never clears
			// it.
			LuceneSearchResult searchResult = processor.processSolrDocumentList(docs, criteria.getCollectionLimit());
			
			return searchResult;
		} catch (InvalidParameterException e) {
			logger.error(e);
		}
		
		return null;
	}
	
	/**
	 * Same filtering and parsing as findAnnotations without the collection step, but it returns
	 * PublisherAnnotation objects and asks Solr only for the annotation id field. Like
	 * findAnnotations it empties the criteria's specific media id list.
	 */
	public List<PublisherAnnotation> find(MediaSearchCriteria criteria, int offset,
			int maximumNumberOfDocuments) {
		if(criteria == null) return null; 
		
		boolean reverse = false;
		List<String> sortFields = null;
		SpatialQueryParams spatialParams = null;
		List<String> responseFields = new ArrayList<String>();
		responseFields.add(PublisherAnnotation.ANNOTATION_ID);
		
		List<PublisherAnnotation> pas = new ArrayList<PublisherAnnotation>();
		try {
			Authenticable auth = criteria.getAuthenticable();
			
			if(criteria.isSpatialSearch()) {
				spatialParams = new SpatialQueryParams(null, criteria.getLatitude(), criteria.getLongtitude(), criteria.getDistanceInKm());
			}

			//=== query fq string ===
			String filterQuery = "mgid:0";
			if(auth instanceof User) {
				filterQuery += " OR userId:" + ((User) auth).getId();
			}
			
			//=== Specific Media Ids ===
			List<String> idList = criteria.getSpecificMediaIds();
			if(idList != null && idList.size() > 0) {
				String idFilter = "";
				for(String id : idList) {
					idFilter += (StringUtils.isBlank(idFilter) ? "" : " OR") + " mediaId:\"" + ClientUtils.escapeQueryChars(id) + "\"";
				}
				filterQuery = "(" + filterQuery + ") AND (" + idFilter + ")";
			}
			
			// The ids now live in the filter query, so they are removed before parsing to keep
			// them out of the main query.
			criteria.setSpecificMediaIds(new ArrayList<String>());
			Query query = LuceneSearchCriteriaParserDeprecated.getInstance().parse(criteria);
			String queryStr = query.toString();
			
			//=== map the sortable id field back to mediaId ===
			queryStr = StringUtils.replace(queryStr, "id_sortable", "mediaId");
			
			//=== escape '~' for the classic query parser, then restore encoded '~' ==== 
			queryStr = StringUtils.replace(queryStr, "~", "\\~");
			queryStr = StringUtils.replace(queryStr, PublisherAnnotation.FUZZY_SEARCH_ESCAPED_TILDE, "~");
			
            logger.debug("find(...) Query: " + queryStr);
            logger.debug("find(...) filterQuery: " + filterQuery);
            
            SolrDocumentList docs = solrServerAdapter.query(queryStr, filterQuery, (spatialParams == null ? null : spatialParams.getSolrParams()),
					responseFields, sortFields, reverse, offset, maximumNumberOfDocuments, false);
			if (docs != null && docs.size() > 0) {
				// Each document is copied field by field; a logged exception returns whatever had
				// been collected.
				for (SolrDocument sDoc : docs) {
					PublisherAnnotation pa = new PublisherAnnotation();
					prepareSerialization(pa, sDoc);
					pas.add(pa);
				}
			}
		} catch (InvalidParameterException e) {
			logger.error(e);
		} catch (ParseException e) {
			logger.error(e);
		}	
		
		return pas;
	}

	/**
	 * Wraps the URI in a one-item list and returns the first match or null; rows 0 leaves the row
	 * count unset on the Solr query.
	 */
	@Override
	public PublisherAnnotation findByAnnotationUri(String uri) {
		List<String> uriList = new ArrayList<String>();
		uriList.add(uri);
		
		List<PublisherAnnotation> pas = findByUriList(uriList, PublisherAnnotation.ANNOTATION_URI, 0);
		return ( pas == null || pas.isEmpty() ? null : pas.get(0) );
	}

	/**
	 * The canvas and collection lookups below follow the same single-URI pattern, each on its own
	 * field, and return every match instead of only the first.
	 */
	public List<PublisherAnnotation> findByManifestUri(String uri) {
		List<String> uriList = new ArrayList<String>();
		uriList.add(uri);
		return findByUriList(uriList, PublisherAnnotation.MANIFEST_URI, 0);
	}
	
	public List<PublisherAnnotation> findByCanvasUri(String uri) {
		List<String> uriList = new ArrayList<String>();
		uriList.add(uri);
		return findByUriList(uriList, PublisherAnnotation.CANVAS_URI, 0);
	}
	
	public List<PublisherAnnotation> findByCollectionUri(String uri) {
		List<String> uriList = new ArrayList<String>();
		uriList.add(uri);
		return findByUriList(uriList, PublisherAnnotation.COLLECTION_URI, 0);
	}
	
	public List<PublisherAnnotation> findByUriList(List<String> uriList, String fieldName, int rows){
		// Batches default to 1000 URIs, so each query stays within that many OR clauses.
		return findByUriList(uriList, fieldName, rows, 1000);
	}
	
	/**
	 * ListUtils.partition splits the list into consecutive sublists of maxClauseCount, the last
	 * one shorter, so 2500 URIs give batches of 1000, 1000 and 500 and three queries.
	 * maxClauseCount must be positive, and results are joined in batch order without removing
	 * duplicates.
	 */
	public List<PublisherAnnotation> findByUriList(List<String> uriList, String fieldName, int rows, int maxClauseCount){
		List<PublisherAnnotation> pas = new ArrayList<PublisherAnnotation>();
		
		//=== split into batches so each query stays under the clause limit ===
		List<List<String>> uriLists = ListUtils.partition(uriList, maxClauseCount);
		logger.info("****************************************************************************");
		logger.info("uriList.size(): " + uriList.size() + " # of partitiions: " + uriLists.size());
		logger.info("****************************************************************************");
		for(List<String> _uriList: uriLists) {
			List<PublisherAnnotation> paList = _findByClauses(_uriList, fieldName, rows);
			if(paList != null) pas.addAll(paList);
		}
		
		logger.info("****************************************************************************");
		logger.info("Total pms: " + pas.size());
		logger.info("****************************************************************************");
		return pas;	
	}
	
	/**
	 * Builds one query that ORs a quoted, escaped phrase per term on fieldName; an empty or null
	 * term list returns an empty list without querying, and rows above 0 caps the result size.
	 */
	private List<PublisherAnnotation> _findByClauses(List<String> clauses, String fieldName, int rows){
		long startTime = System.currentTimeMillis();
		List<PublisherAnnotation> pas = new ArrayList<PublisherAnnotation>();
		if(clauses == null || clauses.size() == 0) return pas;
		
		SolrQuery query = new SolrQuery();
	 	String queryStr = "";
	 	int i = 0;
	 	for(String term : clauses) {
		 	if(i > 0) queryStr += " OR ";
		 	queryStr += fieldName + ":\"" + ClientUtils.escapeQueryChars(term) + "\"";
	 		i++;
	 	}
			
		query.setQuery(queryStr);
		if(rows > 0) query.setRows(rows);
		
		// The elapsed time logged below covers building the query, the request and the conversion
		// of the documents.
		QueryResponse rsp = solrServerAdapter.query(query);
		SolrDocumentList docs = rsp.getResults();
		if (docs != null && docs.size() > 0) {
			for (SolrDocument sDoc : docs) {
				PublisherAnnotation pa = new PublisherAnnotation();
				prepareSerialization(pa, sDoc);
				pas.add(pa);
			}
		}
		
		logger.info("_findByTermList():" + (System.currentTimeMillis() - startTime) + "ms #ofDocs:" + docs.size() + " termList:" + clauses.size());
		return pas;	
	}

	/**
	 * Pages through every annotation with *:*, starting at startIndex; a fetchSize of 0 or less
	 * leaves the row count unset on the query.
	 */
	@Override
	public List<PublisherAnnotation> findAll(int startIndex, int fetchSize) {
		SolrQuery query = new SolrQuery();
		List<PublisherAnnotation> pas = new ArrayList<PublisherAnnotation>();
		String queryStr = "*:*";
		query.setQuery(queryStr);
		query.setStart(startIndex);

		if (fetchSize > 0)
			query.setRows(fetchSize);
		QueryResponse rsp = solrServerAdapter.query(query);
		SolrDocumentList docs = rsp.getResults();
		if (docs != null && docs.size() > 0) {
			for (SolrDocument sDoc : docs) {
				PublisherAnnotation pa = new PublisherAnnotation();
				prepareSerialization(pa, sDoc);
				pas.add(pa);
			}
		}
		return pas;
	}
	
	@Override
	public List<PublisherAnnotation> findByExample(PublisherAnnotation exampleInstance,
			String[] excludeProperty) {
		return null;
	}	
	
	/**
	 * Copies into m only the fields that PublisherMedia.isSerializableFields accepts, checked
	 * against the media field list; a null or empty document leaves m unchanged.
	 */
	protected void prepareSerialization(PublisherAnnotation m, SolrDocument sDoc) {
		if (sDoc == null || sDoc.size() == 0) return;
		for (String fieldName : sDoc.getFieldNames()) {
			logger.debug("name = " + fieldName + ", value = " + sDoc.getFieldValue(fieldName));
			if(PublisherMedia.isSerializableFields(fieldName)) {
				m.addField(fieldName, sDoc.getFieldValue(fieldName));
			}
		}
	}
	
	@Override
	public void deleteByCollectionId(String collectionId) {
		if(collectionId == null) return;
		String queryStr = PublisherAnnotation.MEDIA_COLLECTION_ID + ":\"" + ClientUtils.escapeQueryChars(collectionId) + "\"";
		solrServerAdapter.deleteByQuery(queryStr);	
		commitTransaction();
	}
	
	/**
	 * Deletes without committing, so the change only takes effect when the caller commits later.
	 */
	@Override
	public void deleteByMediaId(String mediaId) {
		deleteByMediaId(mediaId, false);
	}
	
	public void deleteByMediaId(String mediaId, boolean commit) {
		if(mediaId == null) return;
		String queryStr = PublisherAnnotation.MEDIA_ID + ":\"" + ClientUtils.escapeQueryChars(mediaId) + "\"";
		solrServerAdapter.deleteByQuery(queryStr);	
		if(commit) commitTransaction();
	}
	
	public void deleteByMediaIdAndSource(String mediaId, String source) {
		// By default it does not commit and keeps documents that hold a user correction.
		deleteByMediaIdAndSource(mediaId, source, false, true);
	}
	
	/**
	 * Does nothing for a null media id or a blank source; otherwise it deletes the matching media
	 * and source annotations.
	 */
	public void deleteByMediaIdAndSource(String mediaId, String source, boolean commit, boolean keepManualEdits) {
		if(mediaId == null || StringUtils.isBlank(source)) return;
		String queryStr = PublisherAnnotation.MEDIA_ID + ":\"" + ClientUtils.escapeQueryChars(mediaId) + "\"";
		queryStr += " AND " + PublisherAnnotation.SOURCE + ":\"" + ClientUtils.escapeQueryChars(source) + "\"";
		// The negated clause keeps any document that has a value in the correction field, for
		// example mediaId:"m1" AND source:"ocr" AND -correctionField:*, so only annotations
		// without corrections are removed.
		if(keepManualEdits) queryStr += " AND " + "-" + PublisherAnnotation.ANNOTATION_USER_CORRECTION_TEXT + ":*"; //=== also keep corrections but delete the rest ===
		solrServerAdapter.deleteByQuery(queryStr);	
		if(commit) commitTransaction();
	}

	@Override
	public void deleteByMediaGroupId(Long mgid) {
		// Zero and negative ids are ignored, so the shared mgid 0 documents can never be deleted
		// through this method.
		if(mgid <= 0) return;
		String queryStr = PublisherAnnotation.MEDIA_GROUP_ID + ":" + mgid;
		solrServerAdapter.deleteByQuery(queryStr);	
		commitTransaction();
	}
	
	@Override
	public void deleteByUriList(List<String> uriList) {
		deleteByUriList(uriList, 1000);
	}
	
	/**
	 * A null list does nothing, and an empty list makes no batches. Each batch is deleted and
	 * committed on its own, so a failure partway through leaves the earlier batches already
	 * committed.
	 */
	public void deleteByUriList(List<String> uriList, int maxClauseCount) {
		if(uriList == null) return; 
		
		//=== split into batches so each delete stays under the clause limit ===
		List<List<String>> uriLists = ListUtils.partition(uriList, maxClauseCount);
		logger.info("****************************************************************************");
		logger.info("uriList.size(): " + uriList.size() + " # of partitiions: " + uriLists.size());
		logger.info("****************************************************************************");
		for(List<String> _uriList: uriLists) {
			_deleteByUriList(_uriList);
			logger.info("****************************************************************************");
			logger.info("Total _uriList: " + _uriList.size());
			logger.info("****************************************************************************");
		}
	}
	
	/**
	 * Unlike the find methods, the URIs here are escaped but not quoted before they are ORed into
	 * one delete query.
	 */
	private void _deleteByUriList(List<String> uriList) {
		String queryStr = ""; 
		int i = 0; 
		for(String uri : uriList) {
			if(i > 0) queryStr += " OR ";
			queryStr += PublisherAnnotation.ANNOTATION_URI + ":" + ClientUtils.escapeQueryChars(uri);
			i++;
		}
		solrServerAdapter.deleteByQuery(queryStr);
		commitTransaction();
	}

	@Override
	public long getCountByCollectionId(String collectionId) {
		String queryStr = PublisherAnnotation.MEDIA_COLLECTION_ID + ":" + ClientUtils.escapeQueryChars(collectionId);
		SolrQuery query = new SolrQuery();
		query.setFields(new String[] {PublisherAnnotation.ANNOTATION_ID });
		query.setRows(1);
		query.setQuery("*:*");
		query.addFilterQuery(new String[] {queryStr });
		QueryResponse rsp = solrServerAdapter.query(query);
		SolrDocumentList docs = rsp.getResults();
		return docs.getNumFound();
	}
	
	@Override
	public long getCountByMediaId(String mediaId) {
		String queryStr = PublisherAnnotation.MEDIA_ID + ":" + ClientUtils.escapeQueryChars(mediaId);
		SolrQuery query = new SolrQuery();
		query.setFields(new String[] {PublisherAnnotation.ANNOTATION_ID });
		query.setRows(1);
		query.setQuery("*:*");
		query.addFilterQuery(new String[] {queryStr });
		QueryResponse rsp = solrServerAdapter.query(query);
		SolrDocumentList docs = rsp.getResults();
		return docs.getNumFound();
	}
	
	/**
	 * Uses the same media and source clauses as findByMediaIdAndSource, so the window loop there
	 * pages over exactly the counted set.
	 */
	public long getCountByMediaIdAndSource(String mediaId, String source) {
		String queryStr = PublisherAnnotation.MEDIA_ID + ":" + ClientUtils.escapeQueryChars(mediaId);
		queryStr += " AND " + PublisherAnnotation.SOURCE + ":\"" + ClientUtils.escapeQueryChars(source) + "\"";
		SolrQuery query = new SolrQuery();
		query.setFields(new String[] {PublisherAnnotation.ANNOTATION_ID });
		query.setRows(1);
		query.setQuery("*:*");
		query.addFilterQuery(new String[] {queryStr });
		QueryResponse rsp = solrServerAdapter.query(query);
		SolrDocumentList docs = rsp.getResults();
		return docs.getNumFound();
	}

	@Override
	public List<PublisherAnnotation> findByUriList(List<String> uriList, int rows) {
		return null;
	}
	
	/**
	 * Uses no term filter and searches the default annotation search field.
	 */
	public LuceneSearchResult findClosestByImageCoordinate(String mediaId, String imageCoordinate, int d, int rows, Authenticable auth) {
		return findClosestByImageCoordinate(mediaId, imageCoordinate, d, rows, auth, null, PublisherAnnotation.ANNOTATION_SEARCH_FIELD);
	}	

	public LuceneSearchResult findClosestByImageCoordinate(String mediaId, String imageCoordinate, int d, int rows, Authenticable auth, 
			List<String> terms) {
		return findClosestByImageCoordinate(mediaId, imageCoordinate, d, rows, auth, 
				terms, PublisherAnnotation.ANNOTATION_SEARCH_FIELD);
	}
	
	/**
	 * Finds annotations of one media item within distance d of an image point, using geofilt with
	 * the score set to the distance and a sort on score, so hits are ordered by that distance. It
	 * returns null when nothing is found or an InvalidParameterException is logged.
	 */
	public LuceneSearchResult findClosestByImageCoordinate(String mediaId, String imageCoordinate, int d, int rows, Authenticable auth, 
				List<String> terms, String searchFieldName) {
		LuceneSearchResult result = null;
		
		//=== sort by geofilt distance score ===
		List<String> sortFields = Arrays.asList("score");
		
		List<String> responseFields = new ArrayList<String>();
		responseFields.add(PublisherAnnotation.ANNOTATION_ID);
		responseFields.add(PublisherAnnotation.ANNOTATION_SEARCH_FIELD);
		responseFields.add(PublisherAnnotation.DISTANCE_SCORE);
		responseFields.add(PublisherAnnotation.MEDIA_ID);
		responseFields.add(PublisherAnnotation.IMG_COORD);
		responseFields.add(PublisherAnnotation.IMGHEIGHT);
		responseFields.add(PublisherAnnotation.IMGWIDTH);
		responseFields.add(PublisherAnnotation.CENTROID);
		
		LuceneResultProcessor processor = new AnnotationResultProcessor(valueDelimeter);
		
		try {
			//=== query fq string ===
			String filterQuery = "mgid:0";
			if(auth instanceof User) {
				filterQuery += " OR userId:" + ((User) auth).getId();
			}
			
			// filterQuery always starts as "mgid:0", so the media id clause is always ANDed to the
			// visibility filter and the else branch is never reached.
			if(StringUtils.isNotBlank(filterQuery)) {
				filterQuery = "(" + filterQuery + ") AND " + PublisherAnnotation.MEDIA_ID + ":\"" + ClientUtils.escapeQueryChars(mediaId) + "\"";
			}else {
				filterQuery = " " + PublisherAnnotation.MEDIA_ID + ":\"" + ClientUtils.escapeQueryChars(mediaId) + "\"";
			}
			
			// Terms are escaped and ORed on searchFieldName and then ANDed in parentheses, for
			// terms cat and dog giving "(mgid:0 OR userId:7) AND mediaId:"m1" AND (F:cat OR
			// F:dog)".
			if(terms != null && terms.size() > 0) {
				String termStr = "";
				for(String t : terms) {
					termStr += (StringUtils.isNotBlank(termStr) ? " OR " : "") + searchFieldName + ":" + ClientUtils.escapeQueryChars(t);
				}
				filterQuery += (StringUtils.isNotBlank(filterQuery) ? " AND " : "") + (StringUtils.isNotBlank(filterQuery) ? "(" : "") + termStr + 
						(StringUtils.isNotBlank(filterQuery) ? ")" : "");
			}
			
			SolrQuery query = new SolrQuery();
			// The coordinate is placed inside quotes without escaping; only the query string is
			// taken from this SolrQuery and sent through the adapter.
			query.setQuery("{!geofilt score=distance sfield=" + PublisherAnnotation.IMG_COORD + " pt=\"" + imageCoordinate + "\" d=" + d + "}");
            SolrDocumentList docs = solrServerAdapter.query(query.getQuery(), filterQuery, 
            			null, responseFields, sortFields, false, 0, rows, false);
			if (docs != null && docs.size() > 0) {
				logger.debug("[mrm] query: " + query);
				logger.debug("[mrm] doc size: " + docs.size());
				result = processor.processSolrDocumentList(docs, null);
				logger.debug("search result = " + result);
			}
		} catch (InvalidParameterException e) {
			logger.error(e);
		} 
		return result;
	}
	
	/**
	 * Runs a prepared SolrQuery and turns each returned document into a PublisherAnnotation
	 * through prepareSerialization.
	 */
	public List<PublisherAnnotation> find(SolrQuery query) {
		List<PublisherAnnotation> pas = new ArrayList<PublisherAnnotation>();
		QueryResponse rsp = solrServerAdapter.query(query);
		SolrDocumentList docs = rsp.getResults();
		if (docs != null && docs.size() > 0) {
			for (SolrDocument sDoc : docs) {
				PublisherAnnotation pa = new PublisherAnnotation();
				prepareSerialization(pa, sDoc);
				pas.add(pa);
			}
		}
		return pas;
	}

	/**
	 * Collects the facet value names that have a non-zero count from facet fields whose name
	 * starts with LUNA_FACET_FIELD_PREFIX; values from other facet fields are skipped, and counts
	 * are cast to int only for the zero check and logging.
	 */
	public List<String> facets(SolrQuery query) {
		List<String> facets = new ArrayList<String>();
		logger.debug("query = " + query);
		QueryResponse rsp = solrServerAdapter.query(query);
		List<FacetField> ffs = rsp.getFacetFields();
		for (FacetField ff : ffs) {
			if(ff == null) continue;
			List<FacetField.Count> count = ff.getValues();
			if(count == null)  continue;
			for (FacetField.Count c : count) {
				String name = c.getName();
				int num = (int)c.getCount();
				logger.debug("facet name = " + name + ", count = " + num);
				if(num == 0) continue;
				if(!ff.getName().startsWith(PublisherAnnotation.LUNA_FACET_FIELD_PREFIX)) continue;
				facets.add(name);
			}
		}
		return facets;
	}
	
	public void setMaxRowNum(int maxRowNum) {
		this.maxRowNum = maxRowNum;
	}
}
