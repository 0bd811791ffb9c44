package com.ralvevex.ChartProCommon.Service;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.w3c.dom.NodeList;

import app.market.MarketService;
import com.ralvevex.ChartProCommon.ChartApplication;

/**
 * Static HTTP helpers and parsers for CSV, JSON, text and XML responses. Form data and streams use
 * the platform default charset unless UTF-8 is passed explicitly.
 */
public abstract class NetworkUtils {
    /**
     * Each value is sent as its toString() text. A null value throws NullPointerException.
     */
    private static void addFormParts(Hashtable data, MultipartEntityBuilder multipartEntity) {
        for (String key : (Set<String>)data.keySet())
            multipartEntity.addPart(key, new StringBody(data.get(key).toString(), ContentType.TEXT_PLAIN.withCharset(Charset.defaultCharset())));
    }

    /**
     * The one place that decides where the providers' and the service's hosts are reached. A URL is
     * used as it is, unless the system property "chartpro.hosts" holds a base URL such as
     * http://127.0.0.1:8080: then "https://host/path" goes to "base/path".
     */
    public static String hostUrl(String url) {
        String base = System.getProperty("chartpro.hosts");
        if (base == null || base.length() == 0)
            return url;
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return base + (path >= 0 ? url.substring(path) : "");
    }

    /**
     * Open connection to URL
     * @param broker is calling broker to handle special cases
     * @param url is service URL
     * @param data is form data
     * @param isPost indicates POST or GET method
     * @param encodeData is to encode data or not
     * @param requestProperties are additional request properties
     * @throws IOException
     * @throws ServiceException
     */
    public static HttpURLConnection openConnection(MarketService broker, String url, Hashtable data, boolean isPost, boolean encodeData, Hashtable requestProperties, boolean allowReinitialize) throws ServiceException, IOException {
        StringBuilder sb = new StringBuilder();
        OutputStreamWriter out;
        final String enc = Charset.defaultCharset().name();
        if (data != null) {
            // Hashtable key order is unspecified, so parameter order in the query or body is not
            // stable.
            for (Enumeration e = data.keys(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                if (sb.length() != 0)
                    sb.append("&");
                String value = data.get(key).toString();
                // Keys are always URL-encoded, values only when encodeData is set. With it off, a
                // value like "x&y" is split into two parameters.
                if (encodeData)
                    value = URLEncoder.encode(value, enc);
                sb.append(URLEncoder.encode(key, enc) + "=" + value);
            }
        }
        // For GET, the data becomes the query string, e.g. url plus "?s=1&t=2". For POST, it is
        // written as the body instead.
        URL u = new URL(hostUrl(url) + (isPost || sb.length() == 0 ? "" : "?" + sb.toString()));
        HttpURLConnection connection = (HttpURLConnection)u.openConnection();
        // Request properties must be set before the output stream or response code is requested,
        // because either one connects.
        if (requestProperties != null)
            for (String key : (Set<String>)requestProperties.keySet())
                connection.setRequestProperty(key, (String)requestProperties.get(key));
        out = null;
        // If using Post method, execute writer now
        if (isPost) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            out = new OutputStreamWriter(connection.getOutputStream());
            out.write(sb.toString());
            out.flush();
        }

        // On 503 the server may point to another URL, let the application handle it
        if (connection.getResponseCode() == 503) {
            try {
                // On an error status getInputStream throws. Its message ends with the URL the
                // request was redirected to (Android's FileNotFoundException holds only that URL,
                // Java's IOException says "... 503 for URL: <url>"); that URL goes to the application.
                new InputStreamReader(connection.getInputStream(), enc);
            }
            catch (Throwable e) {
                if (e instanceof IOException) {
                    String message = ((IOException)e).getMessage();
                    if ((message != null) && (message.indexOf("http") >= 0) && allowReinitialize) {
                        ChartApplication.openUrlConfirm(broker, message.substring(message.indexOf("http")), u.toString());
                        if (out != null)
                            out.close();
                        // A null return means the 503 target went to the application and no
                        // response is read.
                        return null;
                    }
                }
                e.printStackTrace();
            }
        }
        // Any status other than 200, including 204, raises ServiceException through throwOnError.
        if (connection.getResponseCode() != 200)
            throwOnError(connection);
        if (out != null)
            out.close();
        return connection;
    }

