/*
 * Downloads a URL to a file and can resume an interrupted download. Data goes to a side file, the
 * target path plus ".download". Behind the data of each chunk sits a 20-byte tail: a 4-byte
 * marker, the total size and the written size, both as big-endian longs. On a later run this tail
 * shows whether the file can be resumed, and from which offset. perform resolves the paths,
 * deletes the target and any side file whose tail fails the check, sends a GET with a Range header
 * from the resume offset, checks the size in the response, then streams chunks to the side file.
 * endDownload strips the tail and renames the side file once the counts match, and results and
 * whole-percent progress go to native code or the Delegate.
 */
package com.nb.lib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class HttpDownloadTask extends HttpTask {
	private static final long serialVersionUID = 1;

	/**
	 * Marker bytes that must open the tail for a side file to count as resumable.
	 */
	protected static byte[] VerifyCode 		= new byte[] {98, 111, 121, 105};
	/**
	 * 4 marker bytes plus two 8-byte longs, for the total and written counts, make 20.
	 */
	protected static int FileTailLength 	= 20;
	
	protected Delegate m_delegate;
	
	protected String m_filePath 			= "";
	protected String m_fileName				= "";
	protected String m_midFileName			= "";
	protected String m_midFilePath			= "";
	protected long	 m_totalBytes 			= 0;
	/**
	 * Body bytes already in the side file; this is also the file offset for the next chunk and the
	 * start of the Range header.
	 */
	protected long 	 m_writedBytes 			= 0;
	/**
	 * Last percent sent to the handler; caculProcess sends a message only when it changes.
	 */
	protected int	 m_curProcess			= 0;
	/**
	 * Stops initNamesAndPaths from appending ".download" again when perform reruns for a candidate
	 * host.
	 */
	protected boolean m_isPathInit			= false;
	protected RandomAccessFile m_midFile 	= null;
	
	// jni interface
	public static HttpDownloadTask createForJni(String filePath) {
		HttpDownloadTask jniTask = new HttpDownloadTask();
		jniTask.setSavePath(filePath);
		jniTask.setIsForJni(true);
		return jniTask;
	}
	
	public String getSavePath() {
		return m_filePath;
	}
	
	public void setSavePath(String filePath) {
		m_filePath = filePath;
	}
	
	public String getFileName() {
		return m_fileName;
	}
	
	public void setDelegate(Delegate delegate) {
		m_delegate = delegate;
	}

	@Override
	public void perform() {
		m_usingCandidate = false;
		// Returns false only for a null path; perform then skips the network and finishes with the
		// error it recorded.
		if (initNamesAndPaths()) {
			// Must run before the Range header is built, because isMidFile loads m_writedBytes and
			// m_totalBytes from a resumable tail. For example, 5000 written bytes give
			// "bytes=5000-", while a fresh start gives "bytes=0-".
			clearInterferenceFile();
			JavaHttp javaHttp = getJavaHttp();
			HttpRequest request = getRequest();
			request.setHttpMethod("GET");
			request.setHttpHeader("Range", "bytes=" + m_writedBytes + "-");
			while (true) {
				if (!javaHttp.startRequest()) {
					break;
				}
				if (!javaHttp.queryResponse()) {
					String candidate = m_request.getCandidateHost();
					if (m_error != null && candidate != null && !candidate.isEmpty()) {
						String url = m_request.getCurrentURL();
						if (url == null) {
							url = m_request.getURL();
						}
						String prefix = "https://";
						if (url.indexOf(prefix) != 0) {
							prefix = "http://";
						}
						if (prefix.length() != url.indexOf(candidate)) {
							m_usingCandidate = true;
						}
					}
					break;
				}
				if (adjustFilesizeFromResponse()) {
					readData(javaHttp);
				}
				break;
			}
			// Disconnects before the side file is closed below, on success and failure alike.
			javaHttp.disconnect();
		}
		try {
			if (m_midFile != null) {
				m_midFile.close();
			}
		} catch (IOException e) {
			recordHttpError(e);
		}

		if (m_usingCandidate) {
			performCandidate();
		} else {
			getHandler().sendFinishMsg(this);
		}
	}

	protected void performCandidate() {
		String candidate = m_request.getCandidateHost();
		String url = m_request.getURL();

        String prefix = "https://";
        if (url.indexOf(prefix) != 0) {
            prefix = "http://";
        }

        int start = url.indexOf("/", prefix.length());
        String newUrl = prefix + candidate;
        if (-1 != start) {
            newUrl += url.substring(start);
        }

        m_request.setCurrentURL(newUrl);
        m_error = null;
        m_request.nextCandidate();
        perform();
	}

	/**
	 * The buffer has 20 spare bytes after the 8192 read bytes so the tail fits. Each write puts
	 * the data and the tail at the old offset, and the next chunk seeks to the new m_writedBytes,
	 * over the old tail. Example: the first 8192-byte chunk writes 8212 bytes at offset 0, and the
	 * second is written from offset 8192.
	 */
	public void readData(JavaHttp javaHttp) {
		final int bufSize = 8192;
		byte [] buffer = new byte[FileTailLength + bufSize];
		while (true) {
			int readBytes = javaHttp.readData(buffer, bufSize);
			if (readBytes > 0) {
				try {
					if (m_midFile == null) {
						// Mode "rw" keeps existing contents, so a resumed download continues after
						// the bytes already kept.
						m_midFile = new RandomAccessFile(m_midFilePath, "rw");
					}
					m_midFile.seek(m_writedBytes);
					// The count is raised before appendTail, so the tail records this chunk too.
					m_writedBytes += readBytes;
					appendTail(buffer, readBytes);
					m_midFile.write(buffer, 0, readBytes + FileTailLength);
					caculProcess();
				} catch (FileNotFoundException e) {
					recordHttpError(e);
					break;
				} catch (IOException e) {
					recordHttpError(e);
					break;
				}
			} else {
				// A read of zero or fewer bytes ends the stream; endDownload then decides between
				// completion and an early disconnect.
				endDownload();
				break;
			}
		}
	}
	
	protected boolean initNamesAndPaths() {
		if (m_filePath == null) {
			recordHttpError(-1, "File path is null");
			return false;
		}
		
		if (m_isPathInit) {
			return true;
		}
		
		// Backslashes become slashes first, so "dir\a.zip" yields the file name "a.zip" and the
		// side path "dir/a.zip.download". With no slash, m_fileName stays empty.
		m_filePath = m_filePath.replace("\\", "/");
		int splitIndex = m_filePath.lastIndexOf("/");
		if (-1 != splitIndex) {
			m_fileName = m_filePath.substring(splitIndex + 1);
		}
		
		m_midFileName += m_fileName + ".download";
		m_midFilePath += m_filePath + ".download";
		m_isPathInit = true;
		return true;
	}
	
	protected void clearInterferenceFile() {
		if (m_filePath == null) {
			return;
		}
		File file = new File(m_filePath);
		if (file.exists()) {
			file.delete();
		}
		// The target is deleted whenever it exists; the side file survives only if isMidFile
		// accepts it as resumable.
		if (!isMidFile(m_midFilePath)) {
			file = new File(m_midFilePath);
			if (file.exists()) {
				file.delete();
			}
		}
	}
	
	/**
	 * A file passes only when it holds at least 20 bytes, its tail opens with the marker, written
	 * is below total, and written equals the file length minus 20. Example: length 8212 with
	 * written 8192 and total 10000 passes. A failing check resets both counts to 0, and a missing
	 * or unreadable file returns false through the IOException.
	 */
	protected boolean isMidFile(String filePath) {
		boolean isMidFile = false;
		try {
			RandomAccessFile random = new RandomAccessFile(filePath, "r");
			long length = random.length();
			isMidFile = length >= FileTailLength;
			if (isMidFile) {
				random.seek(length - FileTailLength);
				byte tail[] = new byte[FileTailLength];
				random.read(tail);
				isMidFile = hasVerifyCode(tail);
				if (isMidFile) {
					m_totalBytes = getTotalBytes(tail);
					m_writedBytes = getWritedBytes(tail);
					isMidFile = m_writedBytes < m_totalBytes;
					if (isMidFile) {
						isMidFile = m_writedBytes == length - FileTailLength;
					}
				}
			}
			if (!isMidFile) {
				m_totalBytes = 0;
				m_writedBytes = 0;
			}
			random.close();
		} catch (IOException e) {
			isMidFile = false;
		}
		
		return isMidFile;
	}
	
	protected boolean hasVerifyCode(byte[] tail) {
		// Wraps only the first 4 tail bytes; ByteBuffer.equals compares the remaining bytes, so
		// this is a marker comparison.
		ByteBuffer target = ByteBuffer.wrap(tail, 0, VerifyCode.length);
		ByteBuffer origin = ByteBuffer.wrap(VerifyCode);
		return target.equals(origin);
	}
	
	protected long getTotalBytes(byte[] tail) {
		// The total sits at tail offset 4, read big-endian as ByteBuffer's default order.
		return ByteBuffer.wrap(tail, VerifyCode.length, 8).getLong();
	}
	
	protected long getWritedBytes(byte[] tail) {
		// The written count sits at tail offset 12, right after the total.
		return ByteBuffer.wrap(tail, VerifyCode.length + 8, 8).getLong();
	}
	
	/**
	 * Writes 20 bytes starting at pos, so the array needs that much room after the data.
	 */
	protected void appendTail(byte [] bytes, int pos) {
		System.arraycopy(VerifyCode, 0, bytes, pos, VerifyCode.length);
		ByteBuffer total = ByteBuffer.allocate(8);
		total.putLong(m_totalBytes);
		System.arraycopy(total.array(), 0, bytes, pos + VerifyCode.length, 8);
		
		ByteBuffer writed = ByteBuffer.allocate(8);
		writed.putLong(m_writedBytes);
		System.arraycopy(writed.array(), 0, bytes, pos + VerifyCode.length + 8, 8);
	}
	
	protected boolean adjustFilesizeFromResponse() {
		HttpResponse response = getResponse();
		int statusCode = response.getStatusCode();
		String errorDesc = null;
		int errorCode = -1;
		boolean success = false;

        while (true) {

            if (statusCode != 200 && statusCode != 206) {
                errorDesc = response.getDescription();
                errorCode = statusCode;
                // The side file is deleted so its stale data is not offered as resumable on a
                // later attempt.
                if (statusCode == 416) { // HTTP/1.1 416 Requested Range Not Satisfiable
                    File midFile = new File(m_midFilePath);
                    if (midFile.exists()) {
                        midFile.delete();
                    }
                }
                break;
            }

            long totalBytes = 0;
            if (statusCode == 206) { // part ok
                String range = response.getHttpHeader("Content-Range");
                if (range == null) {
                    errorDesc = "Content-Range is null";
                    break;
                }

                // Takes the total from the part after "/", as in "bytes 100-199/5000". A part that
                // is not a number, such as "*", ends in an error.
                String[] secs = range.split("/");
                if (secs.length != 2) {
                    errorDesc = "Content-Range is null";
                    break;
                }

                try {
                    totalBytes = Long.parseLong(secs[1]);
                } catch (NumberFormatException e) {
                    errorDesc = "Content-Range is invalid";
                    break;
                }
            } else {
                // A 200 answer takes its size from Content-Length; a missing, empty or non-numeric
                // value ends in an error.
                String contentLen = response.getHttpHeader("Content-Length");
                if (contentLen != null && !contentLen.equals("")) {
                    try {
                        totalBytes = Long.parseLong(contentLen);
                    } catch (NumberFormatException e) {
                        errorDesc = "Content-Length is invalid";
                        break;
                    }
                } else {
                    errorDesc = "Content-Length is null";
                    break;
                }
            }

            // A 200 answer carries the whole body, and a different total size means the local
            // partial data no longer matches: either way it is dropped and writing starts at zero.
            if (totalBytes != m_totalBytes || statusCode == 200) {
                File midFile = new File(m_midFilePath);
                if (midFile.exists()) {
                    m_writedBytes = 0;
                    midFile.delete();
                    // A 206 part starts past zero, so this attempt fails and the next starts over.
                    if (statusCode == 206) {
                        errorDesc = "File size changed";
                        break;
                    }
                }
                // Takes the server's size, so the following tails and progress are measured
                // against it.
                m_totalBytes = totalBytes;
            }

            success = true;
            // Sends the starting percent, such as 50 for a resume at 5000 of 10000 bytes.
            caculProcess();
            break;
        }
		
		if (!success) {
			recordHttpError(errorCode, errorDesc);
		}
		return success;
	}
	
	/**
	 * On a full count, setLength cuts the 20-byte tail, so a file with 10000 data bytes shrinks
	 * from 10020 to 10000, and the side file is then renamed to the target. A short count records
	 * "Server disconnect" and leaves the side file with its tail for a later resume.
	 */
	protected void endDownload() {
		try {
			if (m_writedBytes == m_totalBytes) {
				if (m_midFile != null) {
					m_midFile.setLength(m_totalBytes);
					m_midFile.close();
				}
				
				File midFile = new File(m_midFilePath);
				File newFile = new File(m_filePath);
				if (!midFile.renameTo(newFile)) {
					recordHttpError(-1, "File rename failed");
				}
			} else {
				recordHttpError(-1, "Server disconnect");
			}
		} catch (IOException e) {
			recordHttpError(e);
		}
	}
	
	protected void caculProcess() {
		synchronized (this) {
			// Double division gives whole percents, for example 2500 of 10000 gives 25; with both
			// counts at zero the result is NaN, which casts to 0.
			int curProcess = (int)((double) m_writedBytes / m_totalBytes * 100);
			if (curProcess != m_curProcess) {
				m_curProcess = curProcess;
				getHandler().sendProgressMsg(this, m_writedBytes, m_totalBytes);
			}
		}
	}

	@Override
	public void didCancel() {
		synchronized (this) {
			// After a cancel, both didTaskFinish and didProgress find no receiver and do nothing.
			m_delegate = null;
			m_isForJni = false;
		}
	}

	@Override
	public void didTaskFinish() {
		synchronized (this) {
			if (m_isForJni) {
				didNativeComlection(m_taskId, m_response, m_error);
			} else if (m_delegate != null) {
				m_delegate.didComlection(this, m_response, m_error);
			}
		}
	}
	
	@Override
	public void didProgress(long nWritedBytes, long nTotalBytes) {
		synchronized (this) {
			if (m_isForJni) {
				didNativeProgress(m_taskId, nWritedBytes, nTotalBytes);
			} else if (m_delegate != null) {
				m_delegate.didProgress(this, nWritedBytes, nTotalBytes);
			}
		}
	}

	// callback
	protected static native void didNativeComlection(int task_id, HttpResponse response, HttpError error);
	
	protected static native void didNativeProgress(int task_id, long writedBytes, long totalBytes);
	
	public interface Delegate {
		public void didComlection(HttpDownloadTask task, HttpResponse response, HttpError error);
		public void didProgress(HttpDownloadTask task, long nWritedBytes, long nTotalBytes);
	}
}
