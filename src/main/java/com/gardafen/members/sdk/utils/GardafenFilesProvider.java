/*
 * Exposes the library FileProvider under this SDK's own class name, adding no behaviour of its
 * own.
 */
package com.gardafen.members.sdk.utils;

import android.support.v4.content.FileProvider;

final public class GardafenFilesProvider extends FileProvider {
}
