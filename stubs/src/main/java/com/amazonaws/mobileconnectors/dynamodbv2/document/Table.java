// Stands in for the DynamoDB document API Table of the AWS Mobile SDK: the served
// aws-android-sdk-ddb jars lack the document package, and the AWS service cannot be reached here.
// loadTable reads the table from the class path resource dynamodb/<table name>.json instead:
// {"hashKey": "<attribute name>", "items": [{"<attribute name>": "<string>", ...}, ...]}
package com.amazonaws.mobileconnectors.dynamodbv2.document;

import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Document;
import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Primitive;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Table {
    private final String hashKey;
    private final List<Document> items;

    private Table(String hashKey, List<Document> items) {
        this.hashKey = hashKey;
        this.items = items;
    }

    public static Table loadTable(AmazonDynamoDBClient client, String tableName) {
        InputStream in = Table.class.getClassLoader().getResourceAsStream("dynamodb/" + tableName + ".json");
        if (in == null) {
            throw new IllegalArgumentException("Table not found: " + tableName);
        }

        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        List<Document> items = new ArrayList<>();
        for (JsonElement item : json.getAsJsonArray("items")) {
            Map<String, Primitive> attributes = new HashMap<>();
            for (Map.Entry<String, JsonElement> attribute : item.getAsJsonObject().entrySet()) {
                attributes.put(attribute.getKey(), new Primitive(attribute.getValue().getAsString()));
            }
            items.add(new Document(attributes));
        }
        return new Table(json.get("hashKey").getAsString(), items);
    }

    public Search query(Primitive hashKey) {
        List<Document> results = new ArrayList<>();
        for (Document item : items) {
            Primitive key = item.get(this.hashKey);
            if (key != null && key.asString().equals(hashKey.asString())) {
                results.add(item);
            }
        }
        return new Search(results);
    }
}
