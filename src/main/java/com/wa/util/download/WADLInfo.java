/*
 * One batch entry kept as plain public fields, which the download code and its callers read and
 * write directly. The copy constructor copies field by field, so the copy's state changes apart
 * from the original's, but Headers stays one array that both share.
 */
package com.wa.util.download;

import com.wa.util.http.WAHeader;

/**
 * One file of a WADownload batch: where it comes from, where it goes under the work folder, and
 * the state of its download.
 */
public class WADLInfo {
	public String url;
	/** Path under the work folder, such as "/res/b.png". */
	public String path;
	/** Title of the DownloadManager request. */
	public String name;
	public WAHeader[] Headers;
	public boolean overwrite;
	public long download_id;
	public int rate;
	public int downRetry;
	public int downReason;
	public int downStatus;
	public long file_size;
	public long down_size;

	public WADLInfo() {
	}

	public WADLInfo(WADLInfo info) {
		url = info.url;
		path = info.path;
		name = info.name;
		Headers = info.Headers;
		overwrite = info.overwrite;
		download_id = info.download_id;
		rate = info.rate;
		downRetry = info.downRetry;
		downReason = info.downReason;
		downStatus = info.downStatus;
		file_size = info.file_size;
		down_size = info.down_size;
	}
}