    /**
     * Returns null on any failure.
     */
    public static String get(String url, Hashtable data)
    {
        return execute(new HttpGet(hostUrl(url)), data);
    }

    /**
     * requestObject is sent as a JSON body. Returns null if the body cannot be built or the call
     * fails.
     */
    public static String post(String url, Hashtable data, String requestObject)
    {
        HttpEntityEnclosingRequestBase method = new HttpPost(hostUrl(url));
        try
        {
            AbstractHttpEntity requestBody = new StringEntity(requestObject, "UTF-8");
            requestBody.setContentType(new BasicHeader("Content-Type", "application/json"));
            method.setEntity(requestBody);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return null;
        }

        return execute(method, data);
    }

    /**
     * Download data from broker, encoding response params as default
     *
     * @param broker is the calling broker.
     * @param url is url to target.
     * @param data is the post form data.
     * @param isPost indicate POST or GET page.
     * @return is server response.
     * @throws IOException if I/O error occurs.
     * @throws ServiceException if service returned error.
     */
    public static String download(MarketService broker, String url, Hashtable data, boolean isPost) throws ServiceException, IOException {
        // Encodes data and allows the 503 hand-off. An exact IOException or ServiceException
        // becomes "" instead of being thrown.
        return downloadWithHeaders(broker, url, data, isPost, true, null);
    }

    /**
     * With throwError set, every failure is rethrown instead of mapped to "" or null.
     */
    public static String downloadWithFlag(MarketService broker, String url, Hashtable data, boolean isPost, boolean throwError) throws ServiceException, IOException {
        return downloadInternal(broker, url, data, isPost, true, null, true, throwError);
    }

    /**
     * Download data from url, allow customization of request headers and data params.
     *
     * @param broker is the calling broker.
     * @param url is url to target.
     * @param data is the post form data.
     * @param isPost indicate POST or GET page.
     * @param encodeData indicate request params are URL encoded.
     * @param requestProperties will be attached to request headers.
     * @return is server response.
     * @throws IOException if I/O error occurs.
     * @throws ServiceException if service returned error.
     */
    public static String downloadWithHeaders(MarketService broker, String url, Hashtable data, boolean isPost, boolean encodeData, Hashtable requestProperties) throws ServiceException, IOException {
        return downloadWithRetry(broker, url, data, isPost, encodeData, requestProperties, true);
    }

    /**
     * Download data from url, allow customization of request headers and data params.
     *
     * @param broker is the calling broker.
     * @param url is url to target.
     * @param data is the post form data.
     * @param isPost indicate POST or GET page.
     * @param encodeData indicate request params are URL encoded.
     * @param requestProperties will be attached to request headers.
     * @param allowReinitialize allows handing a URL returned with a 503 response to the application.
     * @return is server response.
     * @throws IOException if I/O error occurs.
     * @throws ServiceException if service returned error.
     */
    public static String downloadWithRetry(MarketService broker, String url, Hashtable data, boolean isPost, boolean encodeData, Hashtable requestProperties, boolean allowReinitialize) throws ServiceException, IOException {
        return downloadInternal(broker, url, data, isPost, encodeData, requestProperties, allowReinitialize, false);
    }

