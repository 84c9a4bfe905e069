// Stands in for the DynamoDB document API Document of the AWS Mobile SDK (not served here, see
// Table): one row of the local table, its attributes by name.
package com.amazonaws.mobileconnectors.dynamodbv2.document.datatype;

import java.util.Map;

public class Document {
    private final Map<String, Primitive> attributes;

    public Document(Map<String, Primitive> attributes) {
        this.attributes = attributes;
    }

    public Primitive get(String attributeName) {
        return attributes.get(attributeName);
    }
}
