/*
 * Stand-in for the Egret native engine's launcher interface, which no registry serves: only the
 * callback type that the app registers for the game page's calls.
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer
{
    interface INativeInterface
    {
        void callback(String str);
    }
}
