package org.dorvitor.layer0.util;

import java.util.logging.Logger;

import org.w3c.dom.Document;

/** Stand-in for the kernel's request builder: it reads the identifier of a request definition. */
public class RequestBuilder {
    private final String mIdentifier;

    public RequestBuilder(Document aRequest, Logger aLogger) {
        mIdentifier = aRequest.getDocumentElement().getElementsByTagName("identifier").item(0).getTextContent().trim();
    }

    public String getIdentifier() {
        return mIdentifier;
    }
}
