package com.velrizo.gshare.share_media;

public class GShareSystemPrimalVideoMedia extends GShareSystemPrimalMedia {
    public GShareSystemPrimalVideoMedia() {
        super("video/*");
        setMediaName("视频");
    }
}
