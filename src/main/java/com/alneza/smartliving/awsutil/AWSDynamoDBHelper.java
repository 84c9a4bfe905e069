/*
 * Reads rows from a DynamoDB table using credentials from a Cognito identity pool. initProvider
 * must run first, because it builds the credentials provider and the client. getNewUserMode then
 * uses that client to load NEWUSER_MODE_TABLE and collect every item whose hash key is the string
 * "1".
 */
package com.alneza.smartliving.awsutil;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.document.Search;
import com.amazonaws.mobileconnectors.dynamodbv2.document.Table;
import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Document;
import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Primitive;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import java.util.List;

public class AWSDynamoDBHelper {
    private static final String COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";
    private static final Regions COGNITO_REGION = Regions.AP_NORTHEAST_2;

    // DB TABLES
    public static final String NEWUSER_MODE_TABLE = "NEWUSER_MODE_TABLE";

    private CognitoCachingCredentialsProvider credentialsProvider;
    private AmazonDynamoDBClient dbClient;

    public static final String TAG = "AWSHelper";

    public void initProvider(Context context){
        credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                COGNITO_POOL_ID,
                COGNITO_REGION
        );

        dbClient = new AmazonDynamoDBClient(credentialsProvider);
        // Sets the client to the same region as the identity pool, so the table and the
        // credentials resolve in one region.
        dbClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_2));
    }

    public List<Document> getNewUserMode(){
        // loadTable fetches the table description and getAllResults pages through the query, so
        // both reach the network and belong off the UI thread; dbClient is null until initProvider
        // has run.
        Table table = Table.loadTable(dbClient, NEWUSER_MODE_TABLE);
        Search result = table.query(new Primitive("1"));
        return result.getAllResults();
    }
}
