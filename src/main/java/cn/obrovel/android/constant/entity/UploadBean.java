package cn.obrovel.android.constant.entity;

/**
 * One file part of a multipart upload: the form field name, the file name sent, its MIME type
 * and the local path it is read from.
 */
public class UploadBean {
	private String name;
	private String filename;
	private String type;
	private String filePath;

	/**
	 * All four values are kept as given, null included. Nothing here checks that filePath exists.
	 */
	public UploadBean(String name, String filename, String type, String filePath) {
		this.name = name;
		this.filename = filename;
		this.type = type;
		this.filePath = filePath;
	}

	public String getName() {
		return name;
	}

	public String getFilename() {
		return filename;
	}

	public String getType() {
		return type;
	}

	public String getFilePath() {
		return filePath;
	}
}
