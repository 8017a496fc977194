/*
 * A checked exception that carries no message or cause.
 */
package app.camera.error;

public final class CameraException extends Exception {
    public CameraException() {
        super();
    }
}
