/*
 * Carries a download's outcome: status, resulting path, whether the network was used, and error
 * details; toRESTObject maps it to a RESTObject, copying error fields only for ERROR.
 */
package com.melmero.reflective;

public class DownloadInfo {
	public DownloadFileTask.DownloadResult result;
	public String fileName;
	public boolean actuallyDownloaded;
	public String error;
	public boolean isNoConnection;
	public int responseCode;
	public boolean isInterrupted;
	
	/**
	 * responseCode stays 0 when no HTTP response was received.
	 */
	public boolean isNotFound() {
		return responseCode == 404;
	}
	
	public RESTObject toRESTObject() {
		RESTObject retVal = new RESTObject();
		if (result == DownloadFileTask.DownloadResult.SUCCESS) {
			retVal.setResult(RESTClient.RESTResult.SUCCESS);
		} else if (result == DownloadFileTask.DownloadResult.CANCEL) {
			retVal.setResult(RESTClient.RESTResult.CANCEL);
		} else {
			retVal.setResult(RESTClient.RESTResult.ERROR);
			retVal.setError(error);
			retVal.setNoConnection(isNoConnection);
			retVal.setInterrupted(isInterrupted);
			retVal.setResponseCode(responseCode);
		}
		return retVal;
	}
}
