package com.lge.supersign.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;

import jcifs.context.SingletonContext;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SMBUtil {
	public static void main(String[] args) {

		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);
		
		String serverIP = null;
		String remotePath = null;
		String localPath = null;
		String userID = null;
		String userPW = null;

		// Each recognized flag takes the next argument as its value and advances i past it;
		// unknown arguments are skipped.
		for (int i = 0; i < args.length; i++)
			switch (args[i]) {
			case "-serverip":
				serverIP = args[++i];
				break;

			case "-remotepath":
				remotePath = args[++i];
				break;

			case "-localpath":
				localPath = args[++i];
				break;

			case "-userid":
				userID = args[++i];
				break;

			case "-userpw":
				userPW = args[++i];
				break;

			default:
				break;
			}

		// User ID and password are optional, so only these three values are checked.
		if (serverIP == null || remotePath == null || localPath == null) {
			System.out
					.println("usage: java -jar SMBUtil.jar -serverip <server_ip> -remotepath <remote_path> -localpath <local_path> -userid <user_id> -userpw <user_password>");
			return;
		}

		new SMBUtil().getSmbFileCopy(serverIP, userID, userPW, remotePath, localPath);
	}

	public void getSmbFileCopy(String serverIP, String userID, String userPW, String remotePath, String localPath) {
		try {
			String smbPath;
			if (remotePath.startsWith("/"))
				smbPath = "smb://" + serverIP + remotePath;
			else
				smbPath = "smb://" + serverIP + "/" + remotePath;
			
			SmbFile smbFile;
			
			if(userID != null && !"".equals(userID.trim())){
				// The domain is passed as an empty string.
				NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(SingletonContext.getInstance(), "", userID, userPW);
				smbFile = new SmbFile(smbPath, SingletonContext.getInstance().withCredentials(auth));
			}else{
				smbFile = new SmbFile(smbPath, SingletonContext.getInstance());
			}
	
			File file = new File(localPath);
			copySmbFileToFile(smbFile, file);
		} catch (MalformedURLException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void copySmbFileToFile(SmbFile smbFile, File file) {
		// 16 MiB, or 16,777,216 bytes, allocated on each call.
		final int bufferSize = 1024 * 1024 * 16;
		byte[] buf = new byte[bufferSize];

		InputStream is = null;
		OutputStream os = null;
		boolean copied = false;

		try {
			if (file.exists())
				file.delete();

			is = smbFile.getInputStream();
			// The remote stream is opened before the local file is created.
			file.createNewFile();
			os = new FileOutputStream(file);

			int len = 0;
			// The loop ends when read returns -1 at end of stream, or 0.
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			copied = true;

		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// copied is set only after the whole loop finishes, so any exception removes the
			// partially written local file.
			if (!copied)
				file.delete();
		}
	}
}
