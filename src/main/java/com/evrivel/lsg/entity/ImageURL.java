package com.evrivel.lsg.entity;

/**
 * Reply of /updateHeadImg.do; result is the path of the uploaded head image.
 */
public class ImageURL {

    /**
     * A relative path. Prepend App.URL to load it.
     */
    private String result;

    public String getResult() {
        return result;
    }
}
