/*
 * Checks PublisherMedia and PublisherAnnotation without a Solr server. It covers media ids read
 * from tilde ids, which sized image URLs make up the image data and full-text URL, and the
 * last-index lookup. It also covers merging parts into Solr input documents and clones, checksums,
 * required-field lists and a JAXB XML round trip. Documents are built with the fill helper from
 * alternating name and value strings, and a repeated name adds a second value to that field.
 */
package com.selmevia.publisher.common.domain;

import static com.selmevia.publisher.common.LocalSolr.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.luna.insight.server.ImageFile;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.xml.bind.JAXBContext;

import org.apache.solr.common.SolrInputDocument;
import org.junit.Test;

public class DocumentsTest {

    static PublisherMedia media(String... namesAndValues) {
        return fill(new PublisherMedia(), namesAndValues);
    }

    @Test
    public void mediaIdComesFromMediaIdOrTheMediaPartOfATildeId() {
        PublisherMedia m = media("id", "I~1~2~3~4");
        // An explicit setMediaId wins over the 4 in the id.
        m.setMediaId(55);
        assertEquals(55, m.getMediaId());
        // With no explicit value, the fifth tilde part gives the id, 77.
        assertEquals(77, media("id", "I~1~2~3~77").getMediaId());
        // -1 means no media id. It comes back both for an id without tildes and for one with only
        // three parts.
        assertEquals(-1, media("id", "77").getMediaId());
        assertEquals(-1, media("id", "I~1~77").getMediaId());
    }

    @Test
    public void imageDataListsTheSizesWithAUrlAndFullTextNeedsABook() {
        // Sizes 0, 2 and 3 have URLs. Size 3, whose format field is x, is left out, so two entries
        // come back with big.pdf second. The fractional width 1023.9 does not keep size 2 out.
        PublisherMedia book = media("id", "1", "mediaType", "Book", "urlSize0", "small.jpg", "urlSize2", "big.pdf",
            "_luna_media_width_2", "1023.9", "urlSize3", "bad.jpg", "_luna_media_format_3", "x");
        Vector<ImageFile> sizes = book.lunaMediaImageData();
        assertEquals(2, sizes.size());
        assertEquals("big.pdf", sizes.get(1).getUrl());
        // A Book's full-text URL is its .pdf size.
        assertEquals("big.pdf", book.fullTextUrl());
        // A MISC item gives a .pdf URL but not a .jpg one. An Image gives none even with a .pdf.
        assertEquals("big.pdf", media("id", "1", "mediaType", "MISC", "urlSize0", "big.pdf").fullTextUrl());
        assertNull(media("id", "1", "mediaType", "MISC", "urlSize0", "big.jpg").fullTextUrl());
        assertNull(media("id", "1", "mediaType", "Image", "urlSize0", "big.pdf").fullTextUrl());
        // Without an id, no image data is listed even when a URL is present.
        assertEquals(0, media("urlSize0", "big.pdf").lunaMediaImageData().size());
    }

    @Test
    public void lastIndexIsTheOneBeforeTheFirstGapAfterIndex0() {
        // urlSize3 is missing, so the gap after index 2 ends the scan and urlSize4 is never
        // reached.
        assertEquals("2", media("urlSize0", "0", "urlSize1", "1", "urlSize2", "2", "urlSize4", "4")
            .getFieldValueWithLastIndex("urlSize"));
        // A missing urlSize0 does not count as the gap, so urlSize1 is still found.
        assertEquals("1", media("urlSize1", "1").getFieldValueWithLastIndex("urlSize"));
        // With urlSize0 and urlSize1 both missing, the result is null even though urlSize2 exists.
        assertNull(media("urlSize2", "2").getFieldValueWithLastIndex("urlSize"));
    }

    @Test
    public void cloneAndSolrDocumentsMergePartsAndTheChecksumFollowsTheText() throws Exception {
        PublisherMedia m = media("id", "1", "title", "x", "empty", "");
        m.addPart(media("title", "y"));
        m.setVcId("vc");
        m.setStatus(10);
        SolrInputDocument doc = m.prepareSolrInputDocument();
        // The part's title y is appended after x, and the empty-string field is left out of the
        // Solr input document.
        assertEquals(Arrays.asList("x", "y"), doc.getFieldValues("title"));
        assertNull(doc.getFieldValue("empty"));

        PublisherMedia copy = m.clone();
        // The clone holds the merged titles itself and has no parts, while vcId and status are
        // copied across.
        assertEquals(Arrays.asList("x", "y"), copy.getFieldValueList("title"));
        assertEquals(0, copy.getPartList().size());
        assertEquals("vc", copy.getVcId());
        assertEquals(10, copy.getStatus());
        assertEquals(copy.getCRC32Checksum(), copy.clone().getCRC32Checksum());
        // Clones of the clone agree on the checksum. The original differs, since its y sits only
        // in its part, so the checksum follows the document's own field text.
        assertNotEquals(copy.getCRC32Checksum(), m.getCRC32Checksum());

        assertEquals(76, PublisherMedia.lunaSolrRequiredFields().size());
        assertTrue(PublisherMedia.lunaSolrRequiredFields().contains("_luna_resolutionSize_8"));
    }

    @Test
    public void annotationIdsRequiredFieldsCloneAndValues() throws Exception {
        PublisherAnnotation a = new PublisherAnnotation();
        // -1 marks an unset id and an unset media group id.
        assertEquals(-1, a.getId());
        assertEquals(-1, a.getMediaGroupId());
        a.addField("id", "12");
        // 5000000000 is above the int range, so the media group id must be kept as a long.
        a.setMediaGroupId(5000000000L);
        a.addField("tag", "one");
        a.addField("tag", "two");
        a.setStatus(10);
        PublisherAnnotation copy = a.clone();
        assertEquals(12, copy.getId());
        assertEquals(5000000000L, copy.getMediaGroupId());
        assertEquals(10, copy.getStatus());
        assertTrue(copy.fieldValueExists("tag", "two"));
        assertFalse(copy.fieldValueExists("tag", "three"));
        assertFalse(copy.fieldValueExists("none", "two"));
        // The false flag replaces the earlier values one and two instead of adding to them.
        a.addField("tag", "three", false);
        assertEquals(Arrays.asList("three"), a.getSolrInputDocument().getFieldValues("tag"));
        assertEquals(Arrays.asList("id", "mediaId", "mediaCollectionId", "annotationUri", "manifestUri", "canvasUri"),
            PublisherAnnotation.annotSolrRequiredFields());
    }

    @Test
    public void objectsGoToXmlAndBackWithEveryFieldInOrder() throws Exception {
        PublisherMedia m = media("id", "1", "title", "x", "title", "y", "a", "z");
        m.addPart(media("part", "p"));
        m.setVcId("vc");
        JAXBContext context = JAXBContext.newInstance(PublisherMedia.class);
        StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(m, xml);
        PublisherMedia back = (PublisherMedia) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        // Equal toString output is the check for the whole round trip. vcId is compared
        // separately.
        assertEquals(m.toString(), back.toString());
        assertEquals("vc", back.getVcId());
        List<String> names = Arrays.asList("id", "title", "a");
        // Field names come back in insertion order. title is listed once even though it holds two
        // values.
        assertEquals(names, Arrays.asList(back.getFieldNames().toArray()));
    }
}
