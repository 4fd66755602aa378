/*
 * Exercises the media DAO against a local Solr core named media, with a new DAO bound to that core
 * before each test. Each test saves PublisherMedia documents built by the media helper, commits,
 * and then uses counts, lookups or facet responses to check saves, deletes, atomic updates,
 * URI-list batching, collection reads and facet caching. Writes are followed by commitTransaction
 * before the reads that depend on them. The one exception is deleteByUriList, whose effect the
 * test expects to be visible at once.
 */
package com.selmevia.publisher.common.dao;

import static com.selmevia.publisher.common.LocalSolr.adapter;
import static com.selmevia.publisher.common.LocalSolr.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.junit.Before;
import org.junit.Test;

public class SolrMediaDAOTest {

    /**
     * Gives the tests a call into facetsQuery. kinds sends a match-all query, two facet queries
     * ("map" and "kind:map") and one facet field, kind, with null as the last argument.
     */
    static class FacetingMediaDAO extends SolrMediaDAO {
        QueryResponse kinds() {
            return facetsQuery("*:*", Arrays.asList("map", "kind:map"), Arrays.asList("kind"), null);
        }
    }

    private FacetingMediaDAO dao;

    @Before
    public void setUp() throws Exception {
        dao = new FacetingMediaDAO();
        // The counts asserted below assume the media core holds nothing left over from earlier
        // tests when setUp returns.
        dao.setSolrServerAdapter(adapter("media"));
    }

    /**
     * Writes id, collection and uri twice each, once plain and once as a _sortable copy.
     * findByMediaIdLeavesOutSortableFields relies on those copies being in the index.
     */
    static PublisherMedia media(String id, String collection, String uri) {
        return fill(new PublisherMedia(), "id", id, "id_sortable", id, "mediaCollectionId", collection,
            "mediaCollectionId_sortable", collection, "uri", uri, "uri_sortable", uri);
    }

    @Test
    public void saveSetsStatus10OnlyOnSuccessAndDeleteRemoves() {
        PublisherMedia one = dao.save(media("1", "7", "u1"));
        List<PublisherMedia> two = dao.save(Arrays.asList(media("2", "7", "u2"), media("3", "7", "u3")));
        dao.commitTransaction();
        // Status 10 marks a document that was saved. For a list save, each element gets its own
        // status.
        assertEquals(10, one.getStatus());
        assertEquals(10, two.get(1).getStatus());
        // Three documents are in collection 7: one from the single save and two from the list
        // save.
        assertEquals(3, dao.getCountByCollectionId("7"));

        // An empty PublisherMedia, with no id, comes back with status 0, so the status tells
        // success from failure.
        assertEquals(0, dao.save(new PublisherMedia()).getStatus());

        // Deleting document 1 and the first list element leaves only document 3, so after the
        // commit the count drops from 3 to 1.
        dao.delete(one);
        dao.delete(two.subList(0, 1));
        dao.commitTransaction();
        assertEquals(1, dao.getCountByCollectionId("7"));
    }

    @Test
    public void atomicUpdateChangesOneFieldOfNumericIdsOnly() {
        PublisherMedia m = media("101", "7", "u1");
        m.addField("title", "old");
        dao.save(m);
        dao.commitTransaction();
        // Only 101 names a stored document. "abc" is not numeric, and "0" is numeric but absent.
        // The final total of 1 shows that neither of them created a document.
        dao.atomicUpdate(Arrays.asList("101", "abc", "0"), "title", "new");
        dao.commitTransaction();
        PublisherMedia found = dao.findByMediaId("101");
        assertEquals("new", found.getFieldValue("title"));
        // The untouched uri shows that the update replaced one field, not the whole document.
        assertEquals("u1", found.getFieldValue("uri"));
        assertEquals(1, dao.getCountByCollectionId("7"));
        assertEquals(1, dao.getSolrServerAdapter().query("*:*", null, null, false, 0, 10).getNumFound());
    }

