/*
 * Holds the display name that every share payload type sets in its constructor.
 */
package com.velrizo.gshare.share_media;

public class GShareBaseMedia {
    private String m_strMediaName;
    public String getMediaName(){
        return m_strMediaName;
    }

    public void setMediaName(String strMediaName){
        m_strMediaName = strMediaName;
    }
}
