/*
 * Plain-text share payload that holds the text to post and labels itself 文字.
 */
package com.velrizo.gshare.share_media;

public class GShareTextMedia extends GShareBaseMedia {
    private String m_strText;
    public GShareTextMedia(){
        setMediaName("文字");
    }
    public String getText(){
        return m_strText;
    }

    public void setText(String strText){
        m_strText = strText;
    }
}
