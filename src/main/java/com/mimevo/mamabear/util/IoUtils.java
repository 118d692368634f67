package com.mimevo.mamabear.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static stream helpers; the private constructor blocks instances.
 */
public class IoUtils {

    /** Default buffer size */
    private static final int BUFFER_SIZE = 2048;

    /** The class is utility and therefore has no public constructor */
    private IoUtils() {}

    /**
     * Copies data from input stream to output stream.
     * 
     * @param input - input stream
     * @param output - end point stream
     * @return amount of read bytes
     */
    public static int copy(InputStream input, OutputStream output) throws Exception, IOException {
        byte[] buffer = new byte[BUFFER_SIZE];

        BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
        BufferedOutputStream out = new BufferedOutputStream(output, BUFFER_SIZE);

        int count = 0, n = 0;
        try {
            // Reads in 2048-byte chunks until end of stream. count sums the bytes actually read,
            // so a 5000-byte input takes reads of 2048, 2048 and 904.
            while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                out.write(buffer, 0, n);
                count += n;
            }
            out.flush();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
            	Logger.e(e.getMessage(), e);
            }
            try {
                in.close();
            } catch (IOException e) {
            	Logger.e(e.getMessage(), e);
            }
        }
        return count;
    }
}
