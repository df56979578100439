/*
 * Adds nothing to FileProvider; all behavior comes from the support library class.
 */
package com.velrizo.gshare;

import android.support.v4.content.FileProvider;

public class GShareProvider extends FileProvider {
}
