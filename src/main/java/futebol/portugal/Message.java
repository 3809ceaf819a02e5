/*
 * Holds one news item read from a feed. The setters turn raw feed text into a URL, a Date and
 * plain text, so a malformed link or date throws to the caller. The getters hand those values on
 * for display.
 */
package futebol.portugal;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Message {

	/**
	 * Captures the src value of the first img tag, in either quote style and in any letter case.
	 */
	static Pattern IMG = Pattern.compile("<img[^>]*src=[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

	private String title;
	private URL link;
	private String description;
	private String source;
	private Date date;
	/**
	 * Both image URLs start as "" rather than null, so an item with no image reports an empty
	 * string.
	 */
	private String imageURL = "";
	private String feedImageURL = "";

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public URL getLink() {
		return link;
	}

	public void setLink(String link) throws MalformedURLException {
		this.link = new URL(link);
	}

	public String getDescription() {
		return description;
	}

	// The feeds carry the item's image as an <img src="..."> inside the description
	public void setDescription(String description) {
		// The image is taken before the tags are stripped, since stripping removes the img tag.
		// Only the first match is kept, and with no match imageURL keeps its current value. For
		// example, "<img src=\"f.png\"/> <b>Golo</b> no fim" gives imageURL f.png and description
		// "Golo no fim" after the trim.
		Matcher img = IMG.matcher(description);
		if( img.find() )
			imageURL = img.group(1);
		this.description = description.replaceAll("<[^>]*>", "").trim();
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public Date getDate() {
		return date;
	}

	// RFC 822, as the feeds' pubDate
	public void setDate(String date) throws ParseException {
		// Locale.US makes English day and month names parse whatever the device locale is. Text
		// that doesn't fit the pattern throws ParseException.
		this.date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(date.trim());
	}

	public String getFormatedDate() {
		// Formats in the default time zone, so the same instant reads differently per zone. The
		// test sets UTC before checking this text.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getFeedImageURL() {
		return feedImageURL;
	}

	public void setFeedImageURL(String feedImageURL) {
		this.feedImageURL = feedImageURL;
	}
}
