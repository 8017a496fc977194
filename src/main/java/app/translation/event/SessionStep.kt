package app.translation.event

/**
 * The steps CameraActivity takes when the screen opens: ask for the camera permission, check the
 * environment (free disk space), then show the preview.
 */
enum class SessionStep {
    START_REQUEST_PERMISSION,
    CHECK_EVN,
    PREVIEW
}
