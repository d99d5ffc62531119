/*
 * Subclasses FileProvider with no changes, so it serves files exactly as FileProvider does.
 */
package com.cyterio.instagramshare;

import androidx.core.content.FileProvider;

public class InstagramFileProvider extends FileProvider {
}
