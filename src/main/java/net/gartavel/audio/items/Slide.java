/*
 * A plain data holder with a getter and a setter for each of its four fields and no checks, so any
 * field stays null until it is set.
 */
package net.gartavel.audio.items;

import java.io.File;

/**
 * One page of a slide film: its "n/total" label, image, optional sound and caption.
 */
public class Slide {
    private String page;
    private File imageFile;
    /**
     * Stays null for a page without sound.
     */
    private File audio;
    private String description;

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public File getImageFile() {
        return imageFile;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    public File getAudio() {
        return audio;
    }

    public void setAudio(File audio) {
        this.audio = audio;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
