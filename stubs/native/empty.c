/*
 * Stand-in for the game engine's native libraries (libv8.cr, libv8_libbase.cr, libv8_libplatform.cr,
 * libc++_shared, liblayaair) and the project's libyt. The build compiles this empty file once per
 * name so that System.loadLibrary succeeds; nothing calls into them here.
 */
