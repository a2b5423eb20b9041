package app.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.output.StringBuilderWriter;

/**
 * Static stream helpers. No method closes the input or output it is given.
 */
public abstract class IoUtils {
    public static final char FILE_SEPARATOR = File.separatorChar;
    public static final String LINE_SEPARATOR;

    /**
     * 從 InputStream 讀取資料並寫入到 OutputStream，
     * 且不會關閉任何串流。
     *
     * @param input  要讀取的 InputStream
     * @param output  要寫入資料的 OutputStream
     * @return 複製的位元組數，超過 Integer.MAX_VALUE 時回傳 -1
     * @throws NullPointerException 若輸入為 null
     * @throws IOException 若發生 I/O 錯誤
     */
    public static int copyStreamCount(final InputStream input, final OutputStream output) throws IOException {
        final long count = copyStream(input, output);
        // The copy always runs to the end; only the returned count is -1 past int range. For
        // example, 3,000,000,000 bytes copied returns -1.
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    /**
     * 將 Reader 的內容讀取並寫入到 Writer。
     *
     * @param reader   要讀取的 Reader
     * @param writer   要寫入資料的 Writer
     * @return 複製的字元數，超過 Integer.MAX_VALUE 時回傳 -1
     * @throws NullPointerException 若輸入為 null
     * @throws IOException 若發生 I/O 錯誤
     */
    public static int copyReaderCount(final Reader reader, final Writer writer) throws IOException {
        final long count = copyReader(reader, writer);
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    /**
     * 將 InputStream 的資料複製到 OutputStream。
     *
     * @param input  要讀取的 InputStream
     * @param output  要寫入資料的 OutputStream
     * @param bufferSize 緩衝區大小
     * @return 複製的位元組數
     * @throws NullPointerException 若輸入為 null
     * @throws IOException 若發生 I/O 錯誤
     */
    public static long copyStreamSized(final InputStream input, final OutputStream output, final int bufferSize) throws IOException {
        // bufferSize must be positive. A negative size throws NegativeArraySizeException, and zero
        // makes every read return 0, so the loop never reaches -1.
        final byte[] buffer = new byte[bufferSize];
        return copyStreamBuffered(input, output, buffer);
    }

    /**
     * 將 InputStream 使用指定編碼解碼後複製到 Writer，使用明確指定的編碼。
     *
     * @param input   要讀取的 InputStream
     * @param output  要寫入資料的 Writer
     * @param inputCharset  輸入資料的編碼
     * @throws NullPointerException 若輸入為 null
     * @throws IOException 若發生 I/O 錯誤
     */
    public static void copyStreamToWriter(final InputStream input, final Writer output, final Charset inputCharset) throws IOException {
        // The reader is not closed, so input stays open for the caller. The returned count is
        // ignored.
        final InputStreamReader reader = new InputStreamReader(input, Charsets.toCharset(inputCharset));
        copyReaderCount(reader, output);
    }

    /**
     * 將 InputStream 的資料複製到 OutputStream，使用 4096 位元組的緩衝區。
     *
     * @param input  要讀取的 InputStream
     * @param output  要寫入資料的 OutputStream
     * @return 複製的位元組數
     * @throws NullPointerException 若輸入為 null
     * @throws IOException 若發生 I/O 錯誤
     */
    public static long copyStream(final InputStream input, final OutputStream output) throws IOException {
        return copyStreamSized(input, output, 4096);
    }

    /**
     * 將 InputStream 的資料複製到 OutputStream
     *
     * @param input  要讀取的 InputStream
     * @param output  要寫入資料的 OutputStream
     * @param buffer  複製使用的緩衝區
     * @return 複製的位元組數
     * @throws NullPointerException 若輸入為 null
     * @throws IOException 若發生 I/O 錯誤
     */
    public static long copyStreamBuffered(final InputStream input, final OutputStream output, final byte[] buffer) throws IOException {
        long count = 0;
        int n;
        // Only -1 ends the loop, and a read of 0 just repeats. Counting in a long keeps totals
        // above Integer.MAX_VALUE correct.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * 將 Reader 的內容讀取並寫入到 Writer。
     *
     * @param reader 要讀取的 Reader
     * @param writer 要寫入資料的 Writer
     * @return 複製的字元數
     * @throws NullPointerException 若輸入為 null
     * @throws IOException 若發生 I/O 錯誤
     */
    public static long copyReader(final Reader reader, final Writer writer) throws IOException {
        final char[] buffer = new char[4096];
        return copyReaderBuffered(reader, writer, buffer);
    }

    /**
     * 將 Reader 的內容讀取並寫入到 Writer
     *
     * @param reader 要讀取的 Reader
     * @param writer 要寫入資料的 Writer
     * @param buffer  複製使用的緩衝區
     * @return 複製的字元數
     * @throws NullPointerException 若輸入為 null
     * @throws IOException 若發生 I/O 錯誤
     */
    public static long copyReaderBuffered(final Reader reader, final Writer writer, final char[] buffer) throws IOException {
        long count = 0;
        int n;
        while (-1 != (n = reader.read(buffer))) {
            writer.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * 將 InputStream 的內容取得為 String，使用預設字元編碼。
     *
     * @param input  要讀取的 InputStream
     * @return 結果字串
     * @throws NullPointerException 若輸入為 null
     * @throws IOException 若發生 I/O 錯誤
     */
    public static String readStreamToString(final InputStream input) throws IOException {
        return readStreamWithCharset(input, Charset.defaultCharset());
    }

    /**
     * 將 InputStream 的內容取得為 String，使用指定字元編碼。
     *
     * @param input  要讀取的 InputStream
     * @param charset 字元編碼
     * @return 結果字串
     * @throws NullPointerException 若輸入為 null
     * @throws IOException 若發生 I/O 錯誤
     */
    public static String readStreamWithCharset(final InputStream input, final Charset charset) throws IOException {
        // Only the StringBuilderWriter is closed here, not input.
        try (final StringBuilderWriter sb = new StringBuilderWriter()) {
            copyStreamToWriter(input, sb, charset);
            return sb.toString();
        }
    }

    static {
        // println writes the platform line separator, for example "\n" on Android or "\r\n" on
        // Windows. A capacity of 4 holds either one.
        try (final StringBuilderWriter buf = new StringBuilderWriter(4);
             final PrintWriter out = new PrintWriter(buf)) {
            out.println();
            LINE_SEPARATOR = buf.toString();
        }
    }
}
