/*
 * Holds a result code and a list of term texts, each tagged with an int type and an int language.
 */
package com.calbetro.wellet.entities;

import java.util.ArrayList;

public class TermServiceEntity {
    public String result_code;

    public ArrayList<Content> contents;

    public static class Content {
        public int type;
        public String detail;
        public int language;
    }
}