    /**
     * Failure mapping: the exact classes IOException and ServiceException give "". Subclasses such
     * as SocketTimeoutException, and runtime errors, leave null.
     */
    public static String downloadInternal(MarketService broker, String url, Hashtable data, boolean isPost, boolean encodeData, Hashtable requestProperties, boolean allowReinitialize, boolean throwError) throws ServiceException, IOException {
        String result = null;
        try {
            HttpURLConnection connection = openConnection(broker, url, data, isPost, encodeData, requestProperties, allowReinitialize);
            if (connection == null)
                return null;
            String enc = Charset.defaultCharset().name();
            try {
                result = readStream(connection.getInputStream(), enc);
            } finally {
                connection.disconnect();
            }
        } catch (Throwable e) {
            if (throwError)
                throw e;
            else if ((e.getClass() == IOException.class) || (e.getClass() == ServiceException.class)) {
                result = "";
            }
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Any thrown failure yields "", so an empty string can mean either an empty reply or an error.
     */
    public static String postMultipart(String url, Hashtable data, String objectName, byte[] bytes) {
        String response = "";
        try {
            HttpPost request = new HttpPost(hostUrl(url));
            ByteArrayBody contentBody1 = new ByteArrayBody(bytes, ContentType.DEFAULT_BINARY, objectName);

            MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
            multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntity.addPart(objectName, contentBody1);

            addFormParts(data, multipartEntity);

            response = executeMultipart(request, multipartEntity);
        } catch (Throwable e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }

    /**
     * Returns the first item whose property equals fieldValue exactly. Items without the property
     * are skipped. fieldValue must be non-null once any item has the property.
     */
    public static SymbolDetails findByField(SymbolDetails[] items, String fieldValue, String field) {
        for (int i = 0; i < items.length; i ++) {
            String value = items[i].getProviderCode(field);
            if ((value != null) && (value.compareTo(fieldValue) == 0)) {
                return items[i];
            }
        }
        return null;
    }

    /**
     * Parse failures are logged and return an empty array. Items built before a failure are also
     * dropped, since the array is built only at the end. symbol is used only when at least one
     * item exists.
     */
    public static NewsItem[] parseXmlItems(SymbolDetails symbol, String data) {
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        ArrayList list = new ArrayList();

        // Do not resolve external entities of downloaded documents
        try {
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Throwable e) {
            // Not supported by every parser
        }

        DocumentBuilder builder = null;
        try {
            builder = domFactory.newDocumentBuilder();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (builder != null) {
            try {
                final String enc = Charset.defaultCharset().name();
                ByteArrayInputStream stream = new ByteArrayInputStream(data.getBytes(enc));
                NodeList items = builder.parse(stream).getElementsByTagName("item");
                for (int i = 0; i < items.getLength(); i ++) {
                    NewsItem item = new NewsItem(items.item(i), symbol.getCode());
                    list.add(item);
                }
                stream.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return (NewsItem[])list.toArray(new NewsItem[list.size()]);
   }

    /**
     * Strips every '+', so "+1.5" parses as 1.5.
     */
    private static String removePlus(String s) {
        return s.replace("+", "");
    }

    /**
     * If the charset is unsupported, the value is returned unencoded.
     */
    public static String urlEncodeIf(String value, boolean encodeData) {
        String result = value;
        if (encodeData) {
            try {
                result = URLEncoder.encode(value, Charset.defaultCharset().name());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Raise service error if request fails.
     *
     * @param connection is current connection with broker server.
     * @throws java.io.IOException if I/O error occurs.
     */
    private static void throwOnError(HttpURLConnection connection) throws ServiceException, IOException {
        // Connection with error, read error data
        String enc = Charset.defaultCharset().name();
        // Stays null if the server sent no error body or reading it failed.
        String errorMessage = null;
        try {
            errorMessage = readStream(connection.getErrorStream(), enc);
        } catch (Throwable t) {
        }

        // Load HTTP response headers
        Hashtable headers = new Hashtable();
        Set<Map.Entry<String, List<String>>> headersEntry = connection.getHeaderFields().entrySet();
        for (Map.Entry<String, List<String>> e : headersEntry) {
            StringBuilder headerValue = new StringBuilder();
            for (String v : e.getValue()) {
                if (headerValue.length() != 0)
                    headerValue.append(",");
                headerValue.append(v);
            }
            String headerName = e.getKey();
            // Header names are lowercased, and the null-keyed status line is stored under "".
            // Repeated headers are joined with commas, e.g. "a=1,b=2".
            headers.put(headerName != null ? headerName.toLowerCase() : "", headerValue.toString());
        }

        connection.disconnect();
        // Raise error if error occurs
        Log.e("Download data", "Error returned");
        // The status was read before disconnect, so the cached code is reported.
        throw new ServiceException(connection.getResponseCode(), errorMessage, headers);
    }

    /**
     * Case-insensitive match on "n/a". A null value throws NullPointerException.
     */
    public static boolean isNa(String value) {
        return value.toLowerCase(Locale.US).compareTo("n/a") == 0;
    }

    /**
     * US format is tried first, and the default locale only if that throws. Parsing stops at the
     * first unusable character, so "1,5" gives 15 in US format and "12abc" gives 12. Returns NaN
     * when both fail.
     */
    public static double parseDouble(String value) {
        Number rval = null;
        try {
            rval = NumberFormat.getNumberInstance(Locale.US).parse(removePlus(value));
        } catch (Throwable e) {
            Log.e(WebServiceClient.class.getName(), "parseDouble", e);
        }
        // Try local format
        if (rval == null) {
            try {
                rval = NumberFormat.getNumberInstance(Locale.getDefault()).parse(removePlus(value));
            } catch (Throwable e) {
                Log.e(WebServiceClient.class.getName(), "parseDouble using " + Locale.getDefault().getCountry(), e);
            }
        }
        return rval != null ? rval.doubleValue() : Double.NaN;
    }

    /**
     * Integer-only parsing, so "12.7" gives 12. Returns 0 on failure, which cannot be told apart
     * from a real "0". Values beyond int range wrap through intValue.
     */
    public static int parseInt(String value) {
        Number rval = null;
        try {
            rval = NumberFormat.getIntegerInstance(Locale.US).parse(removePlus(value));
        } catch (Throwable e) {
            Log.e(WebServiceClient.class.getName(), "parseInt", e);
        }
        // Try local format
        if (rval == null) {
            try {
                rval = NumberFormat.getIntegerInstance(Locale.getDefault()).parse(removePlus(value));
            } catch (Throwable e) {
                Log.e(WebServiceClient.class.getName(), "parseInt using " + Locale.getDefault().getCountry(), e);
            }
        }
        return rval != null ? rval.intValue() : 0;
    }

    /**
     * Same as parseInt with long range. Returns 0 on failure.
     */
    public static long parseLong(String value) {
        Number rval = null;
        try {
            rval = NumberFormat.getIntegerInstance(Locale.US).parse(removePlus(value));
        } catch (Throwable e) {
            Log.e(WebServiceClient.class.getName(), "parseLong", e);
        }
        // Try local format
        if (rval == null) {
            try {
                rval = NumberFormat.getIntegerInstance(Locale.getDefault()).parse(removePlus(value));
            } catch (Throwable e) {
                Log.e(WebServiceClient.class.getName(), "parseLong using " + Locale.getDefault().getCountry(), e);
            }
        }
        return rval != null ? rval.longValue() : 0;
    }

    public static Checkable parseResponse(String stringResponse, int responseType) {
        return parseResponseWithFormat(stringResponse, responseType, true, null);
    }

    /**
     * Parse web service response and return the object related to it, according to responseType
     *
     * @param stringResponse String value to be parsed.
     * @param responseType Expected response type of it.
     * @return Object related to the string value according to responseType.
     */
    public static Checkable parseResponseWithFormat(String stringResponse, int responseType, boolean checkError, String[] columns) {
        // A null response maps to error code 0, the same code as an unexpected exception.
        if (stringResponse == null)
            return new ErrorResult(0);
        // If response contains HTML code, something was wrong on the server, return general error message
        String lcResponse = stringResponse.toLowerCase(Locale.US);
        // Only a leading "<html" or "<br" counts. Markup later in the body passes through.
        if ((lcResponse.indexOf("<html") == 0) || (lcResponse.indexOf("<br") == 0)) {
            Log.d(NetworkUtils.class.getName(), "Invalid response: " + stringResponse);
            return new ErrorResult(-1);
        }

        Checkable result = null;
        int errorCode = 0;
        try {
            int crIndex = 0;
            // If necessary check error code on the first line
            if (checkError) {
                // The first line carries the error code, e.g. "5\r\n..." gives ErrorResult(5). A
                // non-numeric first line parses as 0 and counts as success.
                crIndex = stringResponse.indexOf("\r");
                errorCode = parseInt(crIndex > 0 ? stringResponse.substring(0, crIndex) : stringResponse.substring(0));
            }
            // A non-zero value indicates error
            if (errorCode != 0)
                return new ErrorResult(errorCode);

            if (checkError)
                stringResponse = stringResponse.substring(crIndex + 2);

            // Any other responseType leaves result null, which is returned as null rather than as
            // an error.
            switch (responseType) {
            case 1: // CSV table
                String[] lines = null;
                // Separate body into rows
                if (stringResponse.indexOf("\r\n") >= 0)
                    lines = stringResponse.split("\r\n");
                else
                    lines = stringResponse.split("\n");
                ArrayList valVector = new ArrayList();
                for (int i = 0; i < lines.length; i ++) {
                    if (lines[i].length() > 0) {
                        String[] items = splitCsvLine(lines[i]);
                        valVector.add(items);
                    }
                }
                result = new TableResult(valVector);
                break;
            case 2: // Plain text
                result = new TextResult(stringResponse);
                break;
            case 3: // JSON table
                try {
                    // Corrupted JSON data cause exception, it should be validated
                    int jsonStart = stringResponse.indexOf('{');
                    int jsonEnd = stringResponse.lastIndexOf('}');
                    JSONObject jObj = new JSONObject(stringResponse.substring(jsonStart, jsonEnd + 1));
                    result = new TableResult(jObj, columns);
                } catch (Throwable e) {
                    Log.e(NetworkUtils.class.getName(), "Cannot parse JSON", e);
                    return new ErrorResult(-1);
                }
                break;
            }
        } catch (Throwable e) {
            // Any other failure maps to error code 0.
            return new ErrorResult(0);
        }
        return result;
    }

    /**
     * Reads the whole stream into memory. The reader is closed only when reading succeeds.
     */
    private static String readStream(InputStream stream, String enc) throws IOException {
        InputStreamReader reader = new InputStreamReader(stream, enc);
        char[] buffer = new char[1024];
        StringBuilder sb = new StringBuilder();
        int read = 0;
        while((read = reader.read(buffer)) != -1) {
            sb.append(String.valueOf(buffer, 0, read));
        }
        String result = sb.toString();
        reader.close();
        return result;
    }

    private static String executeMultipart(HttpPost method, MultipartEntityBuilder multipartEntity) throws IOException {
        method.setEntity(multipartEntity.build());
        return EntityUtils.toString(new DefaultHttpClient().execute(method).getEntity(), "UTF-8");
    }

    /**
     * Data values must be Strings, or the cast fails. Returns null on any failure.
     */
    private static String execute(HttpRequestBase method, Hashtable data)
    {
        try
        {
            if (data != null)
            {
                for (String key : (Set<String>)data.keySet())
                    method.setHeader(key, (String)data.get(key));
            }
            // Execute web service then read data
            return EntityUtils.toString(new DefaultHttpClient().execute(method).getEntity(), "UTF-8");
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Split a CSV line into its values, keeping quoted text together.
     *
     * @param cvsLine Raw CSV line to be parsed.
     * @return Values of the line.
     */
    public static String[] splitCsvLine(String cvsLine) {
        // Parse table row
        boolean inQuote = false;
        // Example: a,"b,c",d gives [a, b,c, d], and a,,b keeps the empty middle value. A trailing
        // empty value, as in "a,", is dropped, and an empty line gives an empty array.
        boolean inField = false;
        String text = "";
        ArrayList row = new ArrayList();
        for (int i = 0; i < cvsLine.length(); i ++) {
            // Detect quote text to avoid quote inside text
            if (cvsLine.charAt(i) == '"') {
                if (inField) {
                    // Closing quote ends the value
                    if ((i == cvsLine.length() - 1) || (cvsLine.charAt(i + 1) == ','))
                        inField = false;
                }
                else
                    inField = true;
                if (inField) {
                    inQuote = true;
                    continue;
                }
                row.add(text);
                inQuote = false;
            }
            else if (inQuote) { // Inside text quote
                text = text.concat(String.valueOf(cvsLine.charAt(i)));
                continue;
            }
            else { // Unquoted value
                if (i == 0)
                    inField = true;
                if (cvsLine.charAt(i) == ',') {
                    // Skips the comma right after a closing quote, since that value was already
                    // added.
                    if ((i >= 1) && (cvsLine.charAt(i - 1) == '"')) {
                        inField = true;
                        continue;
                    }
                    inField = !inField;
                }
                if (inField) {
                    text = text.concat(String.valueOf(cvsLine.charAt(i)));
                    continue;
                }
                row.add(text);
                if ((i < cvsLine.length() - 1) && (cvsLine.charAt(i) != '"')) {
                    text = "";
                    inField = true;
                    continue;
                }
            }
            text = "";
        }
        if (text.length() != 0)
            row.add(text);
        return (String[])row.toArray(new String[row.size()]);
    }
}
