// Stands in for the DynamoDB document API Primitive of the AWS Mobile SDK (not served here, see
// Table): a string attribute value or hash key.
package com.amazonaws.mobileconnectors.dynamodbv2.document.datatype;

public class Primitive {
    private final String value;

    public Primitive(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }
}
