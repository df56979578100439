/*
 * Web page payload holding a target URL, title, description and thumbnail Bitmap, labelled 网页. The
 * Weibo engine maps these onto a WebpageObject, using the URL as the action link and turning the
 * thumbnail into bytes at quality 85 through GShareBitmapUtils.
 */
package com.velrizo.gshare.share_media;

import android.graphics.Bitmap;

public class GShareWebMedia extends GShareBaseMedia {
    private String m_strWebPageUrl;
    private String m_strTitle;
    private String m_strDescription;
    private Bitmap m_bmpThumb;

    public GShareWebMedia(){
        setMediaName("网页");
    }

    public String getWebPageUrl(){
        return m_strWebPageUrl;
    }

    public void setWebPageUrl(String strWebPageUrl){
        m_strWebPageUrl = strWebPageUrl;
    }

    public String getTitle(){
        return m_strTitle;
    }

    public void setTitle(String title){
        m_strTitle = title;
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
