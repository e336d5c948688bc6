/*
 * Wraps Image.createImage so a missing or unreadable image resource gives null instead of an
 * exception.
 */
package ui;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

    /** The image resource of that name, or null when it is missing. */
    public Image load(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }
}
