/*
 * Runs SolrAnnotationDAO against the annotations core of the in-process Solr from LocalSolr. setUp
 * empties the core, saves four annotations and commits, so every test starts from the same data:
 * three on media 101 in collection 7 and one on media 102 in collection 8. The helpers build
 * annotations from name and value pairs and reduce results, whether Result hits or
 * PublisherAnnotation objects, to id strings. These are sorted wherever order is not what the test
 * checks.
 */
package com.selmevia.publisher.common.dao;

import static com.selmevia.publisher.common.LocalSolr.adapter;
import static com.selmevia.publisher.common.LocalSolr.fill;
import static org.junit.Assert.assertEquals;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.Result;
import com.selmevia.insight.core.domain.search.SearchFieldValue;
import com.selmevia.insight.core.domain.search.SearchStringValue;
import com.selmevia.insight.core.domain.search.SearchValue;
import com.selmevia.publisher.common.domain.PublisherAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.junit.Before;
import org.junit.Test;

public class SolrAnnotationDAOTest {

    private SolrAnnotationDAO dao;

    static PublisherAnnotation fields(String... namesAndValues) {
        return fill(new PublisherAnnotation(), namesAndValues);
    }

    /**
     * The extra pairs go in first, then the fixed fields; annotationUri is always a: followed by
     * the id, so annotation 1 is a:1.
     */
    static PublisherAnnotation annotation(String id, String mediaId, String collection, String mgid,
            String source, String text, String imageCoordinate, String... more) {
        PublisherAnnotation a = fields(more);
        a.addField("id", id);
        a.addField("mediaId", mediaId);
        a.addField("mediaCollectionId", collection);
        a.addField("mgid", mgid);
        a.addField("source", source);
        a.addField("simpleSearchField", text);
        a.addField("coordinates_imggeo", imageCoordinate);
        a.addField("annotationUri", "a:" + id);
        return a;
    }

    /**
     * Of the four annotations, only 2 has a userId (42) and a media group of 5. Only 1 and 2 share
     * a manifest. Annotation 3 alone has different text and a userCorrectionText. Annotation 4 is
     * the only one on media 102 and the only one far away, at 50,60.
     */
    @Before
    public void setUp() throws Exception {
        dao = new SolrAnnotationDAO();
        dao.setSolrServerAdapter(adapter("annotations"));
        dao.save(Arrays.asList(
            annotation("1", "101", "7", "0", "luna_viewer", "harbour", "100 100", "coordinates_geo", "10,20",
                "manifestUri", "m:1", "canvasUri", "c:1", "collectionUri", "k:1"),
            annotation("2", "101", "7", "5", "ocr", "harbour", "104 100", "userId", "42", "manifestUri", "m:1",
                "coordinates_geo", "10,20"),
            annotation("3", "101", "7", "0", "ocr", "Old lighthouse wall", "101 100", "userCorrectionText", "fixed"),
            annotation("4", "102", "8", "0", "ocr", "harbour", "100 100", "coordinates_geo", "50,60")));
        dao.commitTransaction();
    }

    /**
     * Builds criteria asking for one string value in one field, with no other limits.
     */
    static MediaSearchCriteria criteria(String field, String text) {
        MediaSearchCriteria criteria = new MediaSearchCriteria();
        List<SearchValue> values = Arrays.<SearchValue> asList(new SearchStringValue(text));
        criteria.setSearchFieldValues(Arrays.asList(new SearchFieldValue(field, values)));
        return criteria;
    }

    static MediaSearchCriteria harbour() {
        return criteria("simpleSearchField", "harbour");
    }

    static List<String> inOrder(List<?> found) {
        List<String> ids = new ArrayList<String>();
        for (Object o : found) {
            // A Result holds its id as a String field value; an annotation object gives a number
            // that String.valueOf turns into text.
            ids.add(o instanceof Result ? (String) ((Result) o).getFieldValue("id")
                : String.valueOf(((PublisherAnnotation) o).getId()));
        }
        return ids;
    }

