// Stand-in for the camera view's option types that CameraController sets (the camera device can't
// be had here): the values it names.
package h

/** Audio. */
enum class a_2 { OFF }

/** Engine. */
enum class c_2 { CAMERA2 }

/** Facing. */
enum class d_2 { BACK }

/** Flash; TORCH keeps the light on. */
enum class e_2 { OFF, TORCH }

/** Grid. */
enum class f_2 { OFF }

/** Mode. */
enum class h_2 { PICTURE }

/** Preview. */
enum class j_2 { GL_SURFACE }
