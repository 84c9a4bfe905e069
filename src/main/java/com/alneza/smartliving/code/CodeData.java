/*
 * Holds one model code entry with its name, category and company as strings.
 */
package com.alneza.smartliving.code;

public class CodeData {
    public String modelcode;
    public String modelname;
    public String category;
    public String company;
}
