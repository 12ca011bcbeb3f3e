// Stand-in for the LAME Java binding's channel modes (not served); LameEncoder hands them on to
// the served jump3r encoder.
package net.sourceforge.lame.mp3;

public enum MPEGMode {
   STEREO
}
