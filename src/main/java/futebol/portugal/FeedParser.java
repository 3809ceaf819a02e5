/*
 * Downloads a list of RSS feeds with the platform DOM parser and merges the items of every feed
 * into one list of Message objects, newest first. The constructor turns the strings into URLs
 * once. parse then opens each URL through getInputStream and reads the channel's title and image
 * URL. It stamps them as source and feed image on each message it builds from an item's title,
 * link, description and pubDate children. A failing feed or item is logged and skipped so the rest
 * still load; only a failure to set up the parser escapes, as a RuntimeException.
 */
package futebol.portugal;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FeedParser {

	/**
	 * Tag names are matched with equalsIgnoreCase, so "Title" or "LINK" match as well.
	 */
	static String RSS = "rss";
	static String CHANNEL = "channel";
	static String PUB_DATE = "pubDate";
	static String DESCRIPTION = "description";
	static String LINK = "link";
	static String TITLE = "title";
	static String ITEM = "item";
	static String URL = "url";
	static String IMAGE = "image";

	private List<URL> feedUrls;

	/**
	 * Every string is parsed up front in list order; one malformed entry aborts construction with
	 * a RuntimeException rather than dropping that feed.
	 */
	public FeedParser( List<String> feed ) {
		try {
			feedUrls = new ArrayList<URL>();
			for ( String url : feed ) {
				feedUrls.add(new URL(url));
			}
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	public List<Message> parse() {
		List<Message> messages = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Refuse external entities where the parser allows it
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			// One builder is reused for every feed, so feeds are fetched and parsed one after
			// another on the calling thread.
			DocumentBuilder builder = factory.newDocumentBuilder();
			messages = new ArrayList<Message>();
			for ( URL feedUrl : feedUrls ) {

				try {
					Document document;
					// try-with-resources closes the connection stream even when parsing throws.
					try ( InputStream stream = this.getInputStream( feedUrl ) ) {
						document = builder.parse( stream );
					}
					Element rootElement = document.getDocumentElement();

					// Reset for each feed, so a feed with no channel title or image gives its
					// messages an empty source and no feed image.
					String feedImageURL = "";
					String source = "";

					NodeList all = rootElement.getElementsByTagName(CHANNEL);
					for (int i = 0; i < all.getLength(); i++) {
						Node element = all.item(i);
						NodeList elementNodes = element.getChildNodes();
						for ( int j = 0; j < elementNodes.getLength(); j++ ) {
							Node node = elementNodes.item(j);
							String name = node.getNodeName();
							if( name.equalsIgnoreCase(TITLE) ) {
								// Only the first text child of the channel title is read.
								source = node.getFirstChild().getNodeValue();
							}
							if( name.equalsIgnoreCase(IMAGE) ) {
								NodeList imageNodes = node.getChildNodes();
								for ( int sj = 0; sj < imageNodes.getLength(); sj++ ) {
									Node imageNode = imageNodes.item(sj);
									String imageName = imageNode.getNodeName();
									if( imageName.equalsIgnoreCase(URL) ) {
										for ( int sl = 0; sl < imageNode.getChildNodes().getLength(); sl++ ) {
											feedImageURL += imageNode.getChildNodes().item(sl).getNodeValue();
										}
										break;
									}
								}
								// This break ends the scan of the channel's children, so a title
								// placed after the image element is never read.
								break;
							}
						}
					}

					// getElementsByTagName searches the whole tree, so items are taken in document
					// order wherever they sit below the root.
					all = rootElement.getElementsByTagName(ITEM);
					for (int i = 0; i < all.getLength(); i++) {
						// Any exception while building one item drops only that item, and it is
						// logged.
						try {
							Message message = new Message();
							message.setSource(source);
							if( feedImageURL != "" )
								message.setFeedImageURL(feedImageURL);
							Node element = all.item(i);
							NodeList elementNodes = element.getChildNodes();
							for ( int j = 0; j < elementNodes.getLength(); j++ ) {
								Node node = elementNodes.item(j);
								String name = node.getNodeName();
								if( name.equalsIgnoreCase(TITLE) ) {
									String title = "";
									for ( int k = 0; k < node.getChildNodes().getLength(); k++ ) {
										title += node.getChildNodes().item(k).getNodeValue();
									}
									message.setTitle(title);
								} else if( name.equalsIgnoreCase(LINK) ) {
									String link = "";
									for ( int k = 0; k < node.getChildNodes().getLength(); k++ ) {
										// Each text piece is trimmed, so newlines and indentation
										// around the link text are removed before setLink.
										link += node.getChildNodes().item(k).getNodeValue().trim();
									}
									message.setLink(link);
								} else if( name.equalsIgnoreCase(DESCRIPTION) ) {
									StringBuilder description = new StringBuilder();
									NodeList children = node.getChildNodes();
									for ( int k = 0; k < children.getLength(); k++ )
										description.append(children.item(k).getNodeValue());
									message.setDescription(description.toString().trim());
								} else if( name.equalsIgnoreCase(PUB_DATE) ) {
									// An empty pubDate has no first child, so this throws a
									// NullPointerException and the item is dropped by the catch
									// below.
									message.setDate(node.getFirstChild().getNodeValue());
								}
							}
							messages.add(message);
						}catch( Exception ex ) {
							android.util.Log.e( "FutebolPortugal", ex.getMessage(), ex );
						}
					}
				}catch( Exception ex ) {
					// Per-feed catch: an unreachable host (wrapped by getInputStream) or malformed
					// XML skips only this feed.
					android.util.Log.e( "FutebolPortugal", ex.getMessage(), ex );
				}
			}
		} catch (Exception ex) {
			// Reached only when the builder cannot be created; it is rethrown because messages
			// would still be null for the sort.
			android.util.Log.e( "FutebolPortugal", ex.getMessage(), ex );
			throw new RuntimeException(ex);
		}
		// Sorts in descending date order: compare returns 1 when m1 is before m2, so an older
		// message sorts after a newer one. Equal dates return 0, and the stable sort keeps their
		// feed order.
		Collections.sort(messages, new Comparator<Message>() {
			public int compare(Message m1, Message m2) {
				return m1.getDate().before( m2.getDate() )? 1 : m1.getDate().after( m2.getDate() )? -1 : 0;
			}
		} );
		return messages;
	}

	/**
	 * Being protected, this lets a subclass supply the stream another way. The IOException is
	 * rethrown unchecked and is caught by parse's per-feed handler.
	 */
	protected InputStream getInputStream(URL url) {
		try {
			return url.openConnection().getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
