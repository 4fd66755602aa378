/*
 * Saves two media and one annotation for each through their Solr DAOs, commits both DAOs, then
 * prints the media found by its id, the annotations of media 102 and the annotation found by id
 * 1011. Each DAO gets its own adapter on its own core below the base URL. The two commits come
 * before the finds because Solr does not return saved documents to a search until they are
 * committed.
 */
package com.selmevia.publisher.common.example;

import com.selmevia.publisher.common.dao.SolrAnnotationDAO;
import com.selmevia.publisher.common.dao.SolrMediaDAO;
import com.selmevia.publisher.common.domain.PublisherAnnotation;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.solr.PublisherSolrServerAdapter;

import org.apache.solr.client.solrj.impl.HttpSolrServer;

/**
 * Wires the library as a caller does, saves two media with an annotation each, and prints what it
 * finds back. Runs against the Solr and sign-in stand-in that LocalSolr starts: -Dsolr.url
 * (http://localhost:8983/solr), -Dlogin.username / -Dlogin.password (demo / demo).
 */
public class Example {

    public static void main(String[] args) {
        String solrUrl = System.getProperty("solr.url", "http://localhost:8983/solr");
        SolrMediaDAO mediaDAO = new SolrMediaDAO();
        // Media and annotations live in separate cores, so each DAO is pointed at its own core
        // URL.
        mediaDAO.setSolrServerAdapter(adapter(solrUrl + "/media"));
        SolrAnnotationDAO annotationDAO = new SolrAnnotationDAO();
        annotationDAO.setSolrServerAdapter(adapter(solrUrl + "/annotations"));

        for (String mediaId : new String[] { "101", "102" }) {
            PublisherMedia media = new PublisherMedia();
            media.addField("id", "DEMO~1~1~1~" + mediaId);
            // The same value goes into id_sortable, the single-valued field that the criteria
            // parser matches specific media ids on.
            media.addField("id_sortable", "DEMO~1~1~1~" + mediaId);
            media.addField("displayTitle", "Harbour map " + mediaId);
            media.addField("mediaCollectionId", "7");
            mediaDAO.save(media);

            PublisherAnnotation annotation = new PublisherAnnotation();
            // The annotation id is the media id with 1 appended: 101 gives 1011, which the last
            // find asks for.
            annotation.addField("id", mediaId + "1");
            annotation.setMediaId(Long.parseLong(mediaId));
            annotation.setMediaGroupId(0);
            annotation.addField("simpleSearchField", "lighthouse");
            annotationDAO.save(annotation);
        }
        mediaDAO.commitTransaction();
        annotationDAO.commitTransaction();

        PublisherMedia found = mediaDAO.findByMediaId("DEMO~1~1~1~101");
        System.out.println("Media found by id DEMO~1~1~1~101, media id " + found.getMediaId() + ":\n" + found);
        for (PublisherAnnotation a : annotationDAO.findByMediaId("102")) {
            System.out.println("Annotation found by media id 102:\n" + a);
        }
        System.out.println("Annotation found by id 1011: " + annotationDAO.findByAnnotationId(1011));
    }

    /**
     * Each call makes a new HttpSolrServer for one core and takes the credentials from the system
     * properties.
     */
    private static PublisherSolrServerAdapter adapter(String coreUrl) {
        PublisherSolrServerAdapter adapter = new PublisherSolrServerAdapter();
        adapter.setCommonsHttpSolrServer(new HttpSolrServer(coreUrl));
        adapter.setUsername(System.getProperty("login.username", "demo"));
        adapter.setPassword(System.getProperty("login.password", "demo"));
        return adapter;
    }
}