    @Test
    public void findByMediaIdLeavesOutSortableFields() {
        dao.save(media("I~1~2~3~4", "7", "u1"));
        dao.commitTransaction();
        PublisherMedia found = dao.findByMediaId("I~1~2~3~4");
        // The _sortable copies written by the media helper are missing from the result. Solr's own
        // _version_ field is present.
        assertEquals(Arrays.asList("id", "mediaCollectionId", "uri", "_version_"), new ArrayList<String>(found.getFieldNames()));
        // The media id is 4, the fifth part of the tilde id I~1~2~3~4.
        assertEquals(4, found.getMediaId());
        // An id that is not stored gives null rather than an exception.
        assertNull(dao.findByMediaId("I~1~2~3~5"));
    }

    @Test
    public void uriListsAreSplitIntoQueriesAndDeletesOfMaxClauseCount() {
        dao.save(Arrays.asList(media("1", "7", "u:1"), media("2", "7", "u:2"), media("3", "7", "u:3")));
        dao.commitTransaction();
        List<String> uris = Arrays.asList("u:1", "u:2", "u:3", "u:4");
        // Of the four URIs, u:4 matches nothing. Both overloads return the three stored documents
        // even though every URI holds a colon.
        assertEquals(3, dao.findByUriList(uris, 0, 1).size());
        assertEquals(3, dao.findByUriList(uris, 10).size());
        // Deleting the first two URIs leaves u:3. The count is read with no commitTransaction in
        // between.
        dao.deleteByUriList(uris.subList(0, 2), 1);
        assertEquals(1, dao.getCountByCollectionId("7"));
        // The overload without a size argument removes the rest. u:1 and u:2 are already gone, and
        // that does not stop the call.
        dao.deleteByUriList(uris);
        assertEquals(0, dao.getCountByCollectionId("7"));
    }

    @Test
    public void collectionsArePagedCountedAndDeleted() {
        List<PublisherMedia> many = new ArrayList<PublisherMedia>();
        // All 1001 documents in collection 7 must come back from one findByCollectionId call.
        for (int i = 0; i < 1001; i++) {
            many.add(media(String.valueOf(i), "7", "u" + i));
        }
        // A document in collection 8 shows that neither the read nor the delete reaches beyond
        // collection 7.
        many.add(media("other", "8", "u"));
        dao.save(many);
        dao.commitTransaction();
        List<PublisherMedia> found = dao.findByCollectionId("7");
        assertEquals(1001, found.size());
        // Documents from findByCollectionId carry only the id field.
        assertEquals(Arrays.asList("id"), new ArrayList<String>(found.get(1000).getFieldNames()));
        assertEquals(1001, dao.getCountByCollectionId("7"));
        dao.deleteByCollectionId("7");
        assertEquals(0, dao.getCountByCollectionId("7"));
        assertEquals(1, dao.getCountByCollectionId("8"));
    }

    @Test
    public void facetResponsesAreCachedOnlyWhenEnabled() {
        PublisherMedia m = media("1", "7", "u1");
        m.addField("kind", "map");
        m.addField("simpleSearchField", "Old map");
        dao.save(m);
        dao.commitTransaction();
        // The one stored document has kind map and the text "Old map". So the kind facet, the
        // plain facet query map and the fielded query kind:map each count 1.
        QueryResponse first = dao.kinds();
        assertEquals(1, first.getFacetField("kind").getValues().get(0).getCount());
        assertEquals(1, first.getFacetQuery().get("map").intValue());
        assertEquals(1, first.getFacetQuery().get("kind:map").intValue());
        QueryResponse uncached = dao.kinds();
        // With caching not yet enabled, each kinds call gets a new response object.
        assertNotSame(first, uncached);

        dao.setFacetCacheEnabled(true);
        QueryResponse cached = dao.kinds();
        dao.save(media("2", "7", "u2"));
        dao.commitTransaction();
        // Once caching is enabled, the same response object comes back even after a new document
        // is committed. The cache does not follow index changes.
        assertSame(cached, dao.kinds());
    }
}
