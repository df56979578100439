/*
 * Audio payload for vendor SDK sharing, holding a music URL, title, description and thumbnail
 * Bitmap, labelled 音频. Every field starts null and changes only through its setter. The Weibo
 * engine shown here has no branch for this type and answers it with the unsupported-media error.
 */
package com.velrizo.gshare.share_media;

import android.graphics.Bitmap;

public class GShareVendorSDKMusicMedia extends GShareBaseMedia {
    private String m_strMusicUrl;
    private String m_strTitle;
    private String m_strDescription;
    private Bitmap m_bmpThumb;

    public GShareVendorSDKMusicMedia(){
        setMediaName("音频");
    }

    public String getMusicUrl(){
        return m_strMusicUrl;
    }

    public void setMusicUrl(String strMusicUrl){
        m_strMusicUrl = strMusicUrl;
    }

    public String getTitle(){
        return m_strTitle;
    }

    public void setTitle(String strTitle){
        m_strTitle = strTitle;
    }

    public String getDescription(){
        return m_strDescription;
    }

    public void setDescription(String strDescription){
        m_strDescription = strDescription;
    }

    public Bitmap getThumb(){
        return m_bmpThumb;
    }

    public void setThumb(Bitmap bmpThumb){
        m_bmpThumb = bmpThumb;
    }
}
