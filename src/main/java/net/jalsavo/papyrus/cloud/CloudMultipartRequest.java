/*
 * Builds a multipart/form-data body from up to two parts: an optional binary file, and the JSON of
 * the request parameters. Each part is wrapped in delimiters that use one fixed boundary string.
 * getBodyData appends the pieces in order through DataUtils.appendData, and getContentType puts
 * the same boundary in the header, so the two must stay in step. Subclasses fill mBinaryData and
 * may override the file name, part name and content type.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.papyrus.basekit.DataUtils;

public class CloudMultipartRequest extends CloudDataRequest {

	/**
	 * Raw file bytes; when null, the file part is left out entirely.
	 */
	protected byte[] mBinaryData;
	protected String mBinaryFileName;



	@Override
	public byte[] getBodyData() {

		byte[] bodyData = new byte[0];

		// Example layout with both parts: "--B", the file part headers, a blank line, the bytes
		// and CRLF, then the same for the JSON part, and finally "--B--". An exception inside a
		// block stops that part midway and keeps whatever was already appended.
		if (mBinaryData != null) {
			try {
				bodyData = DataUtils.appendData(bodyData, getDataForStartBoundary());
				bodyData = DataUtils.appendData(bodyData, getDataForBoundaryName(getBinaryParamKey(), getBinaryFilename()));
				bodyData = DataUtils.appendData(bodyData, getDataForBoundaryContentType(getBinaryContentType()));
				bodyData = DataUtils.appendData(bodyData, mBinaryData);
				bodyData = DataUtils.appendData(bodyData, getDataForEndBoundary());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// mParams also holds app_id once setAppID is given one, so this part appears whenever an
		// app ID is set. With no file and no params, the body is only the closing delimiter.
		if (mParams.size() > 0) {
			try {
				bodyData = DataUtils.appendData(bodyData, getDataForStartBoundary());
				bodyData = DataUtils.appendData(bodyData, getDataForBoundaryName("json"));
				bodyData = DataUtils.appendData(bodyData, getDataForBoundaryContentType("application/json"));
				bodyData = DataUtils.appendData(bodyData, super.getBodyData());
				bodyData = DataUtils.appendData(bodyData, getDataForEndBoundary());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			bodyData = DataUtils.appendData(bodyData, getDataForEndBody());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bodyData;
	}

	@Override
	public String getContentType() {
		// The header names the bare boundary; the body delimiters prefix it with two dashes.
		return String.format("multipart/form-data; boundary=%s", getBoundaryKey());
	}




	private byte[] getDataForStartBoundary() throws Exception {
		String string = String.format("--%s\r\n", getBoundaryKey());
		byte[] data = string.getBytes("UTF-8");
		return data;
	}

	private byte[] getDataForEndBoundary() throws Exception {
		String string = "\r\n";
		byte[] data = string.getBytes("UTF-8");
		return data;
	}

	private byte[] getDataForEndBody() throws Exception {
		String string = String.format("--%s--\r\n", getBoundaryKey());
		byte[] data = string.getBytes("UTF-8");
		return data;
	}

	private byte[] getDataForBoundaryName(String key) throws Exception {
		String string = String.format("Content-Disposition: form-data; name=\"%s\"\r\n", key);
		byte[] data = string.getBytes("UTF-8");
		return data;
	}

	private byte[] getDataForBoundaryName(String key, String filename) throws Exception {
		String string = String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n", key, filename);
		byte[] data = string.getBytes("UTF-8");
		return data;
	}

	private byte[] getDataForBoundaryContentType(String contentType) throws Exception {
		// The blank line ends the part headers, so the bytes that follow form the part content.
		String string = String.format("Content-Type: %s\r\n\r\n", contentType);
		byte[] data = string.getBytes("UTF-8");
		return data;
	}



	/**
	 * Falls back to a fixed name when none was set.
	 */
	protected String getBinaryFilename() {
		if (mBinaryFileName != null)
			return mBinaryFileName;
		else
			return "image.jpg";
	}

	protected String getBinaryContentType() {
		return "application/octet-stream";
	}

	protected String getBinaryParamKey() {
		return "file";
	}

	/**
	 * This string must not occur inside any part's data, since the receiver splits the body on it.
	 */
	protected String getBoundaryKey() {
		return "----WebKitFormBoundaryvEItoOVs9VIZLnOG";
	}

}
