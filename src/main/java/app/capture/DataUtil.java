/*
 * Static helpers for a big-endian, length-prefixed binary format and for key-value configuration
 * files. The property methods are synchronized on the class, so a configuration read and a rewrite
 * never interleave within this process. They log failures instead of throwing.
 */
package app.capture;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public abstract class DataUtil {

	/**
	 * Reads the first four bytes big-endian. Masking each byte with 255 stops sign extension, so
	 * {0,0,1,2} gives 258.
	 */
	public static int bytesToInt(byte[] bArr) {
		return (bArr[3] & 255) | (bArr[2] & 255) << 8 | (bArr[1] & 255) << 16 | (bArr[0] & 255) << 24;
	}

	/**
	 * Inverse of bytesToInt: 258 becomes {0,0,1,2}.
	 */
	public static byte[] intToBytes(int n) {
		byte[] b = new byte[4];
		b[3] = (byte) (n & 0xff);
		b[2] = (byte) (n >> 8 & 0xff);
		b[1] = (byte) (n >> 16 & 0xff);
		b[0] = (byte) (n >> 24 & 0xff);
		return b;
	}

	/**
	 * Eight-byte big-endian form; each byte cast keeps only the low eight bits of its shift.
	 */
	public static byte[] longToBytes(long l) {
		byte[] b = new byte[8];
		b[7] = (byte) (l);
		b[6] = (byte) (l >> 8);
		b[5] = (byte) (l >> 16);
		b[4] = (byte) (l >> 24);
		b[3] = (byte) (l >> 32);
		b[2] = (byte) (l >> 40);
		b[1] = (byte) (l >> 48);
		b[0] = (byte) (l >> 56);
		return b;
	}

    /**
     * 读属性配置文件
     *
     * @param TAG          the tag name of log
     * @param propertyFile the path of the property file
     * @param keyName      the node name of the configuration file
     * @return the configured value or the default configuration value
     */
    public static synchronized String readPropertyFile(String TAG, String propertyFile, String keyName) {
        String configValue = null;
        Properties properties = new Properties();
        File file = new File(propertyFile);
        if (file.exists()) {
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                properties.load(fileInputStream);
                configValue = properties.getProperty(keyName);
                fileInputStream.close();
            } catch (Exception e) {
				Log4jLogger logger = new Log4jLogger(TAG);
				logger.error("", e);
            }
        } else {
        	Log4jLogger logger = new Log4jLogger(TAG);
            logger.error("[" + propertyFile + "] file not find");
        }

        // A missing file, a load failure and an absent key all end here as the empty string.
        if (configValue == null) {
            configValue = "";// default property value
        }
        return configValue;
    }

    /**
     * 读取长度前缀协议数据
     */
    public static String readLengthPrefixed(ByteArrayInputStream inputStream) throws IOException {
        String data = "";
        byte[] buffer = new byte[4];
        // Fewer than four prefix bytes, or -1 at end of stream, is a format error.
        int len = inputStream.read(buffer);

        if (len != buffer.length) {
            throw new IOException("DataUtil.getLength error and len =  [" + len + "].");
        }

        // A zero or negative prefix yields the empty string without reading a body. A prefix over
        // 100 MiB is rejected before any allocation.
        int lenght = DataUtil.bytesToInt(buffer);
        if (lenght > 100 * 1024 * 1024) {
            throw new IOException("The data length than more " + 100 * 1024 * 1024);
        }

        if (lenght > 0) {
            buffer = new byte[lenght];
            len = inputStream.read(buffer);

            if (lenght > 100 * 1024 * 1024) {
                throw new IOException("The data length than more " + 100 * 1024 * 1024);
            }

            // A ByteArrayInputStream returns fewer bytes only when it holds less than the declared
            // length.
            if (len != lenght) {
                throw new IOException("the message format is error.");
            }
            data = new String(buffer);
        }
        return data;
    }

	/**
	 * Splits on the delimiter literally, without regular expressions, and keeps empty parts:
	 * "a,,b" gives {"a","","b"} and "a," gives {"a",""}. A null input returns null; an empty
	 * delimiter returns the whole string as the only element.
	 */
	public static String[] splitString(String stringToSplit, String delimiter) {
		if (stringToSplit == null) {
			return null;
		}
		int delimiterLength;
		int stringToSplitLength = stringToSplit.length();
		delimiterLength = delimiter.length();
		if (delimiterLength == 0) {
			return new String[]{stringToSplit};
		}
		int count = 0;
		int start = 0;
		int end = 0;
		// The first pass only counts delimiters, so the array is sized exactly before the second
		// pass fills it.
		while ((end = stringToSplit.indexOf(delimiter, start)) != -1) {
			count++;
			start = end + delimiterLength;
		}
		count++; // trailing component.
		String[] result;
		result = new String[count];

		count = 0;
		start = 0;
		end = 0;
		while ((end = stringToSplit.indexOf(delimiter, start)) != -1) {
			result[count] = (stringToSplit.substring(start, end));
			count++;
			start = end + delimiterLength;
		}
		result[count] = stringToSplit.substring(start, stringToSplitLength);
		return result;
	} 

	/**
	 * 设置Mobile配置信息
	 *
	 * @param newKey   the name of the node key
	 * @param newValue the modified value
	 */
	public static synchronized void saveMobileConfig(String newKey, String newValue) {
		// Loads the file, sets the key and writes every entry back. A missing file is never
		// created, only logged.
		File file = new File("/data/local/tmp/tcg/ma.conf");
		if (file.exists()) {
			Properties properties ;
			InputStream input = null;
			OutputStream output = null;
			
			try {
				properties = new Properties();
				input = new BufferedInputStream(new FileInputStream(file));
				properties.load(input);
				properties.setProperty(newKey, newValue);
				// Closed before the same file is reopened for writing, which truncates it.
				input.close();
				
				output = new FileOutputStream(file);
				properties.store(output, null);
				output.close();
			} catch (Exception exception) {
				Log4jLogger log = new Log4jLogger("MobileInformationUtil");
				log.error("", exception);
			} finally {
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		} else {
			Log4jLogger log = new Log4jLogger("MobileInformationUtil");
			log.error("file: [/data/local/tmp/tcg/ma.conf] not exist!");
		}
	}

}
