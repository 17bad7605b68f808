/*
 * Sends a byte array or a file over TCP on port 18881 as a 4-byte length header followed by the
 * payload. The header is written with CharacterTranslator.intToByteBigEnd and read back with
 * byteToIntBigEnd. A MODE_SERVER instance binds the port in its constructor. receiveFile or
 * receiveBytes then accepts a single connection with a 2-second accept timeout and closes the
 * server socket on its normal paths, so each server instance serves one receive. The static mStop
 * flag lets another thread abort receiveFile between reads.
 */
package com.talsavia.ptsdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class FileTransfer {
    private static final int PORT = 18881;
    private static final String TAG = "FileTransfer";
	public static final int TARGET_BYTE = 1;
	public static final int TARGET_FILE = 2;
	public static final int MODE_SERVER = 1;
	public static final int MODE_CLIENT = 2;
	/**
	 * Shared by all instances and reset to false at the start of receiveFile, so it must be set
	 * while a receive is running. It is checked only after a read returns.
	 */
	public static boolean mStop = false;
        private ServerSocket mServerSocket;
	/**
	 * Set only in MODE_SERVER. With any other mode it stays false, and both receive methods return
	 * false or null at once.
	 */
	private boolean mBinded = false;
            
	public FileTransfer(int mode){
		if(mode == MODE_SERVER){
			mBinded = bind();
		}
	}
	

    private boolean bind(){
    	boolean res = true;
    	try {
			mServerSocket = new ServerSocket();
			// Reuse-address lets a new server instance bind 18881 again right after the previous
			// instance closed its socket.
			mServerSocket.setReuseAddress(true);
			mServerSocket.bind(new InetSocketAddress(PORT));
		} catch (IOException e) {
			e.printStackTrace();
			res = false;
		}
		return res;
    }
    /**
     * 创建serverSocket 接收文件
     * @param savePath 文件存储的绝对路径
     */
    public boolean receiveFile(String savePath){
		mStop = false;
        if(!mBinded){
            return false;
        }

        Socket clientSocket = null;
        try {
        	// With the 2000 ms timeout, accept throws when no sender connects in time; that path
        	// closes the server socket and returns false.
        	mServerSocket.setSoTimeout(2000);
            clientSocket = mServerSocket.accept();
        	
        } catch (IOException e) {
			e.printStackTrace();
			try {
				mServerSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
        byte[] buffer = new byte[1024 * 10];
        InputStream inputStream = null;
		try {
			inputStream = clientSocket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				clientSocket.close();
				mServerSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
        FileOutputStream fileOutputStream = null;
        try {
            // The first read carries the 4-byte length header and possibly the first chunk of file
            // data, which is written from offset 4.
            int readLen = inputStream.read(buffer);
            long fileSize = CharacterTranslator.byteToIntBigEnd(buffer, 0);

            LogUtils.printSimpleLog(TAG,"File size:" + fileSize);
            // A zero header means an empty or absent file; sendFile with a null path sends exactly
            // this. The result is false and no file is created.
            if (fileSize == 0) {
                    inputStream.close();
                    clientSocket.close();
                    mServerSocket.close();
                    return false;
            }
            fileOutputStream = new FileOutputStream(savePath);
            if(readLen > 4){
                fileOutputStream.write(buffer, 4, readLen - 4);
            }
            // Reads until the sender closes the connection, writing each chunk as it arrives.
            while ((readLen = inputStream.read(buffer)) != -1) {
            	if(mStop){
            		fileOutputStream.close();
                    fileOutputStream.close();
                    inputStream.close();
                    clientSocket.close();
                    mServerSocket.close();
            		LogUtils.printSimpleLog(TAG, "Failed to receive file: " + savePath + ", Maybe network is invalid");
            		return false;
            	}
                LogUtils.printSimpleLog(TAG,"Read size:" + readLen);
                fileOutputStream.write(buffer, 0, readLen);
            }
            fileOutputStream.close();
            inputStream.close();
            clientSocket.close();
            mServerSocket.close();
            LogUtils.printSimpleLog(TAG, "File received: " + savePath);
            // false when the sender closed before the announced size
            return new File(savePath).length() == fileSize;
        } catch (IOException e) {
        	e.printStackTrace();
            try {
            	inputStream.close();
                clientSocket.close();
                mServerSocket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }
    
    public byte[] receiveBytes() {
        if(!mBinded){
            return null;
        }

        Socket clientSocket = null;
        try {
        	mServerSocket.setSoTimeout(2000);
             clientSocket = mServerSocket.accept();
        } catch (IOException e) {
			e.printStackTrace();
			try {
				mServerSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}
        InputStream inputStream = null;
		try {
			inputStream = clientSocket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				clientSocket.close();
				mServerSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}

        try {
            byte[] lenBytes = new byte[4];
            inputStream.read(lenBytes);
            long fileSize = CharacterTranslator.byteToIntBigEnd(lenBytes, 0);
            LogUtils.printSimpleLog(TAG,"Data size:" + fileSize);
            // Rejects a negative announced length before it is used as an array capacity.
            if (fileSize < 0 || fileSize > Integer.MAX_VALUE) {
                inputStream.close();
                clientSocket.close();
                mServerSocket.close();
                LogUtils.printErrorLog(TAG, "Receive Error!");
                return null;
            }
         
            byte[] buffer = new byte[1024 * 10];
            // Initial capacity is capped at the 10240-byte buffer size, so an announced size of
            // 1,000,000 starts at 10240 bytes and grows only as data actually arrives.
            ByteArrayOutputStream received = new ByteArrayOutputStream((int) Math.min(fileSize, buffer.length));
            long totalReadLen = 0;
            while (totalReadLen < fileSize) {
                // Never asks for more than the bytes still owed. For a size of 25000, the reads
                // request at most 10240, 10240 and then 4520 bytes, so nothing after the payload
                // is consumed.
                int readLen = inputStream.read(buffer, 0, (int) Math.min(buffer.length, fileSize - totalReadLen));
                // End of stream before the announced length is turned into an IOException so the
                // catch block closes both sockets and returns null.
                if (readLen == -1) {
                     throw new IOException("Closed after " + totalReadLen + " of " + fileSize + " bytes");
                }
                received.write(buffer, 0, readLen);
                totalReadLen += readLen;
            }
            byte[] inputData = received.toByteArray();
            inputStream.close();
            clientSocket.close();
            mServerSocket.close();
            LogUtils.printSimpleLog(TAG,"Received data: " + inputData.length);
            return inputData;
        } catch (IOException e) {
        	e.printStackTrace();
            try {
                 clientSocket.close();
                 mServerSocket.close();
            } catch (IOException e1) {
                 e1.printStackTrace();
            }
            LogUtils.printErrorLog(TAG, "Receive Error!");
        }
        return null;
   }
    
    /**
     * Sends only the first len bytes of data, preceded by len as the header, so len must not
     * exceed data.length.
     */
    public boolean sendBytes(InetAddress toIp, byte[] data, int len) {
        boolean res = false;
        Socket socket = new Socket();
        try {
        	socket.connect(new InetSocketAddress(toIp, PORT));
        } catch (IOException e) {
			e.printStackTrace();
			return false;
		}
        byte[] lenByte = new byte[4];
        CharacterTranslator.intToByteBigEnd(len, lenByte, 0);
        OutputStream os = null;
		try {
			os = socket.getOutputStream();
			os.write(lenByte, 0, 4);
			os.write(data, 0, len);
			os.close();
			socket.close();
			// res becomes true only after both writes and the socket close complete without an
			// IOException.
			res = true;LogUtils.printSimpleLog(TAG,"Sent data: " + len);
			
			} catch (IOException e) {
				e.printStackTrace();
			}
        return res;
   }
    
    
    /**
     * A null filePath sends a zero-length header and no body, which the receiving side treats as
     * failure.
     */
    public boolean sendFile(InetAddress toIp, String filePath){
        int fileSize = 0;
        if(filePath != null){
            // The file length is cast to int for the 4-byte header.
            fileSize = (int)(new File(filePath).length());
        }
        Socket socket = new Socket();
        try {
			socket.connect(new InetSocketAddress(toIp, PORT));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
        byte[] buffer = new byte[1024 * 10];
        // The header uses the first 4 bytes of the same buffer that later holds file chunks. It is
        // sent before the buffer is reused.
        CharacterTranslator.intToByteBigEnd(fileSize, buffer, 0);
        OutputStream os = null;
		try {
			os = socket.getOutputStream();
			os.write(buffer, 0, 4);
			
	        if(filePath != null){
	            FileInputStream fis = new FileInputStream(new File(filePath));
	            int readLen;
	            // Copies the file in chunks of up to 10240 bytes until read reports end of file.
	            while((readLen = fis.read(buffer)) > 0){
	                os.write(buffer, 0, readLen);
	            }
	            fis.close();
	        }
	        os.close();
	        socket.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
		
        LogUtils.printSimpleLog(TAG, "Sent file: " + filePath);
        return true;
    }
	
	
}
