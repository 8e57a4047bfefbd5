/*
 * Checks two rules without the Android runner. A ContentRequest built from a URL alone takes its
 * MIME and its local flag from the URL scheme, matched without regard to case. Each MIME's isValid
 * accepts or rejects a server content type.
 */
package garriRel.ContentCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MIMETest {

    @Test
    public void aRequestsMimeComesFromItsUrlScheme() {
        assertEquals(MIME.DRAWABLE, new ContentRequest("drawable://icon").mime);
        assertEquals(MIME.TYPEFACE, new ContentRequest("Typeface://fonts/a.ttf").mime);
        // An http URL gives UNKNOWNTYPE; the .png extension is not used.
        assertEquals(MIME.UNKNOWNTYPE, new ContentRequest("http://host/a.png").mime);
        assertTrue(new ContentRequest("drawable://icon").isLocal());
        assertFalse(new ContentRequest("http://host/a.png").isLocal());
        // filteredUrl drops the scheme and its :// separator.
        assertEquals("fonts/a.ttf", new ContentRequest("typeface://fonts/a.ttf").filteredUrl());
    }

    @Test
    public void eachMimeAcceptsItsOwnContentTypes() {
        // Parameters after the semicolon do not stop a match, and 609 shows case is ignored.
        assertTrue(MIME.JSON.isValid("application/json; charset=UTF-8"));
        assertTrue(MIME.JPEG.isValid("IMAGE/JPEG"));
        assertTrue(MIME.IMAGE.isValid("image/webp"));
        assertTrue(MIME.TEXT.isValid("text/csv"));
        // UNKNOWNTYPE accepts a missing content type, while PDF rejects one.
        assertTrue(MIME.UNKNOWNTYPE.isValid(null));
        assertFalse(MIME.PNG.isValid("image/jpeg"));
        // IMAGE needs the image/ type itself, not just a leading image.
        assertFalse(MIME.IMAGE.isValid("imagery/x"));
        assertFalse(MIME.PDF.isValid(null));
        assertFalse(MIME.DRAWABLE.isValid("image/png"));
    }
}
