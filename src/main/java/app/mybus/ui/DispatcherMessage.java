package app.mybus.ui;

/**
 * One dispatcher message: the server's id, a title, the text and its order in the list.
 */
public class DispatcherMessage {
	private int id;
	private String title;
	private String message;
	private int order;
	
	public DispatcherMessage(int id, String title, String message, int order) {
		this.id = id;
		this.title = title;
		this.message = message;
		this.order = order;
	}
	
	public int getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getMessage() {
		return message;
	}
	
	public int getOrder() {
		return order;
	}
	
	/**
	 * Two messages are equal when id and text match. The title is left out because TransitStore
	 * does not store it and reads it back as "".
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DispatcherMessage))
			return false;
		DispatcherMessage other = (DispatcherMessage) obj;
		return id == other.id && (message == null ? other.message == null : message.equals(other.message));
	}
	
	@Override
	public int hashCode() {
		return id;
	}
}
