/*
 * Tests the PublisherSolrServerAdapter's query, write and delete calls against local Solr cores.
 * Before each test, three documents a, b and c are batch-added to the media core and committed;
 * they have sortable titles, kind x or y, and two of them carry geo points. The tests read them
 * back through the adapter's query overloads with filters, sorting, paging, field lists, spatial
 * params, shards, id arrays and facets. Further tests check that searches and writes can go to
 * different servers and that a retry count of 0 makes no attempt.
 */
package com.selmevia.publisher.common.solr;

import static com.selmevia.publisher.common.LocalSolr.adapter;
import static com.selmevia.publisher.common.LocalSolr.baseUrl;
import static com.selmevia.publisher.common.LocalSolr.doc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.impl.LBHttpSolrServer;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.junit.Before;
import org.junit.Test;

public class PublisherSolrServerAdapterTest {

    private PublisherSolrServerAdapter media;

    @Before
    public void setUp() throws Exception {
        media = adapter("media");
        // b is added first, so the sort tests show that order comes from title_sortable, not
        // insertion. b has no coordinates_geo.
        media.batchAdd(Arrays.asList(doc("id", "b", "title_sortable", "B", "kind", "x"),
            doc("id", "a", "title_sortable", "A", "kind", "x", "coordinates_geo", "10,20"),
            doc("id", "c", "title_sortable", "C", "kind", "y", "coordinates_geo", "50,60")));
        media.commit();
    }

    /**
     * Keeps result order, so each list comparison checks ordering too.
     */
    private static List<String> ids(List<SolrDocument> docs) {
        List<String> ids = new ArrayList<String>();
        for (SolrDocument d : docs) {
            ids.add((String) d.getFieldValue("id"));
        }
        return ids;
    }

    @Test
    public void addCommitsWithinASecondAndBatchAddAfterCommit() throws Exception {
        assertEquals(3, media.query("*:*", null, null, false, 0, 10).getNumFound());
        // add returns status 0 before d is visible. The loop polls up to 50 times at 100 ms
        // intervals, about 5 seconds, until the commit-within takes effect.
        assertEquals(0, media.add(doc("id", "d")).getStatus());
        long found = 0;
        for (int i = 0; i < 50 && found == 0; i++) {
            Thread.sleep(100);
            found = media.query("id:d", null, null, false, 0, 10).getNumFound();
        }
        assertEquals(1, found);
    }

    @Test
    public void queryFiltersSortsPagesAndChoosesFields() {
        List<String> fields = Arrays.asList("id");
        List<String> sort = Arrays.asList("title_sortable");
        assertEquals(Arrays.asList("a", "b", "c"), ids(media.query("*:*", fields, sort, false, 0, 10)));
        // The boolean flips the sort to descending. With start 1 and rows 1, the next call returns
        // the second document, b.
        assertEquals(Arrays.asList("c", "b", "a"), ids(media.query("*:*", fields, sort, true, 0, 10)));
        assertEquals(Arrays.asList("b"), ids(media.query("*:*", fields, sort, false, 1, 1)));
        // The filter-query overload keeps a and b of kind x, and the field list trims each
        // document to id.
        SolrDocumentList xs = media.query("*:*", "kind:x", fields, sort, false, 0, 10);
        assertEquals(Arrays.asList("a", "b"), ids(xs));
        assertEquals(Arrays.asList("id"), new ArrayList<String>(xs.get(0).getFieldNames()));

        SolrQuery query = new SolrQuery("kind:y");
        assertEquals(Arrays.asList("c"), ids(media.query(query).getResults()));
        assertEquals(Arrays.asList("c"), ids(media.query(query, false, true).getResults()));
    }

    @Test
    public void spatialParamsKeepThePointsWithinTheDistance() {
        // Around 10.1, 20 within distance 100, a at 10,20 is inside and c at 50,60 is not. b has
        // no point at all.
        SpatialQueryParams near = new SpatialQueryParams(null, 10.1, 20, 100);
        assertEquals(Arrays.asList("a"),
            ids(media.query("*:*", null, near.getSolrParams(), null, null, false, 0, 10, false)));
    }

    @Test
    public void shardsSpreadAQueryOnlyWhenAsked() throws Exception {
        PublisherSolrServerAdapter annotations = adapter("annotations");
        annotations.add(doc("id", "n"));
        annotations.commit();
        // Shards are written as host/core with the scheme removed.
        String host = baseUrl().replace("http://", "");
        media.setShards(host + "/media," + host + "/annotations");
        // With the last flag true, the query spans both cores, 3 plus 1. With it false, only the
        // media core is searched.
        assertEquals(4, media.query("*:*", null, null, null, false, 0, 10, true).getNumFound());
        assertEquals(3, media.query("*:*", null, null, null, false, 0, 10, false).getNumFound());
    }

    @Test
    public void idsHoldingTildeAreFoundFromOffsetSkippingMisses() {
        media.batchAdd(Arrays.asList(doc("id", "I~1~2~3~4"), doc("id", "I~1~2~3~5")));
        media.commit();
        String[] wanted = { "a", "I~1~2~3~4", "missing", "I~1~2~3~5" };
        // Start 1 skips a, and "missing" yields nothing rather than an error. Start 0 with one row
        // gives just a.
        assertEquals(Arrays.asList("I~1~2~3~4", "I~1~2~3~5"), ids(media.query(wanted, 1, 10)));
        assertEquals(Arrays.asList("a"), ids(media.query(wanted, 0, 1)));
    }

    @Test
    public void deleteByIdDropsNullsAndDeleteByQueryMatches() {
        List<String> idList = new ArrayList<String>(Arrays.asList("a", null));
        media.deleteById(idList);
        // The null is removed from the caller's own list in place.
        assertEquals(Arrays.asList("a"), idList);
        // kind:y removes c, and a was already deleted by id, leaving only b.
        media.deleteByQuery("kind:y");
        media.commit();
        assertEquals(Arrays.asList("b"), ids(media.query("*:*", null, null, false, 0, 10)));
    }

    @Test
    public void facetQueryCountsTermsWithoutRows() {
        // The kind:x filter leaves a and b, so the kind facet has the single value x with count 2.
        List<FacetField> facets = media.facetQuery("*:*", "kind:x", null,
            new AnnotationFacetQueryParams("kind", 0, 10).getSolrParams(), 0);
        assertEquals("x", facets.get(0).getValues().get(0).getName());
        assertEquals(2, facets.get(0).getValues().get(0).getCount());
        assertEquals(1, facets.get(0).getValues().size());
    }

    @Test
    public void searchesGoToTheLoadBalancedServerAndWritesToTheIndexingServer() throws Exception {
        adapter("annotations");
        String annotationsUrl = baseUrl() + "/annotations";
        // Writes go to the annotations core, so media still counts 3 while searches use the
        // default server.
        media.setIndexingSolrServer(new HttpSolrServer(annotationsUrl));
        media.add(doc("id", "n"));
        media.commit();
        assertEquals(3, media.query("*:*", null, null, false, 0, 10).getNumFound());

        // Pointing the load-balanced search server at annotations makes queries return n, the
        // document written there.
        media.setlBSearchSolrServer(new LBHttpSolrServer(annotationsUrl));
        assertEquals(Arrays.asList("n"), ids(media.query("*:*", null, null, false, 0, 10)));
    }

    @Test
    public void noAttemptWithoutRetries() {
        // With retry 0 no attempt runs, and both query and add return null.
        media.setRetry(0);
        assertNull(media.query(new SolrQuery("*:*")));
        assertNull(media.add(doc("id", "d")));
    }
}
