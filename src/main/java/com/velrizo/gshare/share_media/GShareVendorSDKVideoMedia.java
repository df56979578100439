/*
 * Video payload for vendor SDK sharing, holding a video location, title, description and
 * thumbnail. The Weibo engine treats getVideoUrl as a local file path and rejects it when no
 * regular file exists there. It posts the description, or empty text when that is null, with the
 * video; it does not read the title or thumbnail.
 */
package com.velrizo.gshare.share_media;

import android.graphics.Bitmap;

public class GShareVendorSDKVideoMedia extends GShareBaseMedia {
    private String m_strVideoUrl;
    private String m_strTitle;
    private String m_strDescription;
    private Bitmap m_bmpThumb;

    public GShareVendorSDKVideoMedia(){
        setMediaName("视频");
    }

    public String getVideoUrl(){
        return m_strVideoUrl;
    }

    public void setVideoUrl(String strVideoUrl){
        m_strVideoUrl = strVideoUrl;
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