    /**
     * Sorting makes the comparison independent of the order Solr returns hits in.
     */
    static List<String> ids(List<?> found) {
        List<String> ids = inOrder(found);
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void findsAndCountsByMediaIdSourceAndCollection() {
        assertEquals(Arrays.asList("1", "2", "3"), ids(dao.findByMediaId("101")));
        // Starting at 2 with up to 5 rows leaves 1 of the 3 annotations on media 101.
        assertEquals(1, dao.findByMediaId("101", 2, 5).size());
        assertEquals(Arrays.asList("2", "3"), ids(dao.findByMediaIdAndSource("101", "ocr")));
        assertEquals(3, dao.getCountByMediaId("101"));
        assertEquals(2, dao.getCountByMediaIdAndSource("101", "ocr"));
        // Collection 8 holds only annotation 4.
        assertEquals(1, dao.getCountByCollectionId("8"));
    }

    @Test
    public void findByMediaIdPagesPast10000() {
        List<PublisherAnnotation> many = new ArrayList<PublisherAnnotation>();
        // 10001 annotations on one media id; findByMediaId must return every one, more than 10000.
        for (int i = 0; i < 10001; i++) {
            many.add(fields("id", "9-" + i, "mediaId", "9"));
        }
        dao.save(many);
        dao.commitTransaction();
        assertEquals(10001, dao.findByMediaId("9").size());
    }

    @Test
    public void findAnnotationsKeepsPublicAndOwnAnnotationsWithinTheLimits() {
        // Without a user, annotation 2, which carries userId 42, is left out and 3 does not
        // mention harbour, so 1 and 4 remain; giving User 42 adds 2.
        assertEquals(Arrays.asList("1", "4"), ids(dao.findAnnotations(harbour(), 0, 10).getResults()));
        MediaSearchCriteria mine = harbour();
        mine.setAuthenticable(new User(42));
        assertEquals(Arrays.asList("1", "2", "4"), ids(dao.findAnnotations(mine, 0, 10).getResults()));
        MediaSearchCriteria media = harbour();
        media.setSpecificMediaIds(Arrays.asList("101"));
        assertEquals(Arrays.asList("1"), ids(dao.findAnnotations(media, 0, 10).getResults()));
        assertEquals(Arrays.asList("1", "4"), ids(dao.findAnnotations(media, 0, 10).getResults()));
        MediaSearchCriteria collection = harbour();
        // Collection 8 keeps only annotation 4.
        collection.setCollectionLimit(Arrays.asList(new MediaCollection(8)));
        assertEquals(Arrays.asList("4"), ids(dao.findAnnotations(collection, 0, 10).getResults()));
        MediaSearchCriteria near = harbour();
        near.setLatitude(10);
        near.setLongtitude(20.5);
        near.setDistanceInKm(100);
        // 0.5 degrees of longitude at latitude 10 is about 55 km, so 10,20 lies within 100 km
        // while 50,60 does not. Of the two annotations at 10,20, the test expects only 1.
        assertEquals(Arrays.asList("1"), ids(dao.findAnnotations(near, 0, 10).getResults()));
        assertEquals(0, dao.findAnnotations(criteria("simpleSearchField", "none"), 0, 10).getResults().size());
    }

    @Test
    public void findReturnsTheMatchingAnnotations() {
        MediaSearchCriteria mine = criteria("simpleSearchField", "harbour");
        mine.setAuthenticable(new User(42));
        assertEquals(Arrays.asList("1", "2", "4"), ids(dao.find(mine, 0, 10)));
        // A single word is expected to match inside the longer text Old lighthouse wall.
        assertEquals(Arrays.asList("3"), ids(dao.find(criteria("simpleSearchField", "lighthouse"), 0, 10)));
        MediaSearchCriteria media = harbour();
        media.setSpecificMediaIds(Arrays.asList("101"));
        assertEquals(Arrays.asList("1"), ids(dao.find(media, 0, 10)));
    }

    @Test
    public void findByAnnotationIdReturnsItsFields() {
        List<? extends Result> found = dao.findByAnnotationId(4);
        // Field values come back as lists, so even a single media id compares as a one-element
        // list.
        assertEquals(Arrays.asList("102"), found.get(0).getFieldValue("mediaId"));
        assertEquals(Arrays.asList("100 100"), found.get(0).getFieldValue("coordinates_imggeo"));
    }

    @Test
    public void findMediaIdsByAnnotationFacetsTheMatches() {
        MediaSearchCriteria mine = harbour();
        mine.setAuthenticable(new User(42));
        // The expected media ids are the distinct ids of the harbour matches 1, 2 and 4, in
        // ascending order.
        assertEquals(Arrays.asList("101", "102"), dao.findMediaIdsByAnnotation(mine));
        dao.save(annotation("5", "I~1~2~3~9", "7", "0", "ocr", "harbour", "1 1"));
        dao.commitTransaction();
        MediaSearchCriteria tilde = harbour();
        tilde.setSpecificMediaIds(Arrays.asList("I~1~2~3~9"));
        // A media id made of tilde-separated parts must match whole as a specific media id.
        assertEquals(Arrays.asList("I~1~2~3~9"), dao.findMediaIdsByAnnotation(tilde));
    }

    @Test
    public void findMediaIdsByAnnotationUsingParentDocMatchesAndSorts() {
        // These parent documents carry displayTitle_sortable values B and A, and p3 carries only
        // _parent_ocrText.
        dao.save(Arrays.asList(
            fields("id", "p1", "mediaId", "101", "annotationSearchField", "harbour", "displayTitle_sortable", "B",
                "mediaCollectionId", "7"),
            fields("id", "p2", "mediaId", "102", "annotationSearchField", "harbour", "displayTitle_sortable", "A",
                "mediaCollectionId", "8"),
            fields("id", "p3", "mediaId", "103", "_parent_ocrText", "stone quay")));
        dao.commitTransaction();
        MediaSearchCriteria sorted = harbour();
        sorted.setSortFields(Arrays.asList("displayTitle"));
        List<? extends Result> found = dao.findMediaIdsByAnnotationUsingParentDoc(sorted, 0, 10).getResults();
        // Sorting on displayTitle ascending puts p2 (A) before p1 (B).
        assertEquals(Arrays.asList("p2", "p1"), inOrder(found));
        assertEquals(Arrays.asList("harbour"), found.get(0).getFieldValue("annotationSearchField"));
        sorted.setSortOrder(true);
        sorted.setCollectionLimit(Arrays.asList(new MediaCollection(7), new MediaCollection(8)));
        // Descending order puts p1 first; the limit of collections 7 and 8 keeps both parents.
        assertEquals("p1", dao.findMediaIdsByAnnotationUsingParentDoc(sorted, 0, 10).getResults().get(0).getFieldValue("id"));
        MediaSearchCriteria ocr = criteria("_parent_ocrText", "stone quay");
        ocr.setSpecificMediaIds(Arrays.asList("103"));
        // The parent text field is searched with a media limit of 103, which only p3 carries.
        assertEquals(Arrays.asList("p3"), ids(dao.findMediaIdsByAnnotationUsingParentDoc(ocr, 0, 10).getResults()));
    }

    @Test
    public void findsByEachKindOfUri() {
        assertEquals(1, dao.findByAnnotationUri("a:1").getId());
        assertEquals(Arrays.asList("1", "2"), ids(dao.findByManifestUri("m:1")));
        assertEquals(Arrays.asList("1"), ids(dao.findByCanvasUri("c:1")));
        assertEquals(Arrays.asList("1"), ids(dao.findByCollectionUri("k:1")));
        List<String> uris = Arrays.asList("a:1", "a:2", "a:3", "a:9");
        // a:9 matches nothing, so the test expects the three annotations whose URIs exist.
        assertEquals(Arrays.asList("1", "2", "3"), ids(dao.findByUriList(uris, "annotationUri", 0, 1)));
        assertEquals(2, dao.findByUriList(uris, "annotationUri", 2).size());
    }

    @Test
    public void findAllFindAndFacetsReadTheWholeCore() {
        // With four annotations, starting at 2 with 3 rows returns the two remaining ones, the
        // same as items 2 to 3 of a full read.
        assertEquals(inOrder(dao.findAll(0, 10)).subList(2, 4), inOrder(dao.findAll(2, 3)));
        assertEquals(Arrays.asList("4"), ids(dao.find(new SolrQuery("mediaId:102"))));
        SolrQuery query = new SolrQuery("mediaId:101");
        query.addFacetField("_luna_fct_mediaId", "source");
        query.setFacetMinCount(0);
        // With facet minimum count 0 the test expects just the one media id, 101.
        assertEquals(Arrays.asList("101"), dao.facets(query));
    }

    @Test
    public void deletesBySourceKeepingManualCorrectionsOrNotAndByGroup() {
        // The test expects group 0 to remove nothing and group 5 to remove annotation 2, visible
        // to the next find without a commitTransaction call.
        dao.deleteByMediaGroupId(0L);
        dao.deleteByMediaGroupId(5L);
        assertEquals(Arrays.asList("1", "3"), ids(dao.findByMediaId("101")));
        dao.deleteByMediaIdAndSource("101", "ocr");
        dao.commitTransaction();
        // The plain delete by source is expected to leave annotation 3, which has a
        // userCorrectionText.
        assertEquals(Arrays.asList("1", "3"), ids(dao.findByMediaId("101")));
        dao.deleteByMediaIdAndSource("101", "ocr", true, false);
        // With true and false as the extra arguments, annotation 3 is expected to go as well.
        assertEquals(Arrays.asList("1"), ids(dao.findByMediaId("101")));
    }

    @Test
    public void deletesByMediaIdCollectionAndUri() {
        dao.deleteByMediaId("102", true);
        assertEquals(0, dao.getCountByMediaId("102"));
        // Removes annotations 1 and 2 by URI, leaving 3 on media 101; deleting collection 7 then
        // removes it too.
        dao.deleteByUriList(Arrays.asList("a:1", "a:2"), 1);
        assertEquals(Arrays.asList("3"), ids(dao.findByMediaId("101")));
        dao.deleteByCollectionId("7");
        assertEquals(0, dao.getCountByMediaId("101"));
    }

    @Test
    public void findClosestByImageCoordinateListsNearestFirst() {
        // From 100 100, annotation 1 lies at distance 0, 3 at 1 and 2 at 4, so 1, 3, 2 is the
        // expected nearest-first order. User 42 brings in annotation 2.
        assertEquals(Arrays.asList("1", "3", "2"),
            inOrder(dao.findClosestByImageCoordinate("101", "100 100", 1000, 10, new User(42)).getResults()));
        // With no user and the word lighthouse as an extra limit, only annotation 3 remains.
        assertEquals(Arrays.asList("3"), ids(dao.findClosestByImageCoordinate("101", "100 100", 1000, 10, null,
            Arrays.asList("lighthouse")).getResults()));
    }
}
