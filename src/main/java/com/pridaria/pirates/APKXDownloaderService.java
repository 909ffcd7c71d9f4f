package com.pridaria.pirates;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's expansion-file download service. The library's DownloaderService does the work; the
 * app only names it in its manifest.
 */
public class APKXDownloaderService extends DownloaderService
{
}
