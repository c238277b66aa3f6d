/*
 * Stand-in for the Egret native runtime's launcher interface (the game engine cannot be had here):
 * only the callback type that the app registers with the engine.
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    interface INativeInterface {
        void callback(String message);
    }
}
