/*
 * Static entry points that return lists of default-key and CRC32 comparison records. As shown,
 * each returns a new empty list and does not read the Context.
 */
package com.alneza.smartliving.nprotocol.sec.test;

import android.content.Context;

import java.util.ArrayList;

public class TestDefaultSKGeneration {


    public static ArrayList<TestParams.DefaultKeyParams> defaultKeyTest (Context activity) {




        ArrayList<TestParams.DefaultKeyParams> testData = new ArrayList<>();




        return testData;
    }

    public static ArrayList<TestParams.CRC32Params> crcTest (Context activity) {


        ArrayList<TestParams.CRC32Params> testData = new ArrayList<>();


        return testData;
    }





}
