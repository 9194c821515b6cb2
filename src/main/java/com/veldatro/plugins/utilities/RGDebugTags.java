package com.veldatro.plugins.utilities;

/**
 * Marks the plug-in classes that log through RGPluginsLog. Each class passes its own tag to the
 * log calls, so this interface holds no members.
 */
public interface RGDebugTags {
}
