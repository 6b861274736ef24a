/*
 * Sends HTTP GET or POST requests to baseUrl/endpoint over HttpURLConnection, then parses the body
 * as XML, reads it as text or keeps the stream open. Request and response state lives in instance
 * fields. Callers run setEndpoint, then addQueryParam, then execute, then read getDocument,
 * getContentLength or getResponseStream. Overlapping requests on one instance would share those
 * fields. Failures reach the caller as AppException with a localized message, and every request
 * carries an Age header built from a settings token and the seed.
 */
package app.bus.api;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.melvadex.mybus.R;

import app.mybus.ui.AppException;
import app.mybus.ui.AppSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A client for REST services
 */
public abstract class RestClient {

    /**
     * Shared with subclasses for querying the parsed document.
     */
    protected XPath xPath = null;
	private ContentValues headers;
	private ContentValues queryParams;
	private String endpoint;
	private int contentLength;
	private int responseCode;
	private InputStream responseStream;
	private String responseText;
	
	protected Context context = null;
	private DocumentBuilderFactory documentBuilderFactory;
	private DocumentBuilder documentBuilder;
	private Document document;
	private String baseUrl;
	/**
	 * May be null, in which case the Age header is the settings token alone.
	 */
	private String seed;
	private String lastText;
	
	public RestClient(Context context, String baseUrl, String ageSeed) {
        this.baseUrl = baseUrl;
        this.seed = ageSeed;
		this.queryParams = new ContentValues();
		this.headers = new ContentValues();
		this.xPath = XPathFactory.newInstance().newXPath();
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Entity references are left unexpanded when parsing server XML.
		documentBuilderFactory.setExpandEntityReferences(false);
        this.context = context;
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			documentBuilderFactory.setNamespaceAware(true);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n". It uses
	 * the platform default charset and closes the stream whether or not reading succeeds.
	 */
	public static String readStream(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			// a broken read fails the call rather than passing on part of the text
			throw new UncheckedIOException(e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Serializes the DOM with an identity transform; returns null if the transform fails.
	 */
	public static String documentToString(Document doc) {
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Stores the parsed document for getDocument. A parse error maps to the cant-read message; an
	 * I/O error falls through to the cant-connect message.
	 */
	private void parseXml(InputStream inputStream, String url) throws AppException {
		try {
			document = documentBuilder.parse(inputStream);
			// The whole response is serialized again just for the debug log.
			Log.d("NewRestClient", String.format("%s", documentToString(document)));
			return;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
			throw new AppException(context.getResources().getString(R.string.cant_read_server_response));
		}
		throw new AppException(context.getResources().getString(R.string.cant_connect_server));
    }
	
	private void setResponseStream(InputStream stream) throws AppException {
		try {
			this.responseStream = stream;
		} catch (Exception e) {
			e.printStackTrace();
			throw new AppException(context.getResources().getString(R.string.cant_connect_server));
		}
	}
	
	/**
	 * Converts the UncheckedIOException that readStream throws on a failed read into AppException.
	 */
	private void readResponseText(InputStream stream) throws AppException {
		try {
			this.responseText = readStream(stream);
		} catch (Exception e) {
			e.printStackTrace();
			throw new AppException(context.getResources().getString(R.string.cant_connect_server));
		}
	}
	
	/**
	 * ContentValues.put replaces any earlier value for the same key.
	 */
	public void addQueryParam(String key, String value) {
		queryParams.put(key, value);
	}
	
	/**
	 * Uses 5000 ms connect and read timeouts and mode 0, which parses the response as XML.
	 */
	public void execute(HttpMethod method) throws AppException {
		execute(method, 5000, 0);
	}
	
	/**
	 * Sends the request. onFinish 0 parses the response as XML, 1 reads it as text,
	 * 2 keeps the open response stream.
	 */
	public void execute(HttpMethod method, int timeout, int onFinish) throws AppException {
		HttpURLConnection connection = null;
        URL url = null;
        String query = "";
    	Log.d("NewRestClient", String.format("Execute(%s, %s, timeout: %s, mode: %s)", 
                method.name(), baseUrl, timeout, onFinish));
		try {
			switch (method) {
			case GET:
				// Only values are URL-encoded, as UTF-8; keys go in as given. For example,
				// cityCode "A B" becomes "?cityCode=A+B".
				if (queryParams.size() != 0) {
					query += "?";
					for (Map.Entry<String, Object> e: queryParams.valueSet()) {
                        String parm = e.getKey() + "=" + URLEncoder.encode(e.getValue().toString(), "UTF-8");
						// A length over 1 means a parameter already follows the "?", so an "&"
						// separator is needed.
						if (query.length() > 1) {
							query += "&" + parm;
						} else {
							query += parm;
						}
					}
				}
                url = new URL(baseUrl + "/" + endpoint + query);
		    	Log.d("NewRestClient", String.format("Execute(%s, %s, timeout: %s, mode: %s)", 
                        method.name(), url, timeout, onFinish));
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
				// Custom headers are set after Age and User-Agent, and setRequestProperty
				// overwrites a key, so a custom header of the same name wins.
				connection.setRequestProperty("Age", String.valueOf(computeAgeHeader()));
				connection.setRequestProperty("User-Agent", "myBusOnline");
				for (Map.Entry<String, Object> e: headers.valueSet()) {
					connection.setRequestProperty(e.getKey(), e.getValue().toString());
				}
				// Reading the response code sends the request; any status but 200, including other
				// 2xx codes, is reported as a connection failure.
				responseCode = connection.getResponseCode();
				if (responseCode != 200) {
					throw new AppException(context.getResources().getString(R.string.cant_connect_server));
				}
				// HttpURLConnection reports -1 here when the length is unknown.
				contentLength = connection.getContentLength();
				if (onFinish == 0) {
					InputStream responseStream = connection.getInputStream();
					parseXml(responseStream, connection.getURL().toString());
                    responseStream.close();
				} else if (onFinish == 1) {
					InputStream responseStream = connection.getInputStream();
					readResponseText(responseStream);
                    responseStream.close();
				} else if (onFinish == 2) {
					// The stream stays open and the connection is not disconnected; the caller
					// owns and must close it.
					setResponseStream(connection.getInputStream());
					return;
				}
				// Any other onFinish value leaves the body unread.
				return;
			// Query parameters are not appended for POST and no request body is written.
			case POST:
				url = new URL(baseUrl + "/" + endpoint);
                    Log.d("NewRestClient", String.format("Execute(%s, %s, timeout: %s, mode: %s)",
                            method.name(), url, timeout, onFinish));
                    connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("POST");
					connection.setConnectTimeout(timeout);
					connection.setReadTimeout(timeout);
					connection.setRequestProperty("Age", String.valueOf(computeAgeHeader()));
					connection.setRequestProperty("User-Agent", "myBusOnline");
					for (Map.Entry<String, Object> e: headers.valueSet()) {
						connection.setRequestProperty(e.getKey(), e.getValue().toString());
					}
					responseCode = connection.getResponseCode();
					if (responseCode != 200) {
						throw new AppException(context.getResources().getString(R.string.cant_connect_server));
					}
					contentLength = connection.getContentLength();
					if (onFinish == 0) {
						InputStream responseStream = connection.getInputStream();
						parseXml(responseStream, connection.getURL().toString());
                        responseStream.close();
					} else if (onFinish == 1) {
						InputStream responseStream = connection.getInputStream();
						readResponseText(responseStream);
                        responseStream.close();
                    } else if (onFinish == 2) {
						setResponseStream(connection.getInputStream());
						return;
					}
					return;
			default:
				break;
			}
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
    		}
            e.printStackTrace();
            throw new AppException(context.getResources().getString(R.string.cant_connect_server));
		} catch (AppException e) {
			if (connection != null) {
                connection.disconnect();
    		}
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			if (connection != null) {
                connection.disconnect();
    		}
			e.printStackTrace();
			throw new AppException(context.getResources().getString(R.string.cant_read_server_response));
		}
	}
	
	/**
	 * Mode 2 leaves the response body in getResponseStream.
	 */
	public void executeStream(HttpMethod method) throws AppException {
		execute(method, 5000, 2);
	}
	
	/**
	 * Starts a new request by clearing parameters, headers, response code, length and document.
	 * The response stream and response text are not cleared.
	 */
	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
		queryParams = new ContentValues();
		headers = new ContentValues();
		responseCode = 0;
		contentLength = 0;
		lastText = "";
		document = null;
	}

	public Document getDocument() {
		return document;
	}

	public int getContentLength() {
		return contentLength;
	}
	
	public InputStream getResponseStream() {
		return responseStream;
	}
	
	/** The settings token plus the code points of the seed, if any. */
	protected int computeAgeHeader() {
		int token = AppSettings.getInstance(context).getStatSecToken();
        if (seed != null) {
            for (int i = 0; i < seed.length(); ++i) {
                token += seed.codePointAt(i);
            }
        }
		return token;
	}

}
