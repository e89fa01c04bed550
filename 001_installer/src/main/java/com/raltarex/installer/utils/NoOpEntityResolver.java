/*
 * Resolves every external entity a SAX parser asks for, such as a DTD, to an empty input stream,
 * so parsing goes on without reading the referenced resource.
 */
package com.raltarex.installer.utils;

import java.io.StringBufferInputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * ###################################################################### This class is no-op DTD resolver for SAX XML
 * Parser. ######################################################################
 *
 */
class NoOpEntityResolver implements EntityResolver {

    @Override
    public InputSource resolveEntity(String publicID, String systemID) {
        return new InputSource(new StringBufferInputStream(""));
    }
}
