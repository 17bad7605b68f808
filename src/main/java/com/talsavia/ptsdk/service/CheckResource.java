/*
 * Downloads resource packages for a package name and unpacks them under that package's /ptsdk/
 * directory in app data. detectResurce builds the request URL from the sign file's contents. The
 * async handler looks at the first three bytes to tell an encrypted zip, which is saved to disk
 * and opened with zip4j, from a plain zip, which is streamed entry by entry into .tmp files. When
 * the request is over, onFinish renames those .tmp files, rebuilds the event mapping table and
 * posts CALLGAME to the caller's Handler. mPackageName and mVary are stored on each call, so the
 * callbacks use the latest request's values.
 */
package com.talsavia.ptsdk.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.talsavia.ptsdk.core.EventMapper;
import com.talsavia.ptsdk.model.AppModel;
import com.talsavia.ptsdk.model.AsyncHttp;
import com.talsavia.ptsdk.utils.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.http.Header;

/**
 * 
 * 功能：资源检测类
 * 
 */
public class CheckResource {

	/**
	 * PATH + package name + PUTAOPATH is the working directory; SIGN is the name of the file read
	 * there.
	 */
	private final static String PUTAOPATH = "/ptsdk/";
	private final static String PATH = "/data/data/";  
	private final static String SIGN = "sign";
	/**
	 * What code posted to the caller's Handler; receivers recognise the message by this value.
	 */
	private final static int CALLGAME = 1688;
	private String mPackageName;
	private String mVary;

	/**
	 * Asks the server for resources using the stored sign. The reply is either a "ptg" encrypted
	 * zip or a plain zip, unpacked under /data/data/<package>/ptsdk/. onFinish then strips ".tmp"
	 * suffixes, reads the mapping table again and sends CALLGAME.
	 */
	public void detectResurce(String packageName, String vary,
			final Handler xHandler) {
		// A null vary becomes empty, so the URL and password builders get a string.
		if (vary == null)
			vary = "";
		mPackageName = packageName;
		mVary = vary;
		LogUtils.printSimpleLog("PUTAOGAME", PATH + mPackageName + PUTAOPATH
				+ SIGN);
		// readSign gives null when the sign file is missing or unreadable, and that value is
		// passed on as is.
		String md5 = readSign(PATH + mPackageName + PUTAOPATH + SIGN);
		String url = AppModel.getLayouting(packageName, vary, md5);
		String[] allowedContentTypes = new String[] { "Content-Type",
				"application/octet-stream" };
		LogUtils.printSimpleLog("PUTAOGAME", "PUTAOGAME " + url);

		AsyncHttpClient asyncHttp = AsyncHttp.current();
		asyncHttp.setTimeout(5000);
		asyncHttp.get(url, new BinaryHttpResponseHandler(allowedContentTypes) {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] byteData) {
				try {
					if (statusCode == 200) {
						// A body shorter than three bytes throws here, and the outer catch then
						// posts CALLGAME.
						byte[] magic = new byte[3];
						for (int i = 0; i < magic.length; i++) {
							magic[i] = byteData[i];
						}
						String ptgStr = new String(magic);
						// "ptg"头表示加密包，第4个字节用于生成解压密码
						if (ptgStr.equals("ptg")) {
							// The byte is signed, so values above 127 arrive negative: 0xC8 gives
							// -56.
							int count = byteData[3];
							String pwd = AppModel.getPackageNameVX(
									mPackageName,
									mVary, count);
							// The four header bytes are dropped: a 100-byte body leaves 96 bytes
							// of zip data.
							byte[] newByte = new byte[byteData.length - 4];
							for (int i = 0; i < newByte.length; i++) {
								newByte[i] = byteData[i + 4];
							}
							// The data is written to <package>/ptsdk/zip, and the parent directory
							// is made first so the stream can open.
							File file = new File(PATH + mPackageName
									+ PUTAOPATH + "zip");
							File parent = file.getParentFile();
							if (!parent.exists())
								parent.mkdirs();
							try {
								FileOutputStream fo = new FileOutputStream(
										file);
								fo.write(newByte);
								fo.flush();
								fo.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							// 解压缩文件，destPath是文件加压后存放的目录
							String destPath = PATH + mPackageName + PUTAOPATH;
							// unzip deletes the zip after extracting. The return skips the
							// CALLGAME below, leaving it to onFinish.
							unzip(file, destPath, pwd);
							return;
						} else {
							ByteArrayInputStream bis = new ByteArrayInputStream(
									byteData);
							ZipInputStream zipIn = new ZipInputStream(bis);
							File tmpFile;
							// 解压缩文件，destPath是文件加压后存放的目录
							String destPath = PATH + mPackageName + PUTAOPATH;
							FileOutputStream fileOut;
							byte[] buf = new byte[1024 * 4];
							int readedBytes;
							ZipEntry zipEntry;
							try {
								while ((zipEntry = zipIn.getNextEntry()) != null) {
									// Each entry gets a .tmp suffix, which renameFile removes in
									// onFinish.
									tmpFile = new File(destPath
											+ zipEntry.getName() + ".tmp");
									// Entries that resolve outside destPath are skipped rather
									// than written.
									if (!isInsideDir(new File(destPath), tmpFile)) {
										zipIn.closeEntry();
										continue;
									}
									if (!zipEntry.isDirectory()) {
										File parent = tmpFile.getParentFile();
										if (!parent.exists())
											parent.mkdirs();
										fileOut = new FileOutputStream(tmpFile);
										// ZipInputStream returns -1 at the end of the current
										// entry, so this copies one entry only.
										while ((readedBytes = zipIn.read(buf)) > 0) {
											fileOut.write(buf, 0, readedBytes);
										}
										fileOut.close();
									} else
										tmpFile.mkdirs();
									bis.close();
									zipIn.closeEntry();
								}
								// Returning here also leaves CALLGAME to onFinish.
								return;
							} catch (IOException e) {
								e.printStackTrace();
								return;
							}
						}
					}
					// Reached only for a status other than 200, since both 200 branches return.
					xHandler.sendEmptyMessage(CALLGAME);
				} catch (Exception e) {
					// Any exception, such as a ZipException from unzip or a short body, posts
					// CALLGAME here.
					xHandler.sendEmptyMessage(CALLGAME);
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
			}

			@Override
			public void onFinish() {
				renameFile(PATH + mPackageName + PUTAOPATH);
				// the game maps by the k.b the package brought
				EventMapper.getInstance().generateMappintTable();
				if (xHandler != null)
					xHandler.sendEmptyMessage(CALLGAME);
			}

		});
	}

