/*
 * Stand-in for javay.microedition.lcdui.MIDhack, outside code that cannot be had:
 * the MIDlet base class that XConnection extends. Nothing more than XConnection calls.
 */
package javay.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

public abstract class MIDhack extends MIDlet {
}
