/*
 * Adds nothing to FileProvider; all behavior is inherited.
 */
package com.fenridor.yyf.plugin.browser;

import androidx.core.content.FileProvider;

public class ImageFileProvider extends FileProvider {
}
