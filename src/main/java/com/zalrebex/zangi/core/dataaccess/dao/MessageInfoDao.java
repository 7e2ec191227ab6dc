/*
 * Stores and reads message-info rows (link flag, smile flag, two widths and the owning message id)
 * in the "message_info" table. Reads go through DatabaseManager's readable database, and each
 * cursor row becomes a ZangiMessageInfo through its cursor constructor. An insert writes the row
 * id it gets back into the object, and updateMessageInfo later uses that id to pick the row to
 * overwrite. Exceptions are logged and swallowed, so on failure callers get null or see no change.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.utils.Logger;

public class MessageInfoDao extends BaseDao<ZangiMessageInfo> {

	private static final String logTag = MessageInfoDao.class.getSimpleName();
	private Context context;
	/**
	 * Projection passed to the query in getById, so the cursor handed to ZangiMessageInfo holds
	 * exactly these six columns.
	 */
	public final String[] columns = { "messageInfo_id",
			"zangiMessage_id",
			"zangiMessageInfo_hasLink",
			"zangiMessageInfo_hasSmile",
			"zangiMessageInfo_width",
			"zangimessageInfo_lWidth"

	};

	public MessageInfoDao(Context context) {
		this.context = context;
	}

	private ZangiMessageInfo buildMessageInfo(Cursor c) {
		return new ZangiMessageInfo(c);
	}

	@Override
	public ZangiMessageInfo fromCursor(Cursor c) {
		return buildMessageInfo(c);
	}

	/**
	 * Returns the last matching row, or null if there is none.
	 */
	@Override
	public ZangiMessageInfo getById(long id) {
		Cursor c = null;

		Object cursor = null;
		ZangiMessageInfo resultList = null;
		try {
			SQLiteDatabase sqlDB = DatabaseManager.getReadableDatabase(context);
			if (sqlDB == null) {
				return null;
			}
			final String WHERE = "messageInfo_id='"
					+ id + "'";

			c = sqlDB.query("message_info", columns, WHERE, null,
					null, null, null);
			cursor = c;
			ZangiMessageInfo item = null;
			// Every matching row is built in turn and overwrites the previous result, so when
			// several rows share an id the last one the cursor yields is returned.
			if (c != null && c.moveToFirst()) {
				do {
					item = buildMessageInfo(c);
					resultList = item;
					cursor = item;
				} while (c.moveToNext());
			}
		} catch (Exception exc) {
			Logger.error(logTag, exc.getMessage());
		} finally {
			if (cursor != null) {
				c.close();
			}
		}
		return resultList;
	}

	public void insertMessageInfo(ZangiMessageInfo info) {
		// A null info is ignored, with nothing written and no id set.
		if (info == null) {
			return;
		}
		try {
			SQLiteDatabase sqlDB = DatabaseManager.getWritableDatabase(context);
			final ContentValues values = new ContentValues();
			values.put("zangiMessageInfo_hasLink",
					info.getHasLink());
			values.put("zangiMessageInfo_hasSmile",
					info.getHasSmile());
			values.put("zangiMessage_id",
					info.getMsgId());
			values.put("zangiMessageInfo_width",
					info.getWidth());
			values.put("zangimessageInfo_lWidth",
					info.getlWidth());
			// messageInfo_id is not put into the values, so the id stored on info is the one
			// insert returns, which is -1 when the row could not be inserted.
			long item = sqlDB.insert("message_info",
					null, values);
			info.setId(item);
			Logger.info("DB_INSERT_ID", "GROUP_INSERT_ID" + item);

		} catch (Exception e) {
			Logger.error(logTag, e.getMessage());
		}
	}

	public void updateMessageInfo(ZangiMessageInfo info, boolean updateTable) {
		try {
			SQLiteDatabase sqlDB = DatabaseManager.getWritableDatabase(context);
			final ContentValues values = new ContentValues();
			// The id is written back unchanged; only the other five columns actually change on the
			// matched row.
			values.put("messageInfo_id", info.getId());
			values.put("zangiMessageInfo_hasLink",
					info.getHasLink());
			values.put("zangiMessageInfo_hasSmile",
					info.getHasSmile());
			values.put("zangiMessage_id",
					info.getMsgId());
			values.put("zangiMessageInfo_width",
					info.getWidth());
			values.put("zangimessageInfo_lWidth",
					info.getlWidth());

			// The row is matched on info.getId(), so an info whose id is -1 or not in the table
			// matches nothing and the update silently changes no rows.
			sqlDB.update("message_info", values,
					"messageInfo_id='" + info.getId()
							+ "'", null);

		} catch (Exception e) {
			Logger.error(logTag, e.getMessage());
		}
	}
}
