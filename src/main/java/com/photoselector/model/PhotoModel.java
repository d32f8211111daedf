package com.photoselector.model;

import java.io.Serializable;

/**
 * One picture, named by its path: a local file path from the device, a host-relative server path
 * or a full URL. It travels in intents as part of an ArrayList (extra "photos"), so it is
 * Serializable. Two models are equal when their paths are equal; the checked flag is only the
 * picker's tick and does not count.
 */
public class PhotoModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String originalPath;
    private boolean isChecked;

    public PhotoModel(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PhotoModel)) {
            return false;
        }
        PhotoModel other = (PhotoModel) o;
        return originalPath == null ? other.originalPath == null : originalPath.equals(other.originalPath);
    }

    @Override
    public int hashCode() {
        return originalPath == null ? 0 : originalPath.hashCode();
    }
}
