/*
 * Health message response holding a single HealthMessage and a list of HealthWarn items. The
 * message carries title, detail, summary, division and language, and each warning carries a
 * sequence, title, category and language.
 */
package com.calbetro.wellet.entities;

import java.util.ArrayList;

public class HealthMessageEntity {
    public String result_code;

    public HealthMessage healthMsg;

    public ArrayList<HealthWarn> healthWarn;

    public static class HealthMessage {
        public long health_info_seq;
        public String health_info_title;
        public String health_info_detail;
        public String health_info_summary;
        public int health_info_division;
        public int health_info_lang;
    }

    public static class HealthWarn {
        public long seq;
        public String title;
        public int category;
        public int language;
    }
}
