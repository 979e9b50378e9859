package com.calvovia.mqcm.xml.DTD;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class ResolveLocalDTD implements EntityResolver
{
    private String dtdName;

    public ResolveLocalDTD(String dtdName) {
        this.dtdName = dtdName;
    }
    
    @Override
    public InputSource resolveEntity(String publicId,
                                     String systemId)
                              throws SAXException, IOException {
        // Non-HTTP system ids are served from the DTD bundled with the classes;
        // HTTP ones fall back to the parser's default resolution.
        if (!systemId.toLowerCase(Locale.getDefault()).startsWith("http://")) {
            // A name without a leading slash is looked up relative to this class's package.
            URL url = ResolveLocalDTD.class.getResource(this.dtdName);
            if (url != null) {
                return new InputSource(url.openStream());
            } else {
                // A missing bundled DTD fails the parse instead of falling back to the system id.
                throw new IOException("Could not load dtd resource from jar!!");
            }
        }
        // Returning null makes the parser open the system id itself.
        return null;
    }
}
