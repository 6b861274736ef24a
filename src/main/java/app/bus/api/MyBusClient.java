/*
 * Client for the transit configuration service, built on RestClient and held as a single shared
 * instance. fetchMessage sets the GetMessage endpoint, adds the city code and runs a GET whose
 * body is parsed as XML. It then reads the attributes of a msg element into a Message.
 */
package app.bus.api;

import android.content.Context;

import com.melvadex.mybus.R;

import app.mybus.ui.AppException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MyBusClient extends RestClient {
	
	/**
	 * Holds one service message: the c, s and m attributes of the msg element.
	 */
	public class Message {
		
		Integer status;
		String message;
		String code;
		
		public Message(String code, Integer status, String msg) {
			this.code = code;
			this.status = status;
			this.message = msg;
		}
		
		public String getMessage() {
			return message;
		}
		
		public int getStatus() {
			return status;
		}
		
	}
	
	private static MyBusClient instance;
	
	private MyBusClient(Context context, String baseUrl) {
		super(context, baseUrl, null);
	}

	/**
	 * Synchronized, so concurrent first calls create only one instance. The context from the first
	 * call is kept and later contexts are ignored.
	 */
	public static synchronized MyBusClient getInstance(Context context) {
		if (instance == null) {
			instance = new MyBusClient(context, "http://www.transit-config.example/myBusOnlineCfg/ConfigurationService.svc");
		}
		return instance;
	}
	
	public Message fetchMessage(String cityCode) throws AppException {
		// setEndpoint clears earlier parameters and results, so it must come before addQueryParam.
		setEndpoint("GetMessage");
		addQueryParam("cityCode", cityCode);
		try {
			execute(HttpMethod.GET);
			// The relative path msg, evaluated against the document node, matches a root element
			// named msg.
			Node msgNode = (Node) xPath.compile("msg").evaluate(getDocument(), XPathConstants.NODE);
			if (msgNode != null) {
				NamedNodeMap msgAttributes = msgNode.getAttributes();
				Integer status = Integer.parseInt(msgAttributes.getNamedItem("s").getNodeValue());
				String msgString = msgAttributes.getNamedItem("m").getNodeValue();
				String code = msgAttributes.getNamedItem("c").getNodeValue();
				return new Message(code, status, msgString);
			}
			// A reply without a msg root element gives null rather than an exception.
			return null;
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		// Reached only when compiling or evaluating the XPath fails.
		throw new AppException(context.getResources().getString(R.string.cant_connect_server));
	}
	
}
