/*
 * Hair test result that adds main_title_id and max_range, both read as ints from JSON, to the base
 * result fields. Neither value is checked against any range here.
 */
package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

public class HairTestResultEntity extends BaseTestResultEntity {
    @SerializedName("main_title_id")
    private int mainTitleId;
    @SerializedName("max_range")
    private int maxRange;

    public int getMainTitleId() {
        return mainTitleId;
    }

    public void setMainTitleId(int mainTitleId) {
        this.mainTitleId = mainTitleId;
    }

    public int getMaxRange() {
        return maxRange;
    }

    public void setMaxRange(int maxRange) {
        this.maxRange = maxRange;
    }
}
