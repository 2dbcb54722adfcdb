/*
 * Holds a result code and the image URL returned for an uploaded photo.
 */
package com.calbetro.wellet.entities;

public class UploaPhotoEntity {
    public String result_code;
    public String image_url;
}
