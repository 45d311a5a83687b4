/*
 * Caches news articles per country-language key in hubii.db through one process-wide helper.
 * saveArticleList replaces all rows for a key inside a transaction and stamps them with one
 * request time; getLastArticleUpdateTime reads that stamp back. hasArticles counts rows, and
 * getArticleList and getLimitArticleList rebuild HubiiArticle objects from the cursor. Each method
 * opens the database and closes it in finally, and all but getLimitArticleList are synchronized on
 * the single instance. The table schema comes from ArticleTable through DeviceDatabase2's SQL
 * builder.
 */
package com.sybelia.network.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.sybelia.network.beans.HubiiArticle;
import com.sybelia.network.beans.HubiiImage;
import com.sybelia.network.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Hubii文章数据库
 * 
 * 
 */
public final class HubiiDatabase extends SQLiteOpenHelper {

	private static HubiiDatabase instance;

	/**
	 * Lazy singleton; only the first caller's Context reaches the helper, and the context of later
	 * calls is ignored.
	 */
	public static synchronized HubiiDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new HubiiDatabase(context);
		}
		return instance;
	}

	private HubiiDatabase(Context context) {
		super(context, "hubii.db", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		ArticleTable.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 2) {
			// Rows saved before version 2 get null request_time, which getLastArticleUpdateTime
			// reads back as 0.
			db.execSQL("alter table table_articles add column request_time integer;");
		}
	}

	/**
	 * saveArticleList stamps every row of a key with the same time, so any single row (limit "1")
	 * gives the last save time; returns 0 for an empty key, no rows or any error.
	 */
	public synchronized long getLastArticleUpdateTime(String countryLanguage) {
		long updateTime = 0;
		if (!TextUtils.isEmpty(countryLanguage)) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = this.getReadableDatabase();
				String whereClause = "country_lang=?";
				cursor = db.query(ArticleTable.TABLE_NAME, new String[] { ArticleTable.COL_REQUEST_TIME}, whereClause, new String[] { countryLanguage }, null, null, null, "1");
				if(cursor.moveToFirst()){
					updateTime = cursor.getLong(0);
				}
			} catch (Exception e){
				
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.close();
				}
			}
		}
		return updateTime;
	}
	
	/**
	 * 保存文章列表
	 * 
	 * @param articles
	 */
	public synchronized boolean saveArticleList(List<HubiiArticle> articles,
			String countryLanguage) {
		boolean isSucc = false;
		if (articles != null && articles.size() > 0
				&& !TextUtils.isEmpty(countryLanguage)) {
			SQLiteDatabase db = null;
			// Taken once before the loop so that all rows of this save share the same stamp.
			long request_time = System.currentTimeMillis();
			try {
				db = this.getWritableDatabase();
				db.beginTransaction();

				// 先全部清除原有文章
				db.delete(ArticleTable.TABLE_NAME, ArticleTable.COL_COUNTRY_LANG + "=?", new String[] { countryLanguage });

				// 把新文章加入表中
				ContentValues values = new ContentValues();
				String[] distinctIdSQL = new String[] { ArticleTable.COL_ID };

				for (HubiiArticle article : articles) {
					// The values object is reused, and the image columns are only put when an
					// image exists, so clearing prevents the previous article's image from
					// carrying over.
					values.clear();

					values.put(ArticleTable.COL_ID, article.ArticleId);
					values.put(ArticleTable.COL_EXCERPT, article.Excerpt);
					values.put(ArticleTable.COL_HEADER, article.Header);
					values.put(ArticleTable.COL_PUBLISHED, article.Published);
					values.put(ArticleTable.COL_PUBLISHED_TIME,
							article.PublishedTime);
					values.put(ArticleTable.COL_PUBLICATION_NAME,
							article.PublicationName);
					values.put(ArticleTable.COL_COUNTRY_LANG, countryLanguage);
					values.put(ArticleTable.COL_REQUEST_TIME, request_time);

					if (article.Image != null) {
						values.put(ArticleTable.COL_IMG_URL, article.Image.url);
						values.put(ArticleTable.COL_IMG_HEIGHT,
								article.Image.height);
						values.put(ArticleTable.COL_IMG_WIDTH,
								article.Image.width);
					}

					// id is the primary key, so a duplicate ArticleId makes insert return -1
					// instead of throwing; that article is skipped and the rest are saved.
					db.insert(ArticleTable.TABLE_NAME, null, values);
				}

				db.setTransactionSuccessful();
				db.endTransaction();

				// Reached only after the commit; a null or empty list or an empty key returns
				// false without opening the database.
				isSucc = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return isSucc;
	}

	/**
	 * 获取文章列表
	 */
	public synchronized List<HubiiArticle> getArticleList(String countryLanguage) {
		// Returns null for an empty key, but an empty list when there are no rows or an error
		// occurs, so callers must handle both.
		if (TextUtils.isEmpty(countryLanguage)) {
			LogUtil.logDebug("NewsActivity",
					"HubiiDb-getArticleList : countryLanguage is empty");
			return null;
		}

		List<HubiiArticle> articles = new ArrayList<HubiiArticle>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = this.getReadableDatabase();
			// There is no ORDER BY, so articles come back in whatever order SQLite returns them.
			cursor = db.query(ArticleTable.TABLE_NAME, null,
					ArticleTable.COL_COUNTRY_LANG + "=?",
					new String[] { countryLanguage }, null, null, null);
			while (cursor.moveToNext()) {
				HubiiArticle article = new HubiiArticle();

				article.ArticleId = cursor.getString(cursor
						.getColumnIndex(ArticleTable.COL_ID));
				article.Header = cursor.getString(cursor
						.getColumnIndex(ArticleTable.COL_HEADER));
				article.Excerpt = cursor.getString(cursor
						.getColumnIndex(ArticleTable.COL_EXCERPT));
				article.Published = cursor.getString(cursor
						.getColumnIndex(ArticleTable.COL_PUBLISHED));
				article.PublishedTime = cursor.getLong(cursor
						.getColumnIndex(ArticleTable.COL_PUBLISHED_TIME));
				article.PublicationName = cursor.getString(cursor
						.getColumnIndex(ArticleTable.COL_PUBLICATION_NAME));

				// img
				String img_url = cursor.getString(cursor
						.getColumnIndex(ArticleTable.COL_IMG_URL));
				// The image is rebuilt only for a non-empty URL; width and height are each read in
				// their own try, so a failure there keeps the article and leaves that field at the
				// HubiiImage default.
				if (!TextUtils.isEmpty(img_url)) {
					HubiiImage image = new HubiiImage(img_url);
					try {
						// 尝试获取宽高
						image.width = cursor.getInt(cursor
								.getColumnIndex(ArticleTable.COL_IMG_WIDTH));
					} catch (Exception e) {
					}
					try {
						image.height = cursor.getInt(cursor
								.getColumnIndex(ArticleTable.COL_IMG_HEIGHT));
					} catch (Exception e) {
					}
					article.Image = image;
				}

				articles.add(article);
			}
		} catch (Exception e) {
			// Any failure empties the partial list, so callers get either all rows or none.
			articles.clear();
			e.printStackTrace();
			LogUtil.logDebug("NewsActivity",
					"HubiiDb-getArticleList : catch error!!! clear list");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if(db != null){
				db.close();
			}
		}
		return articles;
	}

	/**
	 * 是否已经存文章，只要有一篇就返回true
	 */
	public synchronized boolean hasArticles(String countryLanguage) {
		boolean hasArticles = false;
		if(!TextUtils.isEmpty(countryLanguage)){
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = getReadableDatabase();
				cursor = db.rawQuery(
						"select count(*) from "+ArticleTable.TABLE_NAME+" where "+ArticleTable.COL_COUNTRY_LANG+"=?", new String[] { countryLanguage });
				if(cursor.moveToFirst()){
					// A count query always yields one row, so moveToFirst fails only on error.
					hasArticles = cursor.getLong(0) > 0L;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.close();
				}
			}
		}
		return hasArticles;
	}

	/**
	 * 获取文章列表 - 限制数量
	 * 
	 * @param limit
	 */
	public ArrayList<HubiiArticle> getLimitArticleList(String countryLanguage, int limit) {
		// Stays null for an empty key. "0, limit" means offset 0, so limit 5 gives the first five
		// rows, and a negative limit means no bound in SQLite. Unlike getArticleList, width and
		// height are not guarded one by one, and a partial list is returned on error.
		ArrayList<HubiiArticle> articles = null;
		
		if(!TextUtils.isEmpty(countryLanguage)){
			articles = new ArrayList<HubiiArticle>();

			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = this.getReadableDatabase();
				cursor = db.query(ArticleTable.TABLE_NAME, null,
						ArticleTable.COL_COUNTRY_LANG + "=?", new String[] { countryLanguage }, null, null, null,
						"0, " + limit);
				while (cursor.moveToNext()) {
					HubiiArticle article = new HubiiArticle();

					article.ArticleId = cursor.getString(cursor
							.getColumnIndex(ArticleTable.COL_ID));
					article.Header = cursor.getString(cursor
							.getColumnIndex(ArticleTable.COL_HEADER));
					article.Excerpt = cursor.getString(cursor
							.getColumnIndex(ArticleTable.COL_EXCERPT));
					article.Published = cursor.getString(cursor
							.getColumnIndex(ArticleTable.COL_PUBLISHED));
					article.PublishedTime = cursor.getLong(cursor
							.getColumnIndex(ArticleTable.COL_PUBLISHED_TIME));
					article.PublicationName = cursor
							.getString(cursor
									.getColumnIndex(ArticleTable.COL_PUBLICATION_NAME));

					// img
					String img_url = cursor.getString(cursor
							.getColumnIndex(ArticleTable.COL_IMG_URL));
					if (!TextUtils.isEmpty(img_url)) {
						HubiiImage image = new HubiiImage(img_url);
						image.width = cursor.getInt(cursor
								.getColumnIndex(ArticleTable.COL_IMG_WIDTH));
						image.height = cursor.getInt(cursor
								.getColumnIndex(ArticleTable.COL_IMG_HEIGHT));
						article.Image = image;
					}

					articles.add(article);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.close();
				}
			}
		}
		return articles;
	}

	/**
	 * 文章表
	 * 
	 * 
	 */
	public static final class ArticleTable {

		/**
		 * Column names shared by createTable, the insert in saveArticleList and every query.
		 */
		public static final String TABLE_NAME = "table_articles";
		public static final String COL_ID = "id";
		public static final String COL_HEADER = "header";
		public static final String COL_EXCERPT = "excerpt";
		public static final String COL_IMG_URL = "img_url";
		public static final String COL_IMG_WIDTH = "img_width";
		public static final String COL_IMG_HEIGHT = "img_height";
		public static final String COL_PUBLISHED = "published";
		public static final String COL_PUBLISHED_TIME = "published_time";
		public static final String COL_PUBLICATION_NAME = "publication_name";
		public static final String COL_COUNTRY_LANG = "country_lang";
		public static final String COL_REQUEST_TIME = "request_time";

		/**
		 * 创建表
		 * 
		 * @param db
		 */
		public static void createTable(SQLiteDatabase db) {
			List<String> columns = new ArrayList<String>();
			columns.add(COL_ID + " text primary key");
			columns.add(COL_HEADER + " text");
			columns.add(COL_EXCERPT + " text");
			columns.add(COL_IMG_URL + " text");
			columns.add(COL_IMG_WIDTH + " integer");
			columns.add(COL_IMG_HEIGHT + " integer");
			columns.add(COL_PUBLISHED + " text");
			columns.add(COL_PUBLISHED_TIME + " integer");
			columns.add(COL_PUBLICATION_NAME + " text");
			// Every row belongs to a key; saveArticleList always sets it, and the deletes and
			// lookups filter on it.
			columns.add(COL_COUNTRY_LANG + " text NOT NULL");
			columns.add(COL_REQUEST_TIME + " integer");
			
			db.execSQL(DeviceDatabase2.newCreateTableSql(columns, TABLE_NAME));
			columns.clear();
		}
	}

}
