/*
 * Parses an RSS-style XML feed with SAX into a list of GemNews items. startDocument creates the
 * list; each item element opens a new GemNews, child elements select which field receives text,
 * and the item's end adds it to articles. Text is gathered in a shared buffer that every element
 * start clears, so one field is filled at a time. GemNews is Parcelable, which lets it be sent
 * through the Binder transfer that rebuilds objects from their CREATOR.
 */
package com.sybelia.network.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Not thread-safe: parse state lives in fields, so each parse needs its own instance or must run
 * alone.
 */
public final class NewsParserHelper extends DefaultHandler {
	/**
	 * Field selectors for characters; 0 means text is ignored.
	 */
	private static final int TAG_TITLE = 1;
	private static final int TAG_LINK = 2;
	private static final int TAG_IMAGE = 3;
	private static final int TAG_KEYWORDS = 4;
	private static final int TAG_DESC = 5;
	private static final int TAG_PUB_DATE = 6;
	
	/**
	 * Non-null only between an item's start and end tags, so elements outside an item are never
	 * recorded.
	 */
	GemNews currentItem;
	
	/**
	 * Replaced by a new list at each startDocument, so a reused handler drops earlier results.
	 */
	List<GemNews> articles;
	
	int currentTag = 0;
	
	 /**
	  * Locale.US lets English day and month names parse whatever the device locale.
	  */
	 private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	
	private final StringBuilder text = new StringBuilder();
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		articles = new ArrayList<GemNews>();
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Resetting at every start means text from a previous element never leaks into the next
		// one.
		currentTag = 0;
		text.setLength(0);
		// Matching uses localName, which SAX fills only when the parser processes namespaces.
		if ("item".equals(localName)) {
			currentItem = new GemNews();
		} else if (currentItem != null) { 
			if ("title".equals(localName)) {
				currentTag = TAG_TITLE;
			} else if ("link".equals(localName)) {
				currentTag = TAG_LINK;
			} else if("image".equals(localName)) {
				currentTag = TAG_IMAGE;
			} else if ("KeyWords".equals(localName)) {
				currentTag = TAG_KEYWORDS;
			} else if ("description".equals(localName)) {
				currentTag = TAG_DESC;
			} else if("pubDate".equals(localName)) {
				currentTag = TAG_PUB_DATE;
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if("item".equals(localName)) {
			if (currentItem != null) {
				// The item is added when its end tag arrives, so an unclosed last item is never
				// added.
				articles.add(currentItem);
			}
			currentItem = null;
		}
		// Whitespace between tags is not recorded because no field is selected until the next
		// start tag.
		currentTag = 0;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// SAX may split one text node into chunks; each chunk is appended and the field rewritten,
		// so it ends holding the full text.
		if (currentItem != null && currentTag != 0) {
			text.append(ch, start, length);
			String value = text.toString();
			switch (currentTag) {
			case TAG_TITLE:
				currentItem.title = value;
				break;
			case TAG_LINK:
				currentItem.link = value;
				break;
			case TAG_IMAGE:
				currentItem.image = value;
				break;
			case TAG_KEYWORDS:
				currentItem.keywords = value;
				break;
			case TAG_DESC:
				currentItem.description = value;
				break;
			case TAG_PUB_DATE:
				String date = value;
				try {
					// Expects text like "Mon, 05 Jan 2015 08:30:00 +0000" and stores epoch
					// milliseconds.
					currentItem.pubDate = dateFormat.parse(date).getTime();
				} catch (ParseException e) {
					// Unparseable text leaves pubDate at 0.
					currentItem.pubDate = 0;
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}
	
	public static class GemNews implements Parcelable {
		public String title;
		public String link;
		public String description;
		public String image;
		public String keywords;
		public long pubDate;
		
	    /**
	     * Defaults to -1 and is not parceled, so a copy rebuilt from a parcel always has -1.
	     */
	    public int index = -1;
		
		public GemNews() {

		}
		
		/**
		 * Reads in the same order writeToParcel writes: title, link, image, keywords, description,
		 * pubDate.
		 */
		protected GemNews(Parcel in) {
			title = in.readString();
			link = in.readString();
			image = in.readString();
			keywords = in.readString();
			description = in.readString();
			pubDate = in.readLong();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(title);
			dest.writeString(link);
			dest.writeString(image);
			dest.writeString(keywords);
			dest.writeString(description);
			dest.writeLong(pubDate);
		}

		/**
		 * Must stay public and static: the Binder receiver looks up CREATOR by reflection and
		 * rejects any other form.
		 */
		public static final Creator<GemNews> CREATOR = new Creator<GemNews>() {
			@Override
			public GemNews createFromParcel(Parcel in) {
				return new GemNews(in);
			}

			@Override
			public GemNews[] newArray(int size) {
				return new GemNews[size];
			}
		};
	}
}
