/*
 * Serializable description of picked media: its Uri, two paths, and video and camera flags, with
 * no accessors.
 */
package com.melmera.opinionapp.entity;

import android.net.Uri;

import java.io.Serializable;

public class MediaUpload implements Serializable {

    private Uri uri;
    private String outputPath;
    private String path;
    private boolean isVideo;
    private boolean isFromCamera;
}
