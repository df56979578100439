/*
 * Image payload for vendor SDK sharing, carrying an in-memory Bitmap plus a title and description,
 * labelled 图片. The Weibo engine reads the Bitmap's byte count and dimensions to rescale it, so the
 * image must be set before sharing.
 */
package com.velrizo.gshare.share_media;

import android.graphics.Bitmap;

public class GShareVendorSDKImageMedia extends GShareBaseMedia {
    private Bitmap m_bmpImage;
    private String m_strTitle;
    private String m_strDescription;
    public GShareVendorSDKImageMedia(){
        setMediaName("图片");
    }

    public Bitmap getImage(){
        return m_bmpImage;
    }

    public void setImage(Bitmap bmpImage){
        m_bmpImage = bmpImage;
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
}
