/*
 * Hands ImageReader callbacks to their consumer: kind 2 passes the reader to
 * ScreenProjector.sendFrame. Any other kind treats the owner as a ScreenShot and processes an
 * image only while its runningFlag is nonzero, then releases the shot.
 */
package projection;

import android.media.Image;
import android.media.ImageReader;

import app.capture.ScreenShot;

/** Takes the images of an ImageReader: kind 1 one image for a ScreenShot, kind 2 every frame of the JPG projection. */
public final class ImageListener implements ImageReader.OnImageAvailableListener {
    public final int kind;
    public final Object owner;

    public ImageListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        if (kind == 2) {
            ((ScreenProjector) owner).sendFrame(reader);
            return;
        }
        ScreenShot shot = (ScreenShot) owner;
        // The flag check and the processing run under frameLock, so two callbacks cannot process
        // images for the same shot at once.
        synchronized (shot.frameLock) {
            if (shot.runningFlag[0] == 0) {
                return;
            }
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            try {
                ScreenShot.processImage(shot, image);
            } catch (Exception e) {
                shot.logger.error("process image:", e);
            } finally {
                // The image is closed and ScreenShot.release runs even when processing threw.
                image.close();
                ScreenShot.release(shot);
            }
        }
    }
}
