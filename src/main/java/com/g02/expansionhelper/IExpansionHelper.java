/*
 * Contract for reading files out of an OBB expansion archive and reaching its downloader.
 */
package com.g02.expansionhelper;

import java.io.InputStream;

public interface IExpansionHelper {
    InputStream getOBBInputStream(String fileName);

	SampleDownloader getOBBDownloader();
}
