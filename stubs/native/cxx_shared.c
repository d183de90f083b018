/*
 * Stand-in for the shared C++ runtime "c++_shared" that NativeWrapper loads before the VNC
 * library. The VNC stand-in is plain C and needs nothing from it; it only has to be found.
 */
int cxx_shared_stand_in;
