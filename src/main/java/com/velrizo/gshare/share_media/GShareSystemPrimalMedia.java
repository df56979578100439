/*
 * Base payload for system-level sharing: a MIME type fixed at construction, an optional
 * description and a growable list of file paths. Callers add paths one at a time. getMediaPaths
 * returns the list field itself, so callers' changes to it affect this object.
 */
package com.velrizo.gshare.share_media;

import java.util.ArrayList;
import java.util.List;

public class GShareSystemPrimalMedia extends GShareBaseMedia {
    private String m_strMediaType = null;
    private String m_strDescription = null;
    /**
     * Starts as an empty list and is never null; clearMediaPath empties it so the object can be
     * reused.
     */
    private List<String> m_listMediaPath = new ArrayList<String>();

    public GShareSystemPrimalMedia(String strMediaType){
        m_strMediaType = strMediaType;
    }

    public String getMediaType(){
        return m_strMediaType;
    }

    public String getDescription(){
        return m_strDescription;
    }

    public void setDescription(String strDescription){
        m_strDescription = strDescription;
    }

    public void addMediaPath(String strMediaPath){
        m_listMediaPath.add(strMediaPath);
    }

    public List<String> getMediaPaths(){
        return m_listMediaPath;
    }

    public void clearMediaPath(){
        m_listMediaPath.clear();
    }
}
