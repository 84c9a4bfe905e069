// Stands in for the DynamoDB document API Search of the AWS Mobile SDK (not served here, see
// Table): it holds the rows a Table query matched in the local table.
package com.amazonaws.mobileconnectors.dynamodbv2.document;

import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Document;

import java.util.List;

public class Search {
    private final List<Document> results;

    Search(List<Document> results) {
        this.results = results;
    }

    public List<Document> getAllResults() {
        return results;
    }
}
