/*
 * Reads a whole file into a byte array and decodes a Bitmap from a slice of such an array; the two
 * static helpers share no state.
 */
package com.obrerio.book.flowingread;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CxbfGetImgUtil
{

	public static byte[] getBytes(Context context, String filePath)
	{
		// This stays null, and null is returned, when the file cannot be opened or a read fails.
		// The stream is closed by try-with-resources either way.
		byte[] buffer = null;
		try (FileInputStream fis = new FileInputStream(new File(filePath)))
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
			byte[] b = new byte[1000];
			int n;
			// Copies in 1000-byte chunks until read returns -1, so a file of any size is gathered
			// into one array.
			while ((n = fis.read(b)) != -1)
			{
				bos.write(b, 0, n);
			}
			bos.close();
			buffer = bos.toByteArray();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return buffer;

	}

	public static Bitmap getImgBitmap(byte[] imgBytes, int offset, int length)
	{
		// offset and length pick one image out of a larger buffer; BitmapFactory returns null when
		// those bytes cannot be decoded.
		return BitmapFactory.decodeByteArray(imgBytes, offset, length);

	}
}