	/**
	 * Opens the zip with zip4j and sets the password only if the archive is encrypted. Every entry
	 * name is checked before anything is written, then all entries go to dest and the zip is
	 * deleted. An entry that resolves outside dest, such as "../x", throws a ZipException before
	 * extraction starts. An invalid archive also throws, leaving the zip file on disk.
	 */
	public static void unzip(File zipFile, String dest, String passwd)
			throws ZipException {
		ZipFile zFile = new ZipFile(zipFile); // 首先创建ZipFile指向磁盘上的.zip文件
		zFile.setFileNameCharset("utf-8");
		if (!zFile.isValidZipFile()) { // 验证.zip文件是否合法，包括文件是否存在、是否为zip文件、是否被损坏等
			throw new ZipException("压缩文件不合法,可能被损坏.");
		}
		File destDir = new File(dest); // 解压目录
		if (destDir.isDirectory() && !destDir.exists()) {
			destDir.mkdir();
		}
		if (zFile.isEncrypted()) {
			zFile.setPassword(passwd.toCharArray()); // 设置密码
		}
		List headers = zFile.getFileHeaders();
		if (headers != null) {
			for (Object header : headers) {
				String entryName = ((FileHeader) header).getFileName();
				if (!isInsideDir(destDir, new File(destDir, entryName))) {
					throw new ZipException("压缩文件不合法: " + entryName);
				}
			}
		}
		zFile.extractAll(dest); // 将文件抽出到解压目录(解压)

		if (zipFile.exists()) {
			zipFile.delete(); // 删除压缩文件
		}
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The added separator
	 * stops a sibling such as /a/ptsdkX from matching the base /a/ptsdk. A path that cannot be
	 * resolved counts as outside.
	 */
	private static boolean isInsideDir(File baseDir, File target) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(basePath)
					|| targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Joins all lines with their line breaks dropped, so "ab\ncd" gives "abcd". An empty file
	 * gives "", and a missing or unreadable file gives null.
	 */
	private String readSign(String path) {
		String content = "";
		File readFile = new File(path);
		if (readFile.exists()) {
			try {
				InputStreamReader read = new InputStreamReader(
						new FileInputStream(readFile));
				BufferedReader reader = new BufferedReader(read);
				String line;
				while ((line = reader.readLine()) != null) {
					content += line;
				}
				read.close();
				return content;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The ".tmp" files in the directory and its subdirectories are renamed. Text from the last dot
	 * is cut: "a.xml.tmp" becomes "a.xml". A missing directory makes listFiles return null, and
	 * the catch absorbs that.
	 */
	private void renameFile(String dirPath) {
		File fileDir = new File(dirPath);
		File oldfile;
		File[] fileArray = fileDir.listFiles();
		try {
			for (int i = 0; i < fileArray.length; i++) {
				oldfile = fileArray[i];
				// Subdirectories are handled first; the directory's own name is then checked for
				// .tmp like any file.
				if (oldfile.isDirectory())
					renameFile(oldfile.getPath());
				String name = oldfile.getName();
				// contains, not endsWith, is tested, so "a.tmp.xml" would become "a.tmp".
				if (name.contains(".tmp")) {
					File newFile = new File(oldfile.getParent() + "/"
							+ name.substring(0, name.lastIndexOf(".")));
					oldfile.renameTo(newFile);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

	}

	/**
	 * 
	 * 功能：检验网络的连接情况 说明：用Context的为参数，判断网络的连接状态
	 * 
	 * @return 网络是否可用
	 */
	public boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo != null) {
				return networkInfo.isAvailable();
			}
		}
		return false;
	}
}
