/*
 * Pairs a bundle's version code with the URL of its file.
 */
package com.tordarel.s5proxy

class BundleVersion(val versionCode: Int, val fileUrl: String);
